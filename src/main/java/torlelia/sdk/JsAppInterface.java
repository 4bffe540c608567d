/*
 * Answers a request from WebView JavaScript by building a JSON snapshot of SDK identifiers and
 * device and app details and passing it back through a JavaScript call. getSEAppData checks the
 * request string, extracts and validates a callback name, stores it in jsFunction, then asks
 * buildAppData for the JSON and evaluates the callback on webView. Each rejection is logged and
 * reported to ErrorLogger with a fixed code.
 */
package torlelia.sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.tracking.JsBridgeUtil;
import app.tracking.NetworkUtils;
import app.tracking.OsUtil;
import app.tracking.PrefUtils;
import app.tracking.SchemeParser;
import app.tracking.ErrorLogger;

import app.region.RegionUtils;

import app.util.CheckUtils;
import util.OsUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsAppInterface {
    /**
     * Held as Object and handed to JsBridgeUtil.evaluateJs; while it is null the data is built but
     * never sent.
     */
    public Object webView;

    /**
     * Last callback name that passed both checks; a rejected request leaves it unchanged.
     */
    public String jsFunction;

    public Object getWebView() {
        return this.webView;
    }

    public String getJsFunction() {
        return this.jsFunction;
    }

    /**
     * Callable from page JavaScript through the JavascriptInterface annotation. The checks run in
     * order: empty input, the fixed scheme prefix, an empty parsed function name, then the name's
     * shape; the first failure logs, reports 20010 and stops.
     */
    @JavascriptInterface
    public void getSEAppData(String jsUrl) {
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.SEJsAppInterface", "get Js scheme:" + jsUrl);
        if (CheckUtils.isEmpty(jsUrl)) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.SEJsAppInterface", "get Js scheme is null");
            ErrorLogger.report(20010, "get Js scheme is null", null, "TorleLiaSDK.SEJsAppInterface", "getSEAppData()", 0);
        } else if (!jsUrl.startsWith("sesdk://interface/getSEAppData")) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.SEJsAppInterface", "scheme is illegal");
            ErrorLogger.report(20010, "scheme is illegal", null, "TorleLiaSDK.SEJsAppInterface", "getSEAppData()", 0);
        } else {
            String jsFunction = SchemeParser.parseJsFunction(jsUrl);
            if (CheckUtils.isEmpty(jsFunction)) {
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.SEJsAppInterface", "js function is null");
                ErrorLogger.report(20010, "js function is null", null, "TorleLiaSDK.SEJsAppInterface", "getSEAppData()", 0);
                return;
            }
            if (!isJsFunctionName(jsFunction)) {
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.SEJsAppInterface", "js function is illegal");
                ErrorLogger.report(20010, "js function is illegal", null, "TorleLiaSDK.SEJsAppInterface", "getSEAppData()", 0);
                return;
            }
            this.jsFunction = jsFunction;
            ErrorLogger.report(20011, "get js request success! jsFunction :" + this.jsFunction, null, "TorleLiaSDK.SEJsAppInterface", "getSEAppData()", 0);
            String appDataStr = buildAppData();
            // An empty result means JSON assembly failed; it is reported as 20013 and no
            // JavaScript is called.
            if (CheckUtils.isNotEmpty(appDataStr)) {
                // the data is passed inside a single-quoted JS string literal
                String escapedAppData = appDataStr.replace("\\", "\\\\").replace("'", "\\'");
                // E.g. function cb and data {"a":1} give cb('{"a":1}'); the JSON double quotes
                // need no escaping inside single quotes.
                String jsCode = jsFunction + "('" + escapedAppData + "')";
                if (CheckUtils.isNotNull(this.webView)) {
                    ErrorLogger.report(20012, "send appData to js success! jsCode :" + jsCode, null, "TorleLiaSDK.SEJsAppInterface", "webviewEvaluateJs()", 0);
                    JsBridgeUtil.evaluateJs(this.webView, jsCode);
                }
            } else {
                ErrorLogger.report(20013, "send appData to js failed! app data compose failed!", null, "TorleLiaSDK.SEJsAppInterface", "getSEAppData()", 0);
            }
        }
    }

    // accepts a plain or dotted function reference such as "callback" or "window.app.callback"
    private static boolean isJsFunctionName(String name) {
        // The -1 limit keeps empty pieces, so a leading, trailing or doubled dot such as "a..b"
        // fails; Java identifier rules let $ and _ through and reject characters such as ( or a
        // space.
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a top-level object of ids and timing plus a nested properties object of device and
     * app details; empty ids are left out, while device fields are always written. Any
     * JSONException discards everything and returns an empty string.
     */
    private String buildAppData() {
        JSONObject jsonObject = null;
        try {
            Context context = SdkGlobal.getInstance().getContext();
            JSONObject properties = new JSONObject();
            final String appId = SdkGlobal.getInstance().getAppId();
            if (CheckUtils.isNotEmpty(appId)) {
                properties.put("_appkey", appId);
            }
            final String accountId = SdkGlobal.getInstance().getUserManager().getAccountId();
            if (CheckUtils.isNotEmpty(accountId)) {
                properties.put("_account_id", accountId);
            }
            final String visitorId = SdkGlobal.getInstance().getUserManager().getVisitorId();
            if (CheckUtils.isNotEmpty(visitorId)) {
                properties.put("_visitor_id", visitorId);
            }
            final String sessionId = SdkGlobal.getInstance().getSessionId();
            if (CheckUtils.isNotEmpty(sessionId)) {
                properties.put("_session_id", sessionId);
            }
            final String uuid = SdkGlobal.getInstance().getDeviceIdInfo().getUuid();
            if (CheckUtils.isNotEmpty(uuid)) {
                properties.put("_uuid", uuid);
            }
            final String adId = PrefUtils.getString("adid", "");
            if (CheckUtils.isNotEmpty(adId)) {
                properties.put("_gaid", adId);
            }
            final String androidId = PrefUtils.getString("android_id", "");
            if (CheckUtils.isNotEmpty(androidId)) {
                properties.put("_android_id", androidId);
            }
            properties.put("_package_type", RegionUtils.getRegionCode());
            // The distinct-id lookup has its own catch, so a failure or a result that is not a
            // HashMap only leaves out _distinct_id and _distinct_id_type.
            try {
                HashMap<String, Object> distinctIdInfo = (HashMap<String, Object>) OsUtil.getDistinctIdInfo();
                final String distinctId = (String) distinctIdInfo.get("distinctId");
                if (CheckUtils.isNotEmpty(distinctId) && CheckUtils.isNotNull(distinctId)) {
                    properties.put("_distinct_id", distinctId.trim());
                }
                final Object distinctIdType = distinctIdInfo.get("distinctIdType");
                // The type is added only when it is an Integer.
                if (CheckUtils.isNotNull(distinctIdType) && (distinctIdType instanceof Integer)) {
                    properties.put("_distinct_id_type", ((Integer) distinctIdType).intValue());
                }
            } catch (Exception e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
            // _out is wall-clock milliseconds at build time.
            properties.put("_out", System.currentTimeMillis());
            properties.put("_upt", OsUtil.getBootTime());
            JSONObject properties2 = new JSONObject();
            properties2.put("_language", OsUtil.getLanguage());
            properties2.put("_locale", OsUtil.getLocale());
            properties2.put("_time_zone", OsUtil.getTimeZone());
            final String manufacturer = OsUtil.getManufacturer();
            if (CheckUtils.isNotEmpty(manufacturer)) {
                properties2.put("_manufacturer", manufacturer);
            }
            properties2.put("_platform", 1);
            properties2.put("_os_version", OsUtil.getOsVersion());
            properties2.put("_screen_height", OsUtil.getScreenHeight(context));
            properties2.put("_screen_width", OsUtil.getScreenWidth(context));
            properties2.put("_device_model", OsUtil.getDeviceModel());
            // Tablets report 2, anything else 1.
            properties2.put("_device_type", OsUtil.isTablet(context) ? 2 : 1);
            properties2.put("_network_type", NetworkUtils.getNetworkStatus(context));
            properties2.put("_app_version", OsUtil.getVersionName(context));
            properties2.put("_app_version_code", String.valueOf(OsUtil.getVersionCode(context)));
            properties2.put("_package_name", OsUtil.getPackageName(context));
            properties2.put("_app_name", OsUtil.getAppName(context));
            final String channel = SdkGlobal.getInstance().getUserManager().getChannel();
            // An empty channel from the user manager falls back to a manifest meta-data value.
            properties2.put("_channel", CheckUtils.isEmpty(channel) ? OsUtil.getMetaDataString(context, "UMENG_CHANNEL") : channel);
            properties2.put("_lib", 1);
            properties2.put("_lib_version", "1.2.9.3");
            properties2.put("_os_type", OsUtils.getOsType());
            properties.put("properties", properties2);
            jsonObject = properties;
        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
            jsonObject = null;
        }
        return !CheckUtils.isNull(jsonObject) ? jsonObject.toString() : "";
    }
}
