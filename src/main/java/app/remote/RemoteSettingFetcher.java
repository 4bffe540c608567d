/*
 * Fetches global rule settings from the server and caches them in preferences. fetchSetting posts
 * the app key and, when known, the distinct id to the configured base URL or the default rule URL.
 * A response whose body contains a data object is stored as setting_data along with an expiry
 * timestamp, after which SettingsCache.refresh is called. Transport failures, empty bodies, bodies
 * without data and parse errors leave the cache unchanged and are at most logged; nothing is
 * retried.
 */
package app.remote;

import app.http.HttpCallback;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ResponseBody;

import app.util.CheckUtils;

import java.lang.ref.WeakReference;

import app.tracking.PrefUtils;
import app.tracking.SettingsCache;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

public class RemoteSettingFetcher extends ReportBase {
    public WeakReference selfRef = new WeakReference(this);

    /**
     * A JSONException while filling the body is logged and the partly filled object is returned;
     * _distinct_id is also left out whenever the id is empty.
     */
    private JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            String appId = SdkGlobal.getInstance().getAppId();
            body.put("_appkey", appId);
            String distinctId = SdkGlobal.getInstance().getDeviceIdInfo().getDistinctId();
            if (CheckUtils.isNotEmpty(distinctId)) {
                body.put("_distinct_id", distinctId);
            }
        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
        return body;
    }

    public void fetchSetting() {
        final JSONObject body = buildBody();
        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.GetSettingService", "body:" + body.toString());
        String remoteConfigUrl = SdkGlobal.getInstance().getSdkSettings().baseUrl;
        String requestUrl;
        if (CheckUtils.isNotEmpty(remoteConfigUrl)) {
            // A configured base URL gets the rule path appended; otherwise the default rule
            // endpoint is used.
            requestUrl = remoteConfigUrl + "/rule/config/global/info";
        } else {
            requestUrl = EndpointUrls.getRuleUrl();
        }
        int timeoutSeconds = SdkGlobal.getInstance().getSdkSettings().settingTimeoutSeconds;
        HttpRequest request = HttpRequest
                .builder()
                .url(requestUrl)
                .timeout(timeoutSeconds > 0 ? timeoutSeconds * 1000 : 60000)
                .body(body.toString().replaceAll("\n", ""));
        if (CheckUtils.isNull(request)) {
            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.GetSettingService", "get setting request is null");
            return;
        }
        HttpClient.getInstance().send(request, new HttpCallback() {
            @Override
            public void onFailure(HttpRequest request, HttpResponse response) {
            }

            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                if (CheckUtils.isNull(response)) {
                    SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.GetSettingService", "http response is null");
                    return;
                }
                try {
                    ResponseBody body = response.getBody();
                    if (CheckUtils.isNull(body)) {
                        return;
                    }
                    String data = body.getText();
                    if (CheckUtils.isEmpty(data)) {
                        return;
                    }
                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.GetSettingService", "get setting response------:" + data);
                    try {
                        JSONObject dataBody = new JSONObject(data);
                        JSONObject dataObject = dataBody.optJSONObject("data");
                        if (CheckUtils.isNull(dataObject)) {
                            return;
                        }
                        PrefUtils.putString("setting_data", dataObject.toString());
                        // The stored value is an expiry moment, now plus the cache lifetime, not
                        // the time of the request. The 1000L makes the product long so large
                        // lifetimes cannot overflow int; settingCacheSeconds 3600 adds 3,600,000
                        // ms.
                        long expiryTime = System.currentTimeMillis() + SdkGlobal.getInstance().getSdkSettings().settingCacheSeconds * 1000L;
                        PrefUtils.putLong("setting_request_time", expiryTime);
                        // refresh is called only after both preference values have been written.
                        SettingsCache.refresh();
                    } catch (JSONException e) {
                        SdkGlobal.getInstance().getLogger().error(e);
                    }
                } catch (Exception e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }
        });
    }
}
