/*
 * Static helpers for an SDK's tracking code: they build JSON payloads that describe the SDK, ad
 * events and user data, check runtime permissions, and read a readable title for an activity.
 * getPageTitle relies on getActivityTitle, which uses findActionBarClass for a reflective support
 * action bar lookup. reportAppImpCreate passes the result of buildAdEventJson to ErrorLogger.
 * checkPermission keeps the static grantedPermissions set as a cache across calls, so a permission
 * accepted once is not queried again. Most methods catch their own exceptions and return null, an
 * empty value or a default instead of throwing.
 */
package app.tracking;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.CheckUtils;
import model.AppInfo;
import app.event.AdEvent;
import compat.ActionBarProbe;
import torlelia.sdk.SdkGlobal;
import torlelia.sdk.SdkSource;

public abstract class AppUtil {
    /**
     * Cache of permission names that checkPermission has accepted. Entries are only added, never
     * removed, and are also added when the check cannot run at all.
     */
    public static final Set grantedPermissions = new HashSet();

    /**
     * Builds an object whose keys are the given non-empty strings, each mapped to an empty string.
     * For example ("a", "", "a", "b") gives {"a":"","b":""}, since empty entries are skipped and a
     * repeated key overwrites itself. A null array gives null.
     */
    public static JSONObject toJsonKeys(String... strArr) {
        if (CheckUtils.isNull(strArr)) {
            return null;
        }
        try {
            JSONObject jSONObject = new JSONObject();
            for (String str : strArr) {
                if (CheckUtils.isNotEmpty(str)) {
                    jSONObject.put(str, "");
                }
            }
            return jSONObject;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the "user_data" object nested under "ua_data", adding to it, under the key
     * "re_data", the non-empty "user_data" found under "re_data". A null input or a missing
     * "ua_data" gives a new empty object, but a present "ua_data" without "user_data" gives null.
     */
    public static JSONObject extractUserData(JSONObject jSONObject) {
        JSONObject jSONObject2 = new JSONObject();
        if (CheckUtils.isNull(jSONObject)) {
            return jSONObject2;
        }
        try {
            JSONObject uaData = jSONObject.optJSONObject("ua_data");
            if (CheckUtils.isNull(uaData)) {
                return jSONObject2;
            }
            jSONObject2 = uaData.optJSONObject("user_data");
            JSONObject optJSONObject = jSONObject.optJSONObject("re_data");
            // The merge runs only when both objects exist, re_data has at least one key and its
            // user_data is non-empty. Otherwise the ua_data user_data is returned unchanged.
            if (CheckUtils.isNotNull(jSONObject2) && CheckUtils.isNotNull(optJSONObject)) {
                if (optJSONObject.length() > 0) {
                    JSONObject optJSONObject2 = optJSONObject.optJSONObject("user_data");
                    if (CheckUtils.isNotNull(optJSONObject2) && optJSONObject2.length() > 0) {
                        jSONObject2.put("re_data", optJSONObject2);
                    }
                }
                return jSONObject2;
            }
            return jSONObject2;
        } catch (Exception e) {
            return jSONObject2;
        }
    }

    /**
     * Returns true when the permission is cached, when the compat class cannot be loaded, when the
     * reflective checkSelfPermission call reports it granted, or when any exception occurs. Only
     * an explicit non-granted result returns false, after logging a warning that names the
     * manifest entry to add.
     */
    public static boolean checkPermission(Context context, String permission) {
        try {
            if (grantedPermissions.contains(permission)) {
                return true;
            }
            // Reading a static field checks whether the class is available at runtime
            Class compatClass = null;
            try {
                // Reading the static field forces the class to load. If the class is absent,
                // NoClassDefFoundError is caught and compatClass stays null.
                int marker = androidx.core.content.a_2.b;
                compatClass = androidx.core.content.a_2.class;
            } catch (Exception | NoClassDefFoundError e) {
            }
            if (compatClass == null) {
                try {
                    int marker = androidx.core.content.a_2.b;
                    compatClass = androidx.core.content.a_2.class;
                } catch (Exception | NoClassDefFoundError e) {
                }
            }
            // Without the class there is no way to check, so the permission is treated as granted
            // and cached.
            if (compatClass == null) {
                grantedPermissions.add(permission);
                return true;
            } else if (((Integer) compatClass.getMethod("checkSelfPermission", Context.class, String.class).invoke(null, context, permission)).intValue() != PackageManager.PERMISSION_GRANTED) {
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Util", "You can fix this by adding the following to your AndroidManifest.xml file:\n<uses-permission android:name=\"" + permission + "\" />");
                return false;
            } else {
                grantedPermissions.add(permission);
                return true;
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
            return true;
        }
    }

    public static boolean hasInternetPermission(Context context) {
        if (CheckUtils.isNull(context)) {
            return false;
        }
        // Checks the INTERNET permission for this process's own pid and uid rather than for a
        // caller. A null context gives false.
        return context.checkPermission("android.permission.INTERNET", android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCallingPermission(Context context, String permission) {
        if (CheckUtils.isNull(context)) {
            return false;
        }
        // Unlike hasInternetPermission, checkCallingOrSelfPermission also accepts a permission
        // held by the calling process during IPC. A null context gives false.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the ActionBarProbe class when it can be loaded, or null when reading its MARKER
     * field throws. Callers can then test instances against it without a hard dependency.
     */
    public static Class findActionBarClass() {
        // Reading a static field checks whether the class is available at runtime
        Class cls = null;
        try {
            int marker = ActionBarProbe.MARKER;
            cls = ActionBarProbe.class;
        } catch (Exception | NoClassDefFoundError e) {
        }
        if (CheckUtils.isNull(cls)) {
            try {
                int marker = ActionBarProbe.MARKER;
                cls = ActionBarProbe.class;
            } catch (Exception | NoClassDefFoundError e) {
            }
        }
        return cls;
    }

    /**
     * Fills an AppInfo from SdkGlobal: the app id and, when an SdkSource exists, its non-empty sdk
     * type and sub-library version. Without a source, the type falls back to "android". The
     * library version is always set to the fixed string, and empty values leave the AppInfo
     * defaults in place.
     */
    public static AppInfo getSdkInfo() {
        AppInfo appInfo = new AppInfo();
        String value = SdkGlobal.getInstance().getAppId();
        if (CheckUtils.isNotEmpty(value)) {
            appInfo.appId = value;
        }
        SdkSource sessionInfo = SdkGlobal.getInstance().getSdkSource();
        if (CheckUtils.isNotNull(sessionInfo)) {
            value = sessionInfo.getSdkType();
            if (CheckUtils.isNotEmpty(value)) {
                appInfo.sdkType = value;
            }
            value = sessionInfo.getSubLibVersion();
            if (CheckUtils.isNotEmpty(value)) {
                appInfo.subLibVersion = value;
            }
        } else {
            appInfo.sdkType = "android";
        }
        appInfo.libVersion = "1.2.9.3";
        return appInfo;
    }

    /**
     * Holds the same data as getSdkInfo, written as JSON under underscore-prefixed keys. If a put
     * throws, the error is logged and the partly filled object is still returned, not null.
     */
    public static JSONObject buildSdkInfoJson() {
        JSONObject jSONObject = null;
        String value;
        try {
            jSONObject = new JSONObject();
            value = SdkGlobal.getInstance().getAppId();
            if (CheckUtils.isNotEmpty(value)) {
                jSONObject.put("_appkey", value);
            }
            SdkSource sessionInfo = SdkGlobal.getInstance().getSdkSource();
            if (CheckUtils.isNotNull(sessionInfo)) {
                value = sessionInfo.getSdkType();
                if (CheckUtils.isNotEmpty(value)) {
                    jSONObject.put("_sdk_type", value);
                }
                value = sessionInfo.getSubLibVersion();
                if (CheckUtils.isNotEmpty(value)) {
                    jSONObject.put("_sub_lib_version", value);
                }
            } else {
                jSONObject.put("_sdk_type", "android");
            }
            jSONObject.put("_lib_version", "1.2.9.3");
        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Util", e.getMessage());
        }
        return jSONObject;
    }

    /**
     * Picks a title in this order: the action bar title from getActivityTitle, then the activity's
     * own title, then the manifest label loaded from its ActivityInfo. A null activity or any
     * exception, such as a component the package manager cannot find, gives null.
     */
    public static String getPageTitle(Activity activity) {
        String pageTitle = null;
        String charSequence;
        try {
            if (CheckUtils.isNull(activity)) {
                return null;
            }
            if (TextUtils.isEmpty(activity.getTitle())) {
                charSequence = null;
            } else {
                charSequence = activity.getTitle().toString();
            }
            // A non-empty action bar title always overrides the window title.
            String activityTitle = getActivityTitle(activity);
            if (CheckUtils.isNotEmpty(activityTitle)) {
                charSequence = activityTitle;
            }
            pageTitle = charSequence;
            // The package manager lookup runs only when both earlier sources gave nothing. Each
            // branch that cannot load a label keeps the empty or null value.
            if (CheckUtils.isEmpty(charSequence)) {
                PackageManager packageManager = activity.getPackageManager();
                if (CheckUtils.isNotNull(packageManager)) {
                    PackageItemInfo activityInfo = packageManager.getActivityInfo(activity.getComponentName(), 0);
                    if (CheckUtils.isNotNull(activityInfo)) {
                        pageTitle = charSequence;
                        if (CheckUtils.isNotEmpty(activityInfo.loadLabel(packageManager).toString())) {
                            pageTitle = activityInfo.loadLabel(packageManager).toString();
                        }
                    } else {
                        pageTitle = charSequence;
                    }
                } else {
                    pageTitle = charSequence;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return pageTitle;
    }

    /**
     * Resolves the host name, then returns the time elapsed since j, so j must be an earlier
     * SystemClock.elapsedRealtime() reading. For example, j = 1000 and a clock of 1250 after the
     * lookup gives 250 ms. An unresolvable host gives 0, which cannot be told apart from an
     * instant lookup.
     */
    public static long getHostDelay(String str, long j) {
        long j2;
        try {
            InetAddress.getByName(str);
            j2 = SystemClock.elapsedRealtime();
        } catch (UnknownHostException e) {
            return 0L;
        }
        return j2 - j;
    }

    /**
     * Copies the event id, currency type and eCPM from the event's data into a new object. Null
     * event data leaves the id and currency null, which org.json drops rather than stores, and the
     * eCPM 0.0. If the data lacks "_ad_ecpm", optDouble gives NaN, which put rejects with a
     * JSONException, so the method returns null. A null event also gives null.
     */
    public static JSONObject buildAdEventJson(AdEvent adEvent) {
        JSONObject jSONObject = null;
        if (CheckUtils.isNotNull(adEvent)) {
            JSONObject jSONObject2 = new JSONObject();
            String str = null;
            String str2 = null;
            double d = 0.0d;
            try {
                JSONObject g = adEvent.getEventData();
                if (CheckUtils.isNotNull(g)) {
                    str = g.optString("_event_id");
                    str2 = g.optString("_currency_type");
                    d = g.optDouble("_ad_ecpm");
                }
                jSONObject2.put("_event_id", str);
                jSONObject2.put("_currency_type", str2);
                jSONObject2.put("_ad_ecpm", d);
                jSONObject = jSONObject2;
            } catch (Exception e) {
            }
        }
        return jSONObject;
    }

    /**
     * For one activity class matched by canonical name, returns the activity's own title. For any
     * other activity, a platform ActionBar, when present, decides the result, giving null if its
     * title is empty. Only when there is no platform action bar does the method fall through to
     * the reflective support action bar lookup.
     */
    public static String getActivityTitle(Activity activity) {
        try {
            if ("com.tencent.connect.common.AssistActivity".equals(activity.getClass().getCanonicalName())) {
                return !TextUtils.isEmpty(activity.getTitle())?activity.getTitle().toString():null;
            } else {
                ActionBar actionBar = activity.getActionBar();
                if (CheckUtils.isNotNull(actionBar)) {
                    return !TextUtils.isEmpty(actionBar.getTitle())?actionBar.getTitle().toString():null;
                }
            }
        } catch (Exception e) {
            // A failure in the platform checks is logged and ends the method with null, skipping
            // the support action bar lookup.
            SdkGlobal.getInstance().getLogger().error(e);
            return null;
        }
        try {
            Class actionBarClass = findActionBarClass();
            if (CheckUtils.isNotNull(actionBarClass)) {
                // The support action bar is looked up only on activities that are instances of the
                // class from findActionBarClass. getSupportActionBar and getTitle are called by
                // reflection, and any failure there is swallowed, giving null.
                if (actionBarClass.isInstance(activity)) {
                    Object supportActionBar = activity.getClass().getMethod("getSupportActionBar").invoke(activity);
                    if (CheckUtils.isNotNull(supportActionBar)) {
                        CharSequence charSequence = (CharSequence) supportActionBar.getClass().getMethod("getTitle").invoke(supportActionBar);
                        if (CheckUtils.isNotNull(charSequence)) {
                            return charSequence.toString();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Joins with separator after each element, then drops the last one. For example, [a, b] with
     * ',' gives "a,b". An empty list gives null. Null elements append as "null".
     */
    public static String joinList(List list, char separator) {
        if (CheckUtils.isNull(list)) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (Object item : list) {
            stringBuilder.append(item).append(separator);
        }
        // The trailing separator is removed by cutting exactly one character, which works because
        // the separator is a single char.
        if (stringBuilder.length() > 0) {
            return stringBuilder.substring(0, stringBuilder.toString().length() - 1).toString();
        }
        return null;
    }

    /**
     * Sends the ad event fields to ErrorLogger.report as a JSON string. Nothing is sent when the
     * event is null or buildAdEventJson returns null, for example when the eCPM is missing.
     */
    public static void reportAppImpCreate(AdEvent adEvent) {
        if (CheckUtils.isNotNull(adEvent)) {
            JSONObject buildAdEventJson = buildAdEventJson(adEvent);
            if (CheckUtils.isNotNull(buildAdEventJson)) {
                ErrorLogger.report(20024, buildAdEventJson.toString(), null, "TorleLiaSDK.Util", "sendAppImpCreate()", 0);
            }
        }
    }

    /**
     * Splits on commas into a JSONArray of strings, so "a,,b" gives ["a","","b"]. String.split
     * drops trailing empty parts, so "a,b," gives ["a","b"] and "," gives an empty array. A null
     * or empty input gives null.
     */
    public static JSONArray splitToJsonArray(String str) {
        if (CheckUtils.isEmpty(str)) {
            return null;
        }
        try {
            JSONArray jSONArray = new JSONArray();
            String[] split = str.split(",");
            if (split.length <= 0) {
                return jSONArray;
            }
            for (int i = 0; i < split.length; i++) {
                jSONArray.put(split[i]);
            }
            return jSONArray;
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
            return null;
        }
    }
}
