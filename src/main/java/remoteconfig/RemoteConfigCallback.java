package remoteconfig;

import android.os.SystemClock;

import app.tracking.ErrorLogger;

import http.HttpCallback;
import http.HttpRequest;
import http.HttpResponse;
import http.ResponseBody;

import util.CheckUtils;

import org.json.JSONException;
import org.json.JSONObject;

import config.ConfigCallback;

import torlelia.sdk.SdkGlobal;

public class RemoteConfigCallback implements HttpCallback {

    public final RemoteConfigService service;

    public final ConfigCallback callback;

    public final String key;

    public RemoteConfigCallback(RemoteConfigService service, ConfigCallback callback, String key) {
        this.service = service;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public void onFailure(final HttpRequest request, final HttpResponse response) {
        int maxRetries = SdkGlobal.getInstance().getRemoteConfig().maxRetries;
        if (maxRetries <= 0) maxRetries = 2;

        if (RemoteConfigService.getRetryCount(service) >= maxRetries) {

            RemoteConfigService.setResponseTime(service, SystemClock.elapsedRealtime());
            RemoteConfigService.runFallback(service, callback, key);
            RemoteConfigService.setRetryCount(service, 0);
            RemoteConfigService.setErrorMessage(service, HttpResponse.errorMessageOf(response));
            ErrorLogger.report(20003, response.getErrorCode(), null, "TorleLiaSDK.GetRemoteConfigService", "onFailed(" + key + ")", maxRetries);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", HttpResponse.errorMessageOf(response));


        } else {
            RemoteConfigService.getExecutor(service).submit(new RetryTask(this));
        }
    }

    @Override
    public void onSuccess(HttpRequest request, final HttpResponse response) {
        RemoteConfigService.setResponseTime(service, SystemClock.elapsedRealtime());
        if (CheckUtils.isNotNull(request)) {
            RemoteConfigService.setFetchTime(service, request.getTimestamp());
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
            String body = result.string();
            if (CheckUtils.isEmpty(body)) {
                RemoteConfigService.runFallback(service, callback, key);
                return;
            }
            SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "get remote config response------:" + body);

            JSONObject json = new JSONObject(body);

            JSONObject objBody = json.optJSONObject("data");
            if (CheckUtils.isNull(objBody)) {
                RemoteConfigService.runFallback(service, callback, key);
                return;
            }

            String combinationId = objBody.optString("_combination_id");
            if (CheckUtils.isEmpty(combinationId)) {
                RemoteConfigService.runFallback(service, callback, key);
                return;
            }

            RemoteConfigService.runParseConfig(service, objBody, combinationId, key, callback);
        } catch (JSONException e) {

            RemoteConfigService.runFallback(service, callback, key);
            SdkGlobal.getInstance().getLogger().logException(e);
        } catch (Exception e) {

            RemoteConfigService.runFallback(service, callback, key);
            SdkGlobal.getInstance().getLogger().logException(e);
            ErrorLogger.report(20005, e.toString(), null, "TorleLiaSDK.GetRemoteConfigService", "startFetchRemoteConfig(" + key + ")", 0);
        }
    }
}
