/*
 * Fetches remote configuration on one background thread, over TCP or HTTPS depending on settings,
 * then persists the returned params and group ids and delivers the value for a requested key to a
 * callback. Two parallel flows exist: one for a plain RemoteConfigCallback, and one for an
 * AllRemoteConfigCallback that also carries a default value and accepts a fetch-all key. Network
 * loss, bad responses and exhausted retries fall back to values from RemoteConfigFetcher. The
 * static helpers expose private steps and fields to the callback and retry classes, and the timing
 * and retry fields are shared across fetches and turned into a report by recordResult.
 */
package remoteconfig;

import android.content.Context;
import android.os.SystemClock;

import app.remote.ReportBase;
import app.report.CommonParamsBuilder;
import app.report.ReportUtil;
import app.store.ExperimentParam;
import app.tracking.AppUtil;
import app.tracking.NetworkUtils;
import app.tracking.PrefUtils;

import app.http.HttpClient;
import app.http.HttpRequest;

import app.tcp.TcpCallback;
import app.tcp.TcpClient;
import app.tcp.TcpError;
import app.tcp.TcpResponse;

import app.util.CheckUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import remoteconfig2.AllRemoteConfigCallback;
import remoteconfig2.RemoteConfigFetcher;
import remoteconfig2.SdkInstance;

import app.store.EventDbManager;

import torlelia.sdk.SdkGlobal;

import stats.ApiReportRecord;

/**
 * 远程配置服务
 * 负责管理远程配置的获取、缓存和回调
 */
public final class RemoteConfigService extends ReportBase {

    /**
     * Shared with the callback and retry classes through the static accessors; volatile so the
     * executor thread and the HTTP callback thread see the same value.
     */
    public volatile int retryCount = 0;

    /**
     * Report record for the current fetch, replaced at the start of each fetch and filled in by
     * fillRequestInfo.
     */
    public ApiReportRecord requestInfo;

    /**
     * elapsedRealtime timestamps of the current fetch; fillRequestInfo turns their differences
     * into durations, treating 0 in requestSentTime or responseTime as not reached.
     */
    public long startTime = 0L;
    public long requestSentTime = 0L;
    public long responseTime = 0L;
    public long endTime = 0L;
    /**
     * Copied into each report as its code.
     */
    public int resultCode = -1;
    public String errorMessage = "";

    /**
     * Counts TCP errors for this service; once it passes 2 the shared tcpAvailable flag is turned
     * off.
     */
    public int consecutiveFailures = 0;

    /**
     * Reported as the DNS duration: the host delay on the TCP path, the HTTP request's start time
     * on the HTTPS path.
     */
    public long fetchTime;
    public long cacheTime = 0L;

    /**
     * One named worker thread, so queued fetches and retries run one after another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "SE_REMOTE_CONFIG_REPORT"));

    /**
     * Queues the fetch on the executor instead of running it on the caller's thread; the result
     * arrives later through callback.
     */
    public void fetchRemoteConfigAsync(final String key, final remoteconfig2.RemoteConfigCallback callback) {
        if (CheckUtils.isNotNull(executor)) {
            executor.submit(() -> fetchRemoteConfig(key, callback));
        }
    }

    /**
     * Checked at the start of each fetch; with no connection the fetch answers from cache without
     * sending anything.
     */
    public boolean isNetworkAvailable() {
        Context context = SdkGlobal.getInstance().getContext();
        return NetworkUtils.isNetworkConnected(context);
    }

    /**
     * Same queuing as fetchRemoteConfigAsync for the flow that carries a default value.
     */
    public void fetchRemoteConfigWithValueAsync(final String key, final Object defaultValue, final AllRemoteConfigCallback callback) {
        if (CheckUtils.isNotNull(executor)) {
            executor.submit(() -> fetchRemoteConfigWithValue(key, defaultValue, callback));
        }
    }

    // 供回调类访问的静态方法
    public static long setResponseTime(RemoteConfigService service, long time) {
        service.responseTime = time;
        return time;
    }

    public static void runFallback(RemoteConfigService service, remoteconfig2.RemoteConfigCallback callback, String key) {
        service.fallbackWithCache(callback, key);
    }

    public static void runParseConfig(RemoteConfigService service, JSONObject response, String combinationId, String key, remoteconfig2.RemoteConfigCallback callback) {
        service.handleConfigResponse(response, combinationId, key, callback);
    }

    public static long setFetchTime(RemoteConfigService service, long time) {
        service.fetchTime = time;
        return time;
    }

    public static void runFallbackWithValue(RemoteConfigService service, AllRemoteConfigCallback callback, String key, Object defaultValue) {
        service.fallbackWithCacheValue(callback, key, defaultValue);
    }

    public static void runSaveConfigs(RemoteConfigService service, List<ExperimentParam> configList) {
        service.saveConfigs(configList);
    }

    public static void runSaveExperimentGroups(RemoteConfigService service, List<ExperimentParam> configList) {
        service.saveExperimentGroups(configList);
    }

    public static void runFetchAllFallback(RemoteConfigService service, Object defaultValue, AllRemoteConfigCallback callback) {
        service.fetchAllFromCache(defaultValue, callback);
    }

    public static void runFetchParam(RemoteConfigService service, String key, Object defaultValue, AllRemoteConfigCallback callback, List<ExperimentParam> params) {
        service.resolveConfigValueWithValue(key, defaultValue, callback, params);
    }

    public static int getRetryCount(RemoteConfigService service) {
        return service.retryCount;
    }

    public static int setRetryCount(RemoteConfigService service, int count) {
        service.retryCount = count;
        return count;
    }

    /**
     * Returns the value before the increment; the retry tasks do not use it.
     */
    public static int incrementRetryCount(RemoteConfigService service) {
        return service.retryCount++;
    }

    public static String setErrorMessage(RemoteConfigService service, String message) {
        service.errorMessage = message;
        return message;
    }

    public static ExecutorService getExecutor(RemoteConfigService service) {
        return service.executor;
    }

    /**
     * Starts a fresh report record and start time, then picks TCP or HTTPS. It runs on the
     * executor for queued fetches and also directly from the TCP error handler under the service
     * lock.
     */
    private void fetchRemoteConfig(String key, remoteconfig2.RemoteConfigCallback callback) {
        requestInfo = new ApiReportRecord();
        startTime = SystemClock.elapsedRealtime();
        // Without a connection the cached value is delivered and no request is made.
        if (!isNetworkAvailable()) {
            fallbackWithCache(callback, key);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "network is can not use");
            return;
        }
        // The common params form the request body on both transports; on TCP they become the Data
        // field of the envelope.
        final JSONObject body = CommonParamsBuilder.buildCommonParams();
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "body:" + body.toString());
        // The report's body-building time is requestSentTime minus startTime.
        requestSentTime = SystemClock.elapsedRealtime();
        int transportMode = SdkGlobal.getInstance().getSdkSettings().tcpSwitch;

        // With a custom domain but no TCP rule domain, TCP is switched off in the shared
        // SdkInstance flag, so this and later fetches use HTTPS.
        if (SdkGlobal.getInstance().isCustomDomainEnabled()
                && SdkInstance.getInstance().tcpAvailable
                && CheckUtils.isEmpty(SdkGlobal.getInstance().getDomainSettings().getTcpRuleDomain())) {
            SdkInstance.getInstance().tcpAvailable = false;
        }

        // TCP is used only when tcpSwitch is 1 and the shared flag still allows it; any other
        // value selects HTTPS.
        if (transportMode == 1 && SdkInstance.getInstance().tcpAvailable) {
            final String tcpHost = SdkGlobal.getInstance().getSdkSettings().tcpHost;
            final String targetHost = CheckUtils.isNotEmpty(tcpHost) ? tcpHost : UrlProvider.getDefaultTcpHost();
            fetchTime = AppUtil.getHostDelay(targetHost, requestSentTime);
            final int tcpTimeoutSeconds = SdkGlobal.getInstance().getSdkSettings().tcpTimeout;
            // Settings hold seconds: a tcpTimeout of 5 gives 5000 ms, while 0 or a negative value
            // gives the 30-second default.
            final int tcpTimeoutMs = tcpTimeoutSeconds > 0 ? tcpTimeoutSeconds * 1000 : 30 * 1000;
            requestInfo.requestType = "tcp";
            requestInfo.userDomain = targetHost;
            sendTcpRequest(targetHost, tcpTimeoutMs, body, callback, key);
        } else {
            final String customBaseUrl = SdkGlobal.getInstance().getSdkSettings().baseUrl;
            // A configured base URL gets the config path appended; otherwise the default config
            // URL is used.
            final String targetUrl = CheckUtils.isNotEmpty(customBaseUrl)
                    ? customBaseUrl + "/rule/config/get"
                    : UrlProvider.getDefaultConfigUrl();
            final int httpTimeoutSeconds = SdkGlobal.getInstance().getSdkSettings().httpTimeout;
            // An httpTimeout of 10 gives 10000 ms; non-positive values give 60 seconds.
            final int httpTimeoutMs = httpTimeoutSeconds > 0 ? httpTimeoutSeconds * 1000 : 60 * 1000;
            requestInfo.requestType = "https";
            requestInfo.userDomain = targetUrl;
            sendHttpsRequest(targetUrl, httpTimeoutMs, body, callback, key);
        }
    }

    /**
     * Mirror of fetchRemoteConfig for the flow with a default value; the transport choice and
     * timings are the same, only the fallbacks and senders carry defaultValue.
     */
    private void fetchRemoteConfigWithValue(String key, Object defaultValue, AllRemoteConfigCallback callback) {
        requestInfo = new ApiReportRecord();
        startTime = SystemClock.elapsedRealtime();
        if (!isNetworkAvailable()) {
            fallbackWithCacheValue(callback, key, defaultValue);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "network is can not use");
            return;
        }
        final JSONObject body = CommonParamsBuilder.buildCommonParams();
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "body:" + body.toString());
        requestSentTime = SystemClock.elapsedRealtime();
        int transportMode = SdkGlobal.getInstance().getSdkSettings().tcpSwitch;

        if (SdkGlobal.getInstance().isCustomDomainEnabled()
                && SdkInstance.getInstance().tcpAvailable
                && CheckUtils.isEmpty(SdkGlobal.getInstance().getDomainSettings().getTcpRuleDomain())) {
            SdkInstance.getInstance().tcpAvailable = false;
        }

        if (transportMode == 1 && SdkInstance.getInstance().tcpAvailable) {
            final String tcpHost = SdkGlobal.getInstance().getSdkSettings().tcpHost;
            final String targetHost = CheckUtils.isNotEmpty(tcpHost) ? tcpHost : UrlProvider.getDefaultTcpHost();
            fetchTime = AppUtil.getHostDelay(targetHost, requestSentTime);
            final int tcpTimeoutSeconds = SdkGlobal.getInstance().getSdkSettings().tcpTimeout;
            final int tcpTimeoutMs = tcpTimeoutSeconds > 0 ? tcpTimeoutSeconds * 1000 : 30 * 1000;
            requestInfo.requestType = "tcp";
            requestInfo.userDomain = targetHost;
            sendTcpRequestWithValue(targetHost, tcpTimeoutMs, body, callback, key, defaultValue);
        } else {
            final String customBaseUrl = SdkGlobal.getInstance().getSdkSettings().baseUrl;
            final String targetUrl = CheckUtils.isNotEmpty(customBaseUrl)
                    ? customBaseUrl + "/rule/config/get"
                    : UrlProvider.getDefaultConfigUrl();
            final int httpTimeoutSeconds = SdkGlobal.getInstance().getSdkSettings().httpTimeout;
            final int httpTimeoutMs = httpTimeoutSeconds > 0 ? httpTimeoutSeconds * 1000 : 60 * 1000;
            requestInfo.requestType = "https";
            requestInfo.userDomain = targetUrl;
            sendHttpsRequestWithValue(targetUrl, httpTimeoutMs, body, callback, key, defaultValue);
        }
    }

    /**
     * Sends params as the request body with newlines stripped and lets RemoteConfigCallback handle
     * the reply. An empty url or null params returns before sending and without calling callback.
     */
    private void sendHttpsRequest(String url, int timeoutMs, JSONObject params, final remoteconfig2.RemoteConfigCallback callback, final String key) {
        if (CheckUtils.isEmpty(url) || CheckUtils.isNull(params)) {
            return;
        }
        final HttpRequest request = HttpRequest.builder()
                .url(url)
                .timeout(timeoutMs)
                .startTime(SystemClock.elapsedRealtime())
                .body(params.toString().replaceAll("\n", ""));
        // A null builder result is answered from cache instead of being sent.
        if (CheckUtils.isNull(request)) {
            fallbackWithCache(callback, key);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "rc request create failed");
            return;
        }
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "request url:" + url);
        // The callback object holds this service, so its retry and fallback steps act on the same
        // shared fields.
        HttpClient.getInstance().send(request, new RemoteConfigCallback(this, callback, key));
    }

    /**
     * Same as sendHttpsRequest, but the reply goes to ExtendedRemoteConfigCallback, which keeps
     * defaultValue for fallback and resolution.
     */
    private void sendHttpsRequestWithValue(String url, int timeoutMs, JSONObject params, final AllRemoteConfigCallback callback, final String key, final Object defaultValue) {
        if (CheckUtils.isEmpty(url) || CheckUtils.isNull(params)) {
            return;
        }
        final HttpRequest request = HttpRequest.builder()
                .url(url)
                .timeout(timeoutMs)
                .startTime(SystemClock.elapsedRealtime())
                .body(params.toString().replaceAll("\n", ""));
        if (CheckUtils.isNull(request)) {
            fallbackWithCacheValue(callback, key, defaultValue);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "rc request create failed");
            return;
        }
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "request2 url:" + url);
        HttpClient.getInstance().send(request, new ExtendedRemoteConfigCallback(this, callback, key, defaultValue));
    }

    /**
     * Persists a validated data object and then resolves key from it; called from the HTTP
     * callback and from the TCP success handler.
     */
    private void handleConfigResponse(JSONObject response, String combinationId, final String key, final remoteconfig2.RemoteConfigCallback callback) {
        if (CheckUtils.isNull(response)) {
            return;
        }

        // Parsed from the current response; the resolution at the end uses this list, not the
        // stored one.
        final List<ExperimentParam> params = ReportUtil.parseParams(response);

        JSONArray rawParams = response.optJSONArray("params");
        // Stored only when params is non-empty, so a response without params leaves the earlier
        // stored result in place.
        if (CheckUtils.isNotNull(rawParams) && rawParams.length() > 0) {
            PrefUtils.putString("reciever_result", response.toString());
        }
        PrefUtils.putString("combination_id", combinationId);

        if (params.size() > 0) {
            saveConfigs(params);
        }

        // Group ids come from the stored result, which is this response when it had params and
        // otherwise the last one that did.
        final String rawResponse = PrefUtils.getString("reciever_result", "");
        if (CheckUtils.isNotEmpty(rawResponse)) {
            try {
                List<ExperimentParam> experimentParams = ReportUtil.parseParams(new JSONObject(rawResponse));
                if (experimentParams.size() > 0) {
                    saveExperimentGroups(experimentParams);
                }
            } catch (JSONException e) {
                // A stored result that no longer parses is rethrown unchecked to the caller.
                throw new RuntimeException(e);
            }
        }

        resolveConfigValue(key, callback, params);
    }

    /**
     * Answers the fetch-all key with the fetcher's merged configs for defaultValue and reports
     * under that key; a null callback skips both.
     */
    private void fetchAllFromCache(Object defaultValue, AllRemoteConfigCallback callback) {
        if (CheckUtils.isNull(callback)) {
            return;
        }
        Object cachedValues = RemoteConfigFetcher.getInstance().getMergedConfigs(defaultValue);
        recordResult("se_param_key_fetch_all", cachedValues);
        callback.onResult(cachedValues);
    }

    /**
     * With an empty list the fetcher is asked for key with defaultValue; otherwise the first param
     * whose name equals key supplies the value, and when none matches or its value is null the
     * fetcher is asked as with an empty list. Example: params named a and b with key c find no
     * match, so the fetcher's value for c is reported and delivered.
     */
    private void resolveConfigValueWithValue(final String key, Object defaultValue, AllRemoteConfigCallback callback, List<ExperimentParam> params) {
        try {
            if (params.size() <= 0) {
                Object configValue = RemoteConfigFetcher.getInstance().fetchOrDefault(key, defaultValue);
                recordResult(key, configValue);
                if (CheckUtils.isNotNull(callback)) {
                    callback.onResult(configValue);
                }
                return;
            }
            Object configValue = null;
            for (ExperimentParam param : params) {
                // A param whose name is null throws here, and the catch below then delivers
                // defaultValue.
                if (CheckUtils.isNotNull(param) && param.name.equals(key)) {
                    configValue = RemoteConfigFetcher.getInstance().extractValueOrDefault(param, defaultValue);
                    if (CheckUtils.isNotNull(configValue)) {
                        recordResult(key, configValue);
                        if (CheckUtils.isNotNull(callback)) {
                            callback.onResult(configValue);
                        }
                    }
                    // Only the first matching param is considered, even if it yields null.
                    break;
                }
            }
            if (CheckUtils.isNull(configValue)) {
                Object cached = RemoteConfigFetcher.getInstance().fetchOrDefault(key, defaultValue);
                recordResult(key, cached);
                if (CheckUtils.isNotNull(callback)) {
                    callback.onResult(cached);
                }
            }
        } catch (Exception e) {
            // On any error the caller still gets defaultValue, but no report is sent.
            SdkGlobal.getInstance().getLogger().error(e);
            if (CheckUtils.isNotNull(callback)) {
                callback.onResult(defaultValue);
            }
        }
    }

    /**
     * Same choice as resolveConfigValueWithValue without a default: the fetcher's stored value
     * stands in when the list is empty or gives nothing for key. An exception is only logged, so
     * callback is not called in that case.
     */
    private void resolveConfigValue(final String key, final remoteconfig2.RemoteConfigCallback callback, List<ExperimentParam> params) {
        try {
            if (params.size() <= 0) {
                Object configValue = RemoteConfigFetcher.getInstance().fetch(key);
                recordResult(key, configValue);
                if (CheckUtils.isNotNull(callback)) {
                    callback.onResult(configValue);
                }
                return;
            }
            Object configValue = null;
            for (ExperimentParam param : params) {
                if (CheckUtils.isNotNull(param) && param.name.equals(key)) {
                    configValue = RemoteConfigFetcher.getInstance().extractValue(param);
                    if (CheckUtils.isNotNull(configValue)) {
                        recordResult(key, configValue);
                        if (CheckUtils.isNotNull(callback)) {
                            callback.onResult(configValue);
                        }
                    }
                    break;
                }
            }
            if (CheckUtils.isNull(configValue)) {
                Object cached = RemoteConfigFetcher.getInstance().fetch(key);
                recordResult(key, cached);
                if (CheckUtils.isNotNull(callback)) {
                    callback.onResult(cached);
                }
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Marks the end of the fetch at delivery time, fills the record and sends it through
     * ReportUtil.
     */
    private void recordResult(String key, Object value) {
        endTime = SystemClock.elapsedRealtime();
        fillRequestInfo(key, value);
        ReportUtil.report(requestInfo);
    }

    /**
     * Turns the timestamps into durations. Example: start 1000, sent 1010, response 1200 and end
     * 1250 give build 10, request 190, processing 50 and total 250; with responseTime 0 the
     * request time is 0 and processing equals the total.
     */
    private void fillRequestInfo(String key, Object value) {
        if (CheckUtils.isNotNull(requestInfo)) {
            requestInfo.code = resultCode;
            requestInfo.errorMessage = errorMessage;
            requestInfo.userAppKey = SdkInstance.getInstance().getAppKey();
            // A retryCount of 2 is reported as 1; 0 stays 0.
            requestInfo.retryCount = retryCount == 0 ? 0 : (retryCount - 1);
            requestInfo.buildRequestBodyDuration = requestSentTime == 0 ? 0 : (requestSentTime - startTime);
            requestInfo.apiRequestDuration = responseTime == 0 ? 0 : (responseTime - requestSentTime);
            requestInfo.dataProcessDuration = responseTime == 0 ? endTime - startTime : (endTime - responseTime);
            requestInfo.apiTotalDuration = endTime - startTime;
            requestInfo.dnsDuration = fetchTime;
            requestInfo.paramKey = key;
            requestInfo.value = value;
        }
    }

    /**
     * Delivers the fetcher's stored value for key and reports it; a null callback or empty key
     * does nothing.
     */
    private void fallbackWithCache(final remoteconfig2.RemoteConfigCallback callback, final String key) {
        if (CheckUtils.isNull(callback) || CheckUtils.isEmpty(key)) {
            return;
        }
        Object cachedValue = RemoteConfigFetcher.getInstance().fetch(key);
        recordResult(key, cachedValue);
        callback.onResult(cachedValue);
    }

    /**
     * Cache fallback for the default-value flow. The fetch-all key gets getAllConfigs, or null if
     * that throws, and is not reported; other keys get fetchOrDefault and are reported.
     */
    private void fallbackWithCacheValue(final AllRemoteConfigCallback callback, final String key, Object defaultValue) {
        if (CheckUtils.isNull(callback) || CheckUtils.isEmpty(key)) {
            return;
        }
        if (key.equals("se_param_key_fetch_all")) {
            JSONObject allValues = null;
            try {
                allValues = RemoteConfigFetcher.getInstance().getAllConfigs();
            } catch (Exception e) {
            }
            callback.onResult(allValues);
        } else {
            Object cachedValue = RemoteConfigFetcher.getInstance().fetchOrDefault(key, defaultValue);
            recordResult(key, cachedValue);
            callback.onResult(cachedValue);
        }
    }

    /**
     * Writes each param to the event database in turn; an empty list writes nothing.
     */
    private void saveConfigs(List<ExperimentParam> configList) {
        for (ExperimentParam config : configList) {
            EventDbManager.getInstance().saveRemoteConfig(config);
        }
    }

    /**
     * Collects type 1 group ids for group_id_list and type 2 ids for experiments_group_id_list,
     * skipping null entries and other types, and stores each list comma-joined. Example: entries
     * 1/g1, 1/g1, 2/e1, 1/g2 store g1 and g2 in the first key and e1 in the second.
     */
    private void saveExperimentGroups(List<ExperimentParam> configList) {
        ArrayList<String> rcGroupIds = new ArrayList<>();
        ArrayList<String> expGroupIds = new ArrayList<>();
        for (ExperimentParam config : configList) {
            if (CheckUtils.isNotNull(config)) {
                switch (config.type) {
                    case 1:
                        // The contains check keeps each id once, in first-seen order.
                        if (!rcGroupIds.contains(config.groupId)) {
                            rcGroupIds.add(config.groupId);
                        }
                        break;
                    case 2:
                        if (!expGroupIds.contains(config.groupId)) {
                            expGroupIds.add(config.groupId);
                        }
                        break;
                }
            }
        }
        if (rcGroupIds.size() > 0) {
            List<String> uniqueGroupIds = ReportUtil.removeDuplicates(rcGroupIds);
            if (CheckUtils.isNotNull(uniqueGroupIds) && uniqueGroupIds.size() > 0) {
                PrefUtils.putString("group_id_list", AppUtil.joinList(uniqueGroupIds, ','));
            } else {
                PrefUtils.putString("group_id_list", "");
            }
        } else {
            // An empty list writes an empty string, clearing ids saved from an earlier response.
            PrefUtils.putString("group_id_list", "");
        }
        if (expGroupIds.size() > 0) {
            List<String> uniqueExpGroupIds = ReportUtil.removeDuplicates(expGroupIds);
            if (CheckUtils.isNotNull(uniqueExpGroupIds) && uniqueExpGroupIds.size() > 0) {
                PrefUtils.putString("experiments_group_id_list", AppUtil.joinList(uniqueExpGroupIds, ','));
            } else {
                PrefUtils.putString("experiments_group_id_list", "");
            }
        } else {
            PrefUtils.putString("experiments_group_id_list", "");
        }
    }

    /**
     * Wraps params in a JSON envelope with URI, Method and Data fields for the TCP client; the URI
     * is the default config URL and Data is omitted for null or empty params. An error inside is
     * logged and the partly filled envelope is still returned; null only comes from a failure
     * outside it.
     */
    private String buildTcpRequestBody(final JSONObject data) {
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                final String uri = UrlProvider.getDefaultConfigUrl();
                if (CheckUtils.isNotEmpty(uri)) {
                    jsonObject.put("URI", uri);
                }
                jsonObject.put("Method", "post");
                final String dataString = (CheckUtils.isNotNull(data) && data.length() > 0) ? data.toString() : null;
                if (CheckUtils.isNotEmpty(dataString)) {
                    jsonObject.put("Data", dataString);
                }
            } catch (Throwable e) {
                SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", e.getMessage());
            }
            return jsonObject.toString();
        } catch (Throwable e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", e.getMessage());
        }
        return null;
    }

    /**
     * Sends the envelope to host on port 80 with the given timeout. Errors retry the whole fetch;
     * replies are validated like the HTTP path and passed to handleConfigResponse. An empty host
     * or null params returns without sending or calling callback.
     */
    private void sendTcpRequest(final String host, int timeoutMs, JSONObject params, final remoteconfig2.RemoteConfigCallback callback, final String key) {
        if (CheckUtils.isEmpty(host) || CheckUtils.isNull(params)) {
            return;
        }
        final String requestBody = buildTcpRequestBody(params);
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "request host:" + host);
        TcpClient.getInstance().send(host, 80, timeoutMs, requestBody, false, new TcpCallback() {
            @Override
            public void onError(TcpError error) {
                SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "tcp get remote config error:" + error.code + "," + error.message);
                retryRequest();
            }

            @Override
            public void onSuccess(TcpResponse response) {
                // Set before validation so the fallback reports also get a request duration.
                responseTime = SystemClock.elapsedRealtime();
                // A missing response or payload is answered from cache.
                if (response == null || response.data == null) {
                    fallbackWithCache(callback, key);
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "tcp response is null!");
                    return;
                }
                String rawData = response.data.toString();
                if (CheckUtils.isNotEmpty(rawData)) {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "tcp get remote config response:" + rawData);
                    try {
                        JSONObject json = new JSONObject(rawData);
                        JSONObject dataObject = json.optJSONObject("data");
                        if (CheckUtils.isNull(dataObject)) {
                            fallbackWithCache(callback, key);
                            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "data object is null");
                            return;
                        }
                        String cid = dataObject.optString("_combination_id");
                        if (CheckUtils.isEmpty(cid)) {
                            fallbackWithCache(callback, key);
                            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "combinationid is empty");
                            return;
                        }
                        handleConfigResponse(dataObject, cid, key, callback);
                    } catch (JSONException e) {
                        fallbackWithCache(callback, key);
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", e.getMessage());
                    }
                } else {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "body result is empty");
                    fallbackWithCache(callback, key);
                }
            }

            // Runs under the service lock so the failure count and the TCP flag change together.
            // The first two errors retry over TCP; the third raises the count to 3, turns TCP off,
            // and the refetch then goes over HTTPS. The refetch runs here directly, not through
            // the executor.
            private void retryRequest() {
                synchronized (RemoteConfigService.this) {
                    consecutiveFailures++;
                    if (consecutiveFailures > 2) {
                        SdkInstance.getInstance().tcpAvailable = false;
                    }
                    fetchRemoteConfig(key, callback);
                }
            }
        });
    }

    /**
     * Default-value version of sendTcpRequest; on success it performs inline the same storage and
     * resolution steps as ExtendedRemoteConfigCallback.onResponse.
     */
    private void sendTcpRequestWithValue(final String host, int timeoutMs, JSONObject params, final AllRemoteConfigCallback callback, final String key, final Object defaultValue) {
        if (CheckUtils.isEmpty(host) || CheckUtils.isNull(params)) {
            return;
        }
        final String requestBody = buildTcpRequestBody(params);
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.GetRemoteConfigService", "start host:" + host);
        TcpClient.getInstance().send(host, 80, timeoutMs, requestBody, false, new TcpCallback() {
            @Override
            public void onError(TcpError error) {
                SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "tcp get remote config error:" + error.code + "," + error.message);
                retryRequest();
            }

            @Override
            public void onSuccess(TcpResponse response) {
                responseTime = SystemClock.elapsedRealtime();
                if (response == null || response.data == null) {
                    fallbackWithCacheValue(callback, key, defaultValue);
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "tcp response is null!");
                    return;
                }
                String rawData = response.data.toString();
                if (CheckUtils.isNotEmpty(rawData)) {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "tcp get remote config response:" + rawData);
                    try {
                        JSONObject json = new JSONObject(rawData);
                        JSONObject dataObject = json.optJSONObject("data");
                        if (CheckUtils.isNull(dataObject)) {
                            fallbackWithCacheValue(callback, key, defaultValue);
                            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "data object is null");
                            return;
                        }
                        String cid = dataObject.optString("_combination_id");
                        if (CheckUtils.isEmpty(cid)) {
                            fallbackWithCacheValue(callback, key, defaultValue);
                            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "combinationid is empty");
                            return;
                        }

                        List<ExperimentParam> paramList = ReportUtil.parseParams(dataObject);

                        JSONArray rawParams = dataObject.optJSONArray("params");
                        if (CheckUtils.isNotNull(rawParams) && rawParams.length() > 0) {
                            PrefUtils.putString("reciever_result", dataObject.toString());
                        }
                        PrefUtils.putString("combination_id", cid);

                        if (paramList.size() > 0) {
                            saveConfigs(paramList);
                        }

                        // Read back from preferences so a response without params uses the last
                        // stored group ids; a stored result that fails to parse goes to the
                        // JSONException branch.
                        final String rawResponse = PrefUtils.getString("reciever_result", "");
                        if (CheckUtils.isNotEmpty(rawResponse)) {
                            List<ExperimentParam> experimentParams = ReportUtil.parseParams(new JSONObject(rawResponse));
                            if (experimentParams.size() > 0) {
                                saveExperimentGroups(experimentParams);
                            }
                        }
                        if (CheckUtils.isNotEmpty(key) && CheckUtils.isNotNull(callback)) {
                            // The fetch-all key returns the merged cached configs; any other key
                            // is resolved from this response's list.
                            if (key.equals("se_param_key_fetch_all")) {
                                fetchAllFromCache(defaultValue, callback);
                            } else {
                                resolveConfigValueWithValue(key, defaultValue, callback, paramList);
                            }
                        }
                    } catch (JSONException e) {
                        fallbackWithCacheValue(callback, key, defaultValue);
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", e.getMessage());
                    }
                } else {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetRemoteConfigService", "body result is empty");
                    fallbackWithCacheValue(callback, key, defaultValue);
                }
            }

            // Same failure counting as in sendTcpRequest; the refetch keeps defaultValue.
            private void retryRequest() {
                synchronized (RemoteConfigService.this) {
                    consecutiveFailures++;
                    if (consecutiveFailures > 2) {
                        SdkInstance.getInstance().tcpAvailable = false;
                    }
                    fetchRemoteConfigWithValue(key, defaultValue, callback);
                }
            }
        });
    }
}
