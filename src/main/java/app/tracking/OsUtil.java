/*
 * Gathers device, OS, app and locale facts for the tracking properties, and creates and stores the
 * device's distinct id. Many getters are plain reads from Build, Locale, TimeZone, PackageManager
 * or the display. They return 0, -1, "" or null when context is missing or a lookup fails, instead
 * of throwing. initDistinctId derives an id from the Android ID or a random seed and places it in
 * SdkGlobal's DeviceIdInfo through cacheDistinctId. It then persists the id with saveDistinctId,
 * the stored value that CommonProperties.getDistinctId falls back to.
 */
package app.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import app.util.CheckUtils;
import app.model.DeviceIdInfo;
import torlelia.sdk.CodeCallback;
import torlelia.sdk.SdkGlobal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public abstract class OsUtil {

    /**
     * Appends value left-padded with zeros to at least width digits, keeping longer numbers whole.
     * For example, width 2 gives "05" for 5 and "123" for 123. Callers pass non-negative values,
     * as formatTimezoneOffset does after taking the sign out.
     */
    public static void appendPadded(StringBuilder builder, int width, int value) {
        String digits = Integer.toString(value);

        for(int i = 0; i < width - digits.length(); ++i) {
            builder.append('0');
        }
        builder.append(digits);
    }


    /**
     * Takes the sign out, then splits the whole minutes into hours (minutes / 60) and remaining
     * minutes (minutes % 60), with integer division dropping any leftover. An offset of 330
     * minutes with both flags set gives "GMT+05:30". An offset of -300 minutes with neither flag
     * gives "-0500". A zero offset gets '+'.
     */
    public static String formatTimezoneOffset(boolean withGmtPrefix, boolean withColon, int offsetMillis) {
        int offsetMinutes = offsetMillis / '\uea60';
        char sign;
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        } else {
            sign = '+';
        }

        // A capacity of 9 fits the longest possible output, "GMT+hh:mm".
        StringBuilder builder = new StringBuilder(9);
        if (withGmtPrefix) {
            builder.append("GMT");
        }
        builder.append(sign);
        appendPadded(builder, 2, offsetMinutes / 60);
        if (withColon) {
            builder.append(':');
        }
        appendPadded(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }




    /**
     * Returns null for a null context, an empty key, a missing package (which is logged) or a key
     * absent from the manifest meta-data. Bundle.getString also yields null when the stored value
     * is not a string.
     */
    public static String getMetaDataString(Context context, String key) {
        String data = null;
        if (context != null && !TextUtils.isEmpty(key)) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (ai != null && ai.metaData != null) {
                        data = ai.metaData.getString(key);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }
        return data;
    }

    /**
     * Returns the app's label as loaded by PackageManager, or "" for a null context, a null label
     * or any exception.
     */
    public static String getAppName(Context context) {
        if (CheckUtils.isNull(context)) {
            return "";
        } else {
            try {

                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                CharSequence cs = ai.loadLabel(pm);
                return CheckUtils.isNull(cs) ? "" : cs.toString();
            } catch (Exception e) {
                SdkGlobal.getInstance().getLogger().error(e);
                return "";
            }
        }
    }

    /**
     * Returns -1 for a null context or when getPackageInfo2 throws. Otherwise it returns the int
     * versionCode field of PackageInfo.
     */
    public static int getVersionCode(Context context) {
        if (CheckUtils.isNull(context)) {
            return -1;
        } else {
            PackageInfo info = null;

            try {
                info = getPackageInfo2(context, context.getPackageName());
            } catch (Throwable e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }

            return CheckUtils.isNotNull(info) ? info.versionCode : -1;
        }
    }

    /**
     * The two empty results differ: "" for a null context, but null when the lookup fails.
     * CommonProperties treats both as empty and leaves _app_version out.
     */
    public static String getVersionName(Context context) {
        if (CheckUtils.isNull(context)) {
            return "";
        } else {
            PackageInfo info = null;

            try {
                info = getPackageInfo2(context, context.getPackageName());
            } catch (Throwable e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }

            return CheckUtils.isNotNull(info) ? info.versionName : null;
        }
    }

    /**
     * Returns 0.0 for a null context. Otherwise it returns the logical density from the context's
     * display metrics.
     */
    public static float getDensity(Context context) {
        if (CheckUtils.isNull(context)) {
            return 0.0F;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    /**
     * Joins brand and model with no separator, so brand "Ab" and model "C1" give "AbC1". Returns
     * "" if building the string throws.
     */
    public static String getDeviceModel() {
        String model = "";

        try {
            model = Build.BRAND + Build.MODEL;
        } catch (Exception e) {
        }

        return model;
    }

    /**
     * Returns an empty map when SdkGlobal has no DeviceIdInfo. Otherwise the map holds
     * "distinctId" and "distinctIdType". An empty id is reported as "" with type -1001, replacing
     * whatever type DeviceIdInfo held.
     */
    public static Map getDistinctIdInfo() {
        HashMap result = new HashMap();
        DeviceIdInfo idInfo = SdkGlobal.getInstance().getDeviceIdInfo();
        if (CheckUtils.isNull(idInfo)) {
            return result;
        } else {
            int distinctIdType = idInfo.getDistinctIdType();
            String distinctId = idInfo.getDistinctId();
            if (CheckUtils.isEmpty(distinctId)) {
                result.put("distinctId", "");
                distinctIdType = -1001;
            } else {
                result.put("distinctId", distinctId);
            }
            result.put("distinctIdType", distinctIdType);
            return result;
        }
    }

    /**
     * Returns the height of the default display in pixels, or 0 for a null context. getScreenWidth
     * reads the width the same way.
     */
    public static int getScreenHeight(Context context) {
        if (CheckUtils.isNull(context)) {
            return 0;
        } else {
            WindowManager wm = (WindowManager)context.getSystemService("window");
            Display display = wm.getDefaultDisplay();
            return display.getHeight();
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns the Locale.toString form, language and country joined by an underscore such as
     * "en_US". Returns null if the lookup throws.
     */
    public static String getLocale() {
        try {
            Locale locale = Locale.getDefault();
            return !CheckUtils.isNull(locale) ? locale.toString() : null;
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
            return null;
        }
    }

    /**
     * Never null: a null Build.MANUFACTURER becomes "", and any surrounding whitespace is trimmed.
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Synchronized on the OsUtil class, so the package lookups from getVersionCode and
     * getVersionName run one at a time. A missing package throws NameNotFoundException to the
     * caller.
     */
    public static synchronized PackageInfo getPackageInfo2(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(packageName, 0);
    }

    public static String getPackageName(Context context) {
        return CheckUtils.isNull(context) ? null : context.getPackageName();
    }

    /**
     * Takes the 36-character text of a random UUID and removes its four hyphens, leaving 32 hex
     * characters.
     */
    public static String generateUuid() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        return uuid;
    }

    /**
     * Subtracts the time elapsed since boot from the wall-clock time, giving the boot moment in
     * epoch milliseconds. The result shifts if the wall clock is changed.
     */
    public static long getBootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Uses the raw offset, which excludes daylight saving. A zone at +01:00 in standard time
     * therefore still reports "GMT+01:00" in summer.
     */
    public static String getTimeZone() {
        return formatTimezoneOffset(true, true, TimeZone.getDefault().getRawOffset());
    }

    /**
     * Off the main thread it returns the JVM's http.agent property, which may be null. On the main
     * thread it creates a WebView to read the default user-agent string, because WebView must be
     * used on that thread, and turns an empty result into "".
     */
    public static String getUserAgent() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return System.getProperty("http.agent");
        } else {
            String userAgent = new WebView(SdkGlobal.getInstance().getContext()).getSettings().getUserAgentString();
            return TextUtils.isEmpty(userAgent) ? "" : userAgent;
        }

    }

    public static int getScreenWidth(Context context) {
        if (CheckUtils.isNull(context)) {
            return 0;
        } else {
            WindowManager wm = (WindowManager)context.getSystemService("window");
            Display display = wm.getDefaultDisplay();
            return display.getWidth();
        }
    }

    public static boolean isTablet(Context context) {
        if (CheckUtils.isNull(context)) {
            return false;
        } else {
            // Large and extra-large layouts count as tablets.
            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    /**
     * Reads the stored Android ID first, then a live one, matching CommonProperties.getAndroidId's
     * order, and hashes it. When no Android ID is available, it hashes a random UUID joined with
     * the current time in milliseconds, so a new value is produced on every call in that case. An
     * empty hash sends code 104 to the error callback and is logged. Otherwise the encoded hash
     * goes into DeviceIdInfo, then code 0 is sent, then the id is written to preferences.
     */
    public static void initDistinctId() {
        CodeCallback callback = SdkGlobal.getInstance().getErrorCallback();
        String androidId = PrefUtils.getString("android_id");
        if (TextUtils.isEmpty(androidId)) {
            androidId = AndroidIdUtil.getAndroidId(SdkGlobal.getInstance().getContext());
        }

        String hashedId;
        if (CheckUtils.isEmpty(androidId)) {
            hashedId = UUID.randomUUID() + String.valueOf(System.currentTimeMillis());
            hashedId = HashUtil.hash(hashedId);
        } else {
            hashedId = HashUtil.hash(androidId);
        }

        if (CheckUtils.isEmpty(hashedId)) {
            if (CheckUtils.isNotNull(callback)) {
                callback.onCode(104);
            }

            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.OsUtil", "distinctid create failed");
        } else {
            Log.e("TorleLiaSDK.OsUtil", "solar engine SDK init success!");
            // 1002 when no android id was available and a random id was used
            int distinctIdType = CheckUtils.isEmpty(androidId) ? 1002 : 1001;
            String distinctId = HashUtil.encode(hashedId);
            // The id is cached before the callback fires, so a listener that reads DeviceIdInfo
            // sees the new id. Writing to preferences happens afterwards.
            cacheDistinctId(distinctId, distinctIdType);
            if (CheckUtils.isNotNull(callback)) {
                callback.onCode(0);
            }

            saveDistinctId(distinctId, distinctIdType);
        }

    }

    /**
     * An empty id is ignored, so a stored id is never overwritten with an empty one. The id and
     * its type are written as two separate preference entries.
     */
    public static void saveDistinctId(String distinctId, int distinctIdType) {
        if (CheckUtils.isEmpty(distinctId)) {
        } else {
            PrefUtils.putString("distinct_id", distinctId);
            PrefUtils.putInt("distinct_id_type", distinctIdType);
        }
    }

    /**
     * Does nothing when SdkGlobal has no DeviceIdInfo yet. In that case only the saved preference
     * holds the new id.
     */
    public static void cacheDistinctId(String distinctId, int distinctIdType) {
        DeviceIdInfo idInfo = SdkGlobal.getInstance().getDeviceIdInfo();
        if (CheckUtils.isNotNull(idInfo)) {
            idInfo.setDistinctId(distinctId);
            idInfo.setDistinctIdType(distinctIdType);
        }
    }
}
