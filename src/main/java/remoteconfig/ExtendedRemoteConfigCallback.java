/*
 * Handles the HTTP result of a remote-config fetch that carries a default value and an
 * AllRemoteConfigCallback. A failure either queues another attempt through ExtendedRetryTask on
 * the service's single-thread executor or, once the shared retry count reaches the limit, answers
 * from cache. A usable response is parsed, its params and group ids are saved through the
 * service's static helpers, and the requested key is resolved and delivered. A null response,
 * missing body, data object or combination id, or a parsing error each drop to the cached
 * fallback.
 */
package remoteconfig;

import android.os.SystemClock;

import app.report.ReportUtil;
import app.store.ExperimentParam;
import app.tracking.ErrorLogger;
import app.tracking.PrefUtils;

import app.http.HttpCallback;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ResponseBody;

import app.util.CheckUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import remoteconfig2.AllRemoteConfigCallback;

import torlelia.sdk.SdkGlobal;

public class ExtendedRemoteConfigCallback implements HttpCallback {

    public final RemoteConfigService service;

    public final AllRemoteConfigCallback callback;

    public final String key;

    /**
     * Passed through to the fallback and resolution helpers; for the fetch-all key it goes to the
     * merged-config lookup instead.
     */
    public final Object defaultValue;

    public ExtendedRemoteConfigCallback(RemoteConfigService service, AllRemoteConfigCallback callback, String key, Object defaultValue) {
        this.service = service;
        this.callback = callback;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public void onFailure(final HttpRequest request, final HttpResponse response) {
        int maxRetries = SdkGlobal.getInstance().getSdkSettings().maxRetries;
        // A missing or non-positive setting falls back to 2 retries.
        if (maxRetries <= 0) maxRetries = 2;

        // retryCount lives on the service and is shared by every attempt. With the limit at 2, the
        // first failure sees 0 and retries (count becomes 1), the second sees 1 and retries (count
        // 2), and the third sees 2 and gives up, so three requests are made in all.
        if (RemoteConfigService.getRetryCount(service) >= maxRetries) {

            // Stamping the response time first lets the fallback's report compute the request
            // duration.
            RemoteConfigService.setResponseTime(service, SystemClock.elapsedRealtime());
            RemoteConfigService.runFallbackWithValue(service, callback, key, defaultValue);
            // The count is cleared only after the fallback has reported, so that report still
            // reflects the retries made, and the next fetch starts from zero.
            RemoteConfigService.setRetryCount(service, 0);
            RemoteConfigService.setErrorMessage(service, HttpResponse.describe(response));
            ErrorLogger.report(20003, response.getErrorCode(), null, "TorleLiaSDK.GetRemoteConfigService", "onFailed(" + key + ")", maxRetries);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", HttpResponse.describe(response));


        } else {
            // The retry task bumps the count and queues a new fetch, so the next attempt runs on
            // the executor thread rather than inside the HTTP client callback.
            RemoteConfigService.getExecutor(service).submit(new ExtendedRetryTask(this));
        }
    }

    @Override
    public void onResponse(HttpRequest request, final HttpResponse response) {
        // Recorded before any check, so the fallback paths below also report a request duration.
        RemoteConfigService.setResponseTime(service, SystemClock.elapsedRealtime());
        if (CheckUtils.isNull(response)) {

            RemoteConfigService.runFallbackWithValue(service, callback, key, defaultValue);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "http response is null");
            return;
        }

        try {
            ResponseBody result = response.getBody();
            if (CheckUtils.isNull(result)) {
                RemoteConfigService.runFallbackWithValue(service, callback, key, defaultValue);
                return;
            }
            String body = result.getText();
            if (CheckUtils.isEmpty(body)) {
                RemoteConfigService.runFallbackWithValue(service, callback, key, defaultValue);
                return;
            }
            SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "get remote config response------:" + body);

            // Malformed JSON throws here and is handled by the JSONException branch below.
            JSONObject json = new JSONObject(body);

            JSONObject data = json.optJSONObject("data");
            if (CheckUtils.isNull(data)) {
                RemoteConfigService.runFallbackWithValue(service, callback, key, defaultValue);
                return;
            }

            String combinationId = data.optString("_combination_id");
            // A response without a non-empty _combination_id is treated as unusable and answered
            // from cache.
            if (CheckUtils.isEmpty(combinationId)) {
                RemoteConfigService.runFallbackWithValue(service, callback, key, defaultValue);
                return;
            }

            List<ExperimentParam> configList = ReportUtil.parseParams(data);

            JSONArray rawParams = data.optJSONArray("params");
            // The whole data object is persisted only when it has params; otherwise the previously
            // stored result is kept.
            if (CheckUtils.isNotNull(rawParams) && rawParams.length() > 0) {
                PrefUtils.putString("reciever_result", data.toString());
            }

            PrefUtils.putString("combination_id", combinationId);

            if (configList.size() > 0) {
                RemoteConfigService.runSaveConfigs(service, configList);
            }

            // Read back from preferences rather than taken from data, so when this response had no
            // params the group ids come from the last stored result.
            final String receiveResult = PrefUtils.getString("reciever_result", "");
            if (CheckUtils.isNotEmpty(receiveResult)) {
                List<ExperimentParam> experimentParams = ReportUtil.parseParams(new JSONObject(receiveResult));
                if (experimentParams.size() > 0) {
                    RemoteConfigService.runSaveExperimentGroups(service, experimentParams);
                }
            }

            if (CheckUtils.isNotEmpty(key) && CheckUtils.isNotNull(callback)) {
                // The fetch-all key returns the merged cached configs instead of one parameter;
                // any other key is looked up in the list just parsed before falling back to cache.
                if (key.equals("se_param_key_fetch_all")) {
                    RemoteConfigService.runFetchAllFallback(service, defaultValue, callback);
                } else {
                    RemoteConfigService.runFetchParam(service, key, defaultValue, callback, configList);
                }
            }


        } catch (JSONException e) {

            // Also reached when the stored result read back above fails to parse.
            RemoteConfigService.runFallbackWithValue(service, callback, key, defaultValue);
            SdkGlobal.getInstance().getLogger().error(e);
        } catch (Exception e) {

            // Any other error still answers the caller from cache and is also reported with code
            // 20005.
            RemoteConfigService.runFallbackWithValue(service, callback, key, defaultValue);
            SdkGlobal.getInstance().getLogger().error(e);
            ErrorLogger.report(20005, e.toString(), null, "TorleLiaSDK.GetRemoteConfigService", "startFetchRemoteConfig(" + key + ")", 0);
        }
    }
}
