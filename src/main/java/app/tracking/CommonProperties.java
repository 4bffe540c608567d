/*
 * Builds the shared property set attached to tracking data: one JSON object of device identifiers,
 * user and session ids, locale, screen and app details. Each identifier getter follows the same
 * fallback chain. A non-empty value held in the in-memory DeviceIdInfo wins. A null or empty one
 * falls back to a stored preference, and several getters then fall back again to a live lookup
 * from the device or OS. getCommonProperties reads the DeviceIdInfo, context and user info from
 * SdkGlobal once and passes the same objects to every getter.
 */
package app.tracking;

import android.content.Context;

import app.util.CheckUtils;
import app.util.ImeiUtil;
import util.OsUtils;
import app.util.PrefsManager;
import app.model.DeviceIdInfo;
import model.UserInfo;
import torlelia.sdk.SdkGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonProperties {

    /**
     * Two tiers only: the DeviceIdInfo GAID, then the "adid" preference. A null idInfo or an empty
     * GAID yields the stored value, or the "" default when nothing is stored.
     */
    public static String getGaid(DeviceIdInfo idInfo) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getGaid();
        }
        return CheckUtils.isEmpty(value) ? PrefUtils.getString("adid", "") : value;
    }

    /**
     * Three tiers: the DeviceIdInfo value, then the "android_id" preference, then a live read
     * through AndroidIdUtil. The live read is skipped when context is null, so a null context with
     * nothing stored returns the empty preference value.
     */
    public static String getAndroidId(DeviceIdInfo idInfo, Context context) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getAndroidId();
        }

        if (CheckUtils.isEmpty(value)) {
            value = PrefUtils.getString("android_id", "");
        }

        if (CheckUtils.isEmpty(value) && CheckUtils.isNotNull(context)) {
            value = AndroidIdUtil.getAndroidId(context);
        }

        return value;
    }

    /**
     * Falls back to the "distinct_id" preference, which is the key OsUtil.saveDistinctId writes
     * when the id is created.
     */
    public static String getDistinctId(DeviceIdInfo idInfo) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getDistinctId();
        }

        return CheckUtils.isEmpty(value) ? PrefUtils.getString("distinct_id", "") : value;
    }

    /**
     * Uses the same three-tier chain as getAndroidId, with the "imei" key and ImeiUtil called with
     * argument 0. getImei2 is identical except that it uses the "imei2" key and argument 1.
     */
    public static String getImei(DeviceIdInfo idInfo, Context context) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getImei();
        }

        if (CheckUtils.isEmpty(value)) {
            value = PrefUtils.getString("imei", "");
        }

        if (CheckUtils.isEmpty(value) && CheckUtils.isNotNull(context)) {
            value = ImeiUtil.getImei(context, 0);
        }

        return value;
    }

    public static String getImei2(DeviceIdInfo idInfo, Context context) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getImei2();
        }

        if (CheckUtils.isEmpty(value)) {
            value = PrefUtils.getString("imei2", "");
        }

        if (CheckUtils.isEmpty(value) && CheckUtils.isNotNull(context)) {
            value = ImeiUtil.getImei(context, 1);
        }

        return value;
    }

    /**
     * The last tier, OsUtil.getManufacturer, never returns null, so this getter returns at worst
     * an empty string.
     */
    public static String getManufacturer(DeviceIdInfo idInfo) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getManufacturer();
        }

        if (CheckUtils.isEmpty(value)) {
            value = PrefUtils.getString("manufacturer", "");
        }

        return CheckUtils.isEmpty(value) ? OsUtil.getManufacturer() : value;
    }

    /**
     * Unlike the other getters, this one reads its fallback through the PrefsManager singleton
     * rather than PrefUtils.
     */
    public static String getOaid(DeviceIdInfo idInfo) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getOaid();
        }

        return CheckUtils.isEmpty(value) ? PrefsManager.getInstance().getString("oaid", "") : value;
    }

    /**
     * Returns a new object on every call. Each string field is added only when it is non-empty, so
     * a missing identifier leaves its key out instead of sending an empty value. The numeric
     * fields, _lib_version and _os_type are always put. A JSONException is logged and the object
     * built so far is returned. Other exceptions from the lookups are not caught here.
     */
    public static JSONObject getCommonProperties() {
        JSONObject properties = null;

        try {
            DeviceIdInfo idInfo = SdkGlobal.getInstance().getDeviceIdInfo();
            Context context = SdkGlobal.getInstance().getContext();
            UserInfo userInfo = SdkGlobal.getInstance().getUserManager();
            // The object is created after the SdkGlobal lookups but before any put. A
            // JSONException from a put therefore still leaves a non-null, partly filled object to
            // return.
            properties = new JSONObject();
            // The variable value is reused for each string field in turn, and every put below is
            // guarded by its own non-empty check on the latest assignment.
            String value = SdkGlobal.getInstance().getAppId();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_appkey", value);
            }

            value = getDistinctId(idInfo);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_distinct_id", value);
            }

            value = getImei(idInfo, context);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_imei", value);
            }

            value = getImei2(idInfo, context);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_imei2", value);
            }

            value = getGaid(idInfo);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_gaid", value);
            }

            value = getOaid(idInfo);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_oaid", value);
            }

            value = getAndroidId(idInfo, context);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_android_id", value);
            }

            value = getUserAgent(idInfo);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_ua", value);
            }

            value = getManufacturer(idInfo);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_manufacturer", value);
            }

            // Account, visitor and channel come from UserInfo rather than DeviceIdInfo, so they
            // have no preference fallback.
            value = userInfo.getAccountId();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_account_id", value);
            }

            value = userInfo.getVisitorId();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_visitor_id", value);
            }

            // The session id is read straight from SdkGlobal on each call, so two calls in
            // different sessions give different values.
            value = SdkGlobal.getInstance().getSessionId();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_session_id", value);
            }

            value = getUuid(idInfo);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_uuid", value);
            }

            value = OsUtil.getLanguage();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_language", value);
            }

            value = OsUtil.getLocale();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_locale", value);
            }

            value = OsUtil.getTimeZone();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_time_zone", value);
            }

            properties.put("_platform", 1);
            value = OsUtil.getOsVersion();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_os_version", value);
            }

            // Screen size and density are put even when context is null. In that case the OsUtil
            // helpers return 0, 0 and 0.0.
            properties.put("_screen_height", OsUtil.getScreenHeight(context));
            properties.put("_screen_width", OsUtil.getScreenWidth(context));
            properties.put("_density", OsUtil.getDensity(context));
            value = OsUtil.getDeviceModel();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_device_model", value);
            }

            // The value is 2 for a large or larger screen layout and 1 otherwise, including when
            // context is null.
            properties.put("_device_type", OsUtil.isTablet(context) ? 2 : 1);
            value = OsUtil.getVersionName(context);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_app_version", value);
            }

            // The value is -1 when context is null or the package lookup fails.
            properties.put("_app_version_code", OsUtil.getVersionCode(context));
            value = OsUtil.getPackageName(context);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_package_name", value);
            }

            value = OsUtil.getAppName(context);
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_app_name", value);
            }

            value = userInfo.getChannel();
            if (CheckUtils.isNotEmpty(value)) {
                properties.put("_channel", value);
            }

            properties.put("_lib", 1);
            properties.put("_lib_version", "1.2.9.3");
            properties.put("_os_type", OsUtils.getOsType());
        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }

        return properties;
    }

    /**
     * The fallback preference key is the upper-case "UUID", unlike the lower-case keys of the
     * other getters.
     */
    public static String getUuid(DeviceIdInfo idInfo) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getUuid();
        }

        return CheckUtils.isEmpty(value) ? PrefUtils.getString("UUID", "") : value;
    }

    /**
     * The chain ends in OsUtil.getUserAgent, which creates a WebView when called on the main
     * thread. A call to getCommonProperties there with no cached or stored agent can therefore
     * build a WebView.
     */
    public static String getUserAgent(DeviceIdInfo idInfo) {
        String value = null;
        if (CheckUtils.isNotNull(idInfo)) {
            value = idInfo.getUserAgent();
        }

        if (CheckUtils.isEmpty(value)) {
            value = PrefUtils.getString("ua", "");
        }

        return CheckUtils.isEmpty(value) ? OsUtil.getUserAgent() : value;
    }
}
