/*
 * Two helpers for network data. One reads the cached attribution response from preferences as
 * JSON. The other builds a request-cost record from its arguments, the app key, and install flags
 * stored in preferences.
 */
package app.tracking;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;
import app.util.CheckUtils;

public abstract class NetworkRequestUtil {
    /**
     * Returns null both when nothing is cached and when the cached text is not valid JSON; the
     * parse error is logged.
     */
    public static JSONObject getAttributionCache() {
        String cacheStr = PrefUtils.getString("attribution_cache", "");
        if (CheckUtils.isNotEmpty(cacheStr)) {
            try {
                return new JSONObject(cacheStr);
            } catch (JSONException ex) {
                SdkGlobal.getInstance().getLogger().error(ex);
            }
        }
        return null;
    }

    /**
     * The parameters are mapped by position, not by name: dns goes to request_type, ts to
     * api_request_duration, and waitTime to dns_duration. A JSONException keeps the fields added
     * so far.
     */
    public static JSONObject buildRequestCostJson(String dns, String host, long waitTime, long ts) {
        JSONObject body = new JSONObject();
        try {
            body.put("user_appkey", SdkGlobal.getInstance().getAppId());
            body.put("record_type", 20023);
            body.put("request_type", dns);
            body.put("user_domain", host);
            body.put("api_request_duration", ts);
            body.put("dns_duration", waitTime);
            body.put("install_insert", PrefUtils.getBoolean("install_insert", false));
            body.put("install_send", PrefUtils.getBoolean("install_send", false));
            body.put("install_state", PrefUtils.getInt("install_state", 0));
        } catch (JSONException ex) {
            //do nothing
        }
        return body;
    }
}
