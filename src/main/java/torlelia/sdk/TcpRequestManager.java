/*
 * Fetches SDK settings and attribution results over a TCP client, with retry and polling rules.
 * Each request is a JSON envelope of URI, Method, Data and an optional Header, sent to port 80 of
 * a host taken from SdkSettings or a default. Settings responses are stored and the settings cache
 * is rebuilt. Attribution responses are cached under attribution_cache and passed to the
 * configured handler. Transport errors are retried twice before control passes to
 * ReportDispatcher, while unusable attribution answers schedule a delayed re-poll up to a limit.
 */
package torlelia.sdk;

import android.os.SystemClock;
import android.util.Pair;

import app.remote.EndpointUrls;
import app.remote.RuleUrls;
import app.tracking.AppUtil;
import app.tracking.AttributionRequestUtil;
import app.tracking.ErrorLogger;
import app.tracking.NetworkRequestUtil;
import app.tracking.PrefUtils;
import app.tracking.SettingsCache;

import app.model.SdkSettings;

import app.tcp.TcpCallback;
import app.tcp.TcpClient;
import app.tcp.TcpError;
import app.tcp.TcpResponse;

import app.util.CheckUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpRequestManager {
    /**
     * The poll limit comes from attributionPollLimit, or 15 when that is 0 or less; pollCount is
     * checked against it and only ever increases.
     */
    private int maxPollCount;
    private int pollCount = 0;
    private final WeakReference<TcpRequestManager> selfRef;
    /**
     * Cleared, together with attributionEnabled, when the matching retry count passes 2 and the
     * work is handed to ReportDispatcher.
     */
    boolean settingsEnabled = true;

    private int settingRetries = 0;

    private int attributionRetries = 0;

    boolean attributionEnabled = true;
    private final Timer pollTimer;

    private static class InstanceHolder {
        private static final TcpRequestManager instance = new TcpRequestManager();

        private InstanceHolder() {
        }
    }

    /**
     * One-shot timer task that sends one more attribution request.
     */
    private static class PollTask extends TimerTask {
        private final WeakReference<TcpRequestManager> ref;
        private TcpRequestManager manager;

        public PollTask(WeakReference<TcpRequestManager> ref) {
            this.ref = ref;
            // the manager is resolved once, when the task is created
            if (CheckUtils.isNotNull(ref)) {
                try {
                    this.manager = ref.get();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void run() {
            if (CheckUtils.isNotNull(this.manager)) {
                this.manager.requestAttribution();
            }
        }
    }

    public static TcpRequestManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reads SdkSettings when getInstance is first called, so settings must be present by then; the
     * single timer made here serves every poll.
     */
    private TcpRequestManager() {
        int configured = SdkGlobal.getInstance().getSdkSettings().attributionPollLimit;
        this.maxPollCount = configured <= 0 ? 15 : configured;
        this.pollTimer = new Timer();
        this.selfRef = new WeakReference(this);
    }

    /**
     * The timeout is tcpTimeout × 1000, so 5 gives 5000 ms, or 30000 ms when tcpTimeout is 0 or
     * less. Each retry from SettingsCallback comes back here and builds the request again.
     */
    public void requestSettings() {
        SdkSettings sdkSettings = SdkGlobal.getInstance().getSdkSettings();
        String settingHost = sdkSettings.tcpSettingHost;
        if (!CheckUtils.isNotEmpty(settingHost)) {
            settingHost = RuleUrls.getTcpRuleHost();
        }
        String httpData = buildSettingRequest();
        int timeoutMs = 30000;
        if (sdkSettings.tcpTimeout > 0) {
            timeoutMs = sdkSettings.tcpTimeout * 1000;
        }
        TcpClient.getInstance().send(settingHost, 80, timeoutMs, httpData, false, new SettingsCallback());
    }

    /**
     * If a put fails, the inner catch keeps the fields already added and still returns that
     * partial envelope; only a failure outside it returns null.
     */
    private String buildSettingRequest() {
        try {
            JSONObject envelope = new JSONObject();
            try {
                String url = EndpointUrls.getRuleUrl();
                if (CheckUtils.isNotEmpty(url)) {
                    envelope.put("URI", url);
                }
                envelope.put("Method", "post");
                String dataJson = buildBaseParams().toString();
                if (CheckUtils.isNotEmpty(dataJson)) {
                    envelope.put("Data", dataJson);
                }
            } catch (Throwable th) {
                SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", th.getMessage());
            }
            return envelope.toString();
        } catch (Throwable th) {
            SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", th.getMessage());
            return null;
        }
    }

    /**
     * Uses the same envelope shape as the settings request. Data is added only for a non-empty
     * object, and the signature from AttributionRequestUtil goes under Header.Sig.
     */
    private String buildAttributionRequest() {
        try {
            JSONObject envelope = new JSONObject();
            try {
                String url = EndpointUrls.getAttributionUrl();
                if (CheckUtils.isNotEmpty(url)) {
                    envelope.put("URI", url);
                }
                envelope.put("Method", "post");
                Pair<JSONObject, String> request = AttributionRequestUtil.buildAttributionRequest();
                JSONObject data = request.first;
                String dataJson = null;
                if (CheckUtils.isNotNull(data) && data.length() > 0) {
                    dataJson = data.toString();
                }
                if (CheckUtils.isNotEmpty(dataJson)) {
                    envelope.put("Data", dataJson);
                }
                String signature = request.second;
                if (CheckUtils.isNotEmpty(signature)) {
                    JSONObject header = new JSONObject();
                    header.put("Sig", signature);
                    envelope.put("Header", header);
                }
            } catch (Throwable th) {
                SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", th.getMessage());
            }
            return envelope.toString();
        } catch (Throwable th) {
            SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", th.getMessage());
            return null;
        }
    }

    class SettingsCallback implements TcpCallback {
        @Override
        public void onError(TcpError error) {
            SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", "tcp setting error:" + error.code + "," + error.message);
            retryOrStop();
        }

        /**
         * A non-empty body is stored as setting_data, the cache is rebuilt from it, and the next
         * request time is set to now plus settingCacheSeconds × 1000L; 3600 seconds puts it
         * 3,600,000 ms ahead. A null or empty body counts as a failure.
         */
        @Override
        public void onSuccess(TcpResponse tcpResponse) {
            String jsonStr;
            if (tcpResponse == null || tcpResponse.data == null || (jsonStr = tcpResponse.data.toString()) == null) {
                retryOrStop();
                return;
            }
            SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", "tcp setting response:" + jsonStr);
            if (CheckUtils.isNotEmpty(jsonStr)) {
                PrefUtils.putString("setting_data", jsonStr);
                SettingsCache.refresh();
                PrefUtils.putLong("setting_request_time", System.currentTimeMillis() + (SdkGlobal.getInstance().getSdkSettings().settingCacheSeconds * 1000L));
                return;
            }
            retryOrStop();
        }

        // after more than two failures the fallback requester takes over
        private void retryOrStop() {
            // The first and second failures resend through requestSettings; the third sets
            // settingsEnabled to false and calls sendSettings instead.
            synchronized (this) {
                TcpRequestManager.this.settingRetries++;
                if (TcpRequestManager.this.settingRetries > 2) {
                    TcpRequestManager.this.settingsEnabled = false;
                    ReportDispatcher.getInstance().sendSettings();
                } else {
                    TcpRequestManager.this.requestSettings();
                }
            }
        }
    }

    /**
     * Sends one attribution request and decides from the answer whether to finish, re-poll or
     * retry. netRtt from getHostDelay and the elapsedRealtime start time are captured for the cost
     * records; on success, the record holds the milliseconds elapsed since that start.
     */
    public void requestAttribution() {
        SdkSettings sdkSettings = SdkGlobal.getInstance().getSdkSettings();
        String tcpHost = sdkSettings.tcpAttributionHost;
        if (!CheckUtils.isNotEmpty(tcpHost)) {
            tcpHost = EndpointUrls.getTcpReceiverHost();
        }
        String bodyJson = buildAttributionRequest();
        int timeoutMillis = sdkSettings.tcpTimeout > 0 ? sdkSettings.tcpTimeout * 1000 : 30000;
        long requestStartTime = SystemClock.elapsedRealtime();
        long netRtt = AppUtil.getHostDelay(tcpHost, requestStartTime);
        String finalHost = tcpHost;
        TcpClient.getInstance().send(tcpHost, 80, timeoutMillis, bodyJson, false, new TcpCallback() {
            private int errorCode;

            @Override
            public void onError(TcpError error) {
                // A null error is ignored entirely: no cost record and no retry.
                if (CheckUtils.isNotNull(error)) {
                    this.errorCode = error.code;
                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", "tcp attr error:" + error.code + "," + error.message);
                    // The cost field carries -2 for a timeout and -1 for any other error instead
                    // of a duration.
                    ErrorLogger.recordRequestCost(NetworkRequestUtil.buildRequestCostJson("tcp", finalHost, netRtt, this.errorCode == TcpError.TIMEOUT ? -2 : -1));
                    retryOrStop();
                }
            }

            @Override
            public void onSuccess(TcpResponse tcpResponse) {
                RequestCallback callback = SdkGlobal.getInstance().getConfig().getHandler();
                if (tcpResponse != null && tcpResponse.data != null) {
                    String jsonStr = tcpResponse.data.toString();
                    if (CheckUtils.isNotEmpty(jsonStr)) {
                        SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", "tcp attr response:" + jsonStr);
                        try {
                            JSONObject respJson = new JSONObject(jsonStr);
                            if (respJson.has("data")) {
                                JSONObject userData = respJson.optJSONObject("data");
                                // optInt reads a missing status as 0. A status whose first digit
                                // is 1 or 2, such as 100 or 2001, re-polls. Only status 0 with a
                                // data object that extracts to non-null is delivered; any other
                                // answer, an unparsable body or an empty body re-polls as well.
                                int status = respJson.optInt("status");
                                String statusStr = String.valueOf(status);
                                if (statusStr.startsWith("1") || statusStr.startsWith("2")) {
                                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.GetAttributionService", "sever data invalid!");
                                    schedulePoll(callback);
                                    return;
                                }
                                if (status == 0 && CheckUtils.isNotNull(userData)) {
                                    JSONObject extractedData = AppUtil.extractUserData(userData);
                                    if (CheckUtils.isNotNull(extractedData)) {
                                        long endTime = SystemClock.elapsedRealtime();
                                        ErrorLogger.recordRequestCost(NetworkRequestUtil.buildRequestCostJson("tcp", finalHost, netRtt, endTime - requestStartTime));
                                        // Stored so that loadAttribution replays this result on
                                        // later starts instead of sending a new request.
                                        PrefUtils.putString("attribution_cache", extractedData.toString());
                                        if (CheckUtils.isNotNull(callback)) {
                                            callback.onSuccess(extractedData);
                                            return;
                                        }
                                        return;
                                    }
                                }
                            }
                            schedulePoll(callback);
                        } catch (JSONException e) {
                            SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.TcpRequestManager", e.getMessage());
                            schedulePoll(callback);
                        }
                    } else {
                        schedulePoll(callback);
                    }
                } else {
                    schedulePoll(callback);
                }
            }

            // after more than two failures the fallback requester takes over
            private void retryOrStop() {
                // The first and second failures resend at once, with no delay; the third clears
                // attributionEnabled and calls sendEvents instead.
                synchronized (this) {
                    TcpRequestManager.this.attributionRetries++;
                    if (TcpRequestManager.this.attributionRetries > 2) {
                        TcpRequestManager.this.attributionEnabled = false;
                        ReportDispatcher.getInstance().sendEvents();
                        return;
                    }
                    TcpRequestManager.this.requestAttribution();
                }
            }
        });
    }

    /**
     * Counts this call and stops at the limit. With the default of 15, calls 1–14 schedule another
     * request, and call 15 reports 1002 with maxPollCount − 1 = 14. Calls 1–6 wait 2000 ms and
     * calls 7–14 wait 10000 ms, about 12 s + 80 s in total. Without a callback, reaching the limit
     * just stops polling.
     */
    private void schedulePoll(final RequestCallback callback) {
        this.pollCount++;
        if (this.pollCount >= this.maxPollCount) {
            if (CheckUtils.isNotNull(callback)) {
                // request fail with error code
                ErrorLogger.report(20009, "get attribution failed,errorCode:1002", null, "TorleLiaSDK.GetAttributionService", "startPolling()", this.maxPollCount - 1);
                callback.onFailure(1002);
                return;
            }
            return;
        }
        long pollInterval = 2000;
        if (this.pollCount < 7) {
            pollInterval = 2000;
        } else {
            pollInterval = 10000;
        }
        try {
            // Timer.schedule throws once the timer is cancelled; that error is reported with
            // 20005, and no further poll happens.
            if (CheckUtils.isNotNull(this.pollTimer)) {
                this.pollTimer.schedule(new PollTask(this.selfRef), pollInterval);
            }
        } catch (Exception e) {
            ErrorLogger.report(20005, e.toString(), null, "TorleLiaSDK.TcpRequestManager", "startPolling()", 0);
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Base fields for the settings request: always the app key, and the distinct id only when one
     * is set.
     */
    private JSONObject buildBaseParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_appkey", SdkGlobal.getInstance().getAppId());
            String distinctId = SdkGlobal.getInstance().getDeviceIdInfo().getDistinctId();
            if (CheckUtils.isNotEmpty(distinctId)) {
                jsonObject.put("_distinct_id", distinctId);
            }
        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
        return jsonObject;
    }
}
