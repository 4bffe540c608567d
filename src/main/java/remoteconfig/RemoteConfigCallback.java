/*
 * Handles the HTTP result of a keyed remote-config fetch whose callback receives only the value.
 * Failures retry through RetryTask on the service's executor until the shared retry count reaches
 * the limit, then answer from cache. A usable response is checked for a data object and a
 * combination id and handed to the service's handleConfigResponse, which stores it and resolves
 * the key.
 */
package remoteconfig;

import android.os.SystemClock;

import app.tracking.ErrorLogger;

import app.http.HttpCallback;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ResponseBody;

import app.util.CheckUtils;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

public class RemoteConfigCallback implements HttpCallback {

    public final RemoteConfigService service;

    public final remoteconfig2.RemoteConfigCallback callback;

    public final String key;

    public RemoteConfigCallback(RemoteConfigService service, remoteconfig2.RemoteConfigCallback callback, String key) {
        this.service = service;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public void onFailure(final HttpRequest request, final HttpResponse response) {
        int maxRetries = SdkGlobal.getInstance().getSdkSettings().maxRetries;
        // A non-positive setting defaults to 2, allowing three requests in total before the cache
        // fallback.
        if (maxRetries <= 0) maxRetries = 2;

        if (RemoteConfigService.getRetryCount(service) >= maxRetries) {

            RemoteConfigService.setResponseTime(service, SystemClock.elapsedRealtime());
            RemoteConfigService.runFallback(service, callback, key);
            // Reset after the fallback has reported, so that report still carries the retry count
            // and the next fetch starts at zero.
            RemoteConfigService.setRetryCount(service, 0);
            RemoteConfigService.setErrorMessage(service, HttpResponse.describe(response));
            ErrorLogger.report(20003, response.getErrorCode(), null, "TorleLiaSDK.GetRemoteConfigService", "onFailed(" + key + ")", maxRetries);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", HttpResponse.describe(response));


        } else {
            // RetryTask increments the count before refetching, which is what eventually reaches
            // the limit above.
            RemoteConfigService.getExecutor(service).submit(new RetryTask(this));
        }
    }

    @Override
    public void onResponse(HttpRequest request, final HttpResponse response) {
        RemoteConfigService.setResponseTime(service, SystemClock.elapsedRealtime());
        // The request's start time is kept in fetchTime, which the service reports as the DNS
        // duration; a null request leaves the previous value.
        if (CheckUtils.isNotNull(request)) {
            RemoteConfigService.setFetchTime(service, request.getStartTime());
        }

        if (CheckUtils.isNull(response)) {

            RemoteConfigService.runFallback(service, callback, key);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "http response is null");
            return;
        }

        try {
            ResponseBody result = response.getBody();
            if (CheckUtils.isNull(result)) {
                RemoteConfigService.runFallback(service, callback, key);
                return;
            }
            String body = result.getText();
            if (CheckUtils.isEmpty(body)) {
                RemoteConfigService.runFallback(service, callback, key);
                return;
            }
            SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "get remote config response------:" + body);

            // Malformed JSON throws into the JSONException branch below.
            JSONObject json = new JSONObject(body);

            JSONObject data = json.optJSONObject("data");
            if (CheckUtils.isNull(data)) {
                RemoteConfigService.runFallback(service, callback, key);
                return;
            }

            String combinationId = data.optString("_combination_id");
            // An empty or absent _combination_id makes the response unusable.
            if (CheckUtils.isEmpty(combinationId)) {
                RemoteConfigService.runFallback(service, callback, key);
                return;
            }

            // Storage and key resolution happen inside the service from here on.
            RemoteConfigService.runParseConfig(service, data, combinationId, key, callback);
        } catch (JSONException e) {

            RemoteConfigService.runFallback(service, callback, key);
            SdkGlobal.getInstance().getLogger().error(e);
        } catch (Exception e) {

            // A JSONException raised while handleConfigResponse re-parses the stored result
            // arrives wrapped in a RuntimeException, so it lands here and is reported with code
            // 20005.
            RemoteConfigService.runFallback(service, callback, key);
            SdkGlobal.getInstance().getLogger().error(e);
            ErrorLogger.report(20005, e.toString(), null, "TorleLiaSDK.GetRemoteConfigService", "startFetchRemoteConfig(" + key + ")", 0);
        }
    }
}
