/*
 * Polls a remote attribution endpoint until it returns attribution data for the user, then caches
 * that data and passes it to the handler set in the SDK config. requestAttribution sends one
 * signed HTTP request. A usable reply with status 0 cancels the timer and ends polling. Any other
 * reply schedules another attempt through a PollTask on the timer. Transport failures are retried
 * at once or after a delay. The instance's counters hold separate budgets: pollAttempts for bad
 * replies, and failCount with networkRetries for transport failures. Running out of a budget
 * reports failure code 1002 or 1001. Nothing in the constructor starts polling, so the first
 * requestAttribution call must come from outside; the timer drives the later calls.
 */
package app.remote;

import android.os.SystemClock;
import android.util.Pair;

import app.tracking.AppUtil;
import app.tracking.AttributionRequestUtil;
import app.tracking.ErrorLogger;
import app.tracking.NetworkRequestUtil;
import app.tracking.PrefUtils;

import app.http.HttpCallback;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ResponseBody;

import app.util.CheckUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import torlelia.sdk.RequestCallback;
import torlelia.sdk.SdkGlobal;

public class AttributionPoller extends ReportBase {
    /**
     * Upper bound on reply-driven attempts, taken from the settings when positive.
     */
    public int maxPolls;
    /**
     * Counts rescheduled polls after bad replies. It only grows, so the budget covers the whole
     * life of this poller.
     */
    public int pollAttempts = 0;
    public int networkRetries = 0;
    /**
     * Counts transport failures since the last delayed retry. It is reset to 0 only when it passes
     * 3, and never on success.
     */
    public int failCount = 0;
    /**
     * One timer is shared by every attempt. Cancelling it ends polling, because java.util.Timer
     * accepts no new tasks after cancel.
     */
    public Timer timer;
    /**
     * Weak reference to this poller, handed to each PollTask it schedules.
     */
    public WeakReference selfRef;

    public AttributionPoller() {
        int configMaxPolls = SdkGlobal.getInstance().getSdkSettings().attributionPollLimit;
        // Zero or a negative limit falls back to the default. For example, a setting of 0 gives
        // maxPolls 15.
        if (configMaxPolls <= 0) {
            configMaxPolls = 15;
        }
        this.maxPolls = configMaxPolls;

        timer = new Timer();
        selfRef = new WeakReference(this);
    }

    /**
     * Called after every fourth straight transport failure. Retries 1 to 10 each schedule a fresh
     * request 2 s later. The 11th call cancels the timer and reports 1001, logging 10 as the
     * count. With no callback, the timer is cancelled without any notification.
     */
    private void scheduleNetworkRetry(RequestCallback callback) {
        ++networkRetries;
        if (networkRetries > 10) {
            timer.cancel();
            if (CheckUtils.isNotNull(callback)) {
                ErrorLogger.report(20009, "get attribution failed,errorCode:1001", null, "TorleLiaSDK.GetAttributionService", "startNetWorkPolling()", networkRetries - 1);
                callback.onFailure(1001);
            }
        } else {
            if (CheckUtils.isNotNull(timer)) {
                timer.schedule(new PollTask(selfRef), 2000L);
            }
        }
    }

    /**
     * Shared by every bad-reply path. With maxPolls 15, increments 1 to 14 schedule another
     * request, and the 15th cancels the timer and reports 1002. That makes 15 requests in total,
     * counting the first.
     */
    private void scheduleNextPoll(RequestCallback callback) {
        ++pollAttempts;
        if (pollAttempts >= maxPolls) {
            timer.cancel();
            if (CheckUtils.isNotNull(callback)) {
                ErrorLogger.report(20009, "get attribution failed,errorCode:1002", null, "TorleLiaSDK.GetAttributionService", "startPolling()", maxPolls - 1);
                callback.onFailure(1002);
            }

        } else {
            // Attempts 1 to 6 wait 2 s and attempts 7 and later wait 10 s. For example,
            // pollAttempts 7 gives 10000 ms.
            long pollInterval = pollAttempts < 7 ? 2000L : 10000L;
            try {
                if (CheckUtils.isNotNull(timer)) {
                    timer.schedule(new PollTask(selfRef), pollInterval);
                }
            } catch (Exception e) {
                ErrorLogger.report(20005, e.toString(), null, "TorleLiaSDK.GetAttributionService", "getAttribution()", 0);
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }
    }

    public void requestAttribution() {
        // The handler is read again on every attempt, so a handler changed in the config is used
        // from the next request on.
        RequestCallback callback = SdkGlobal.getInstance().getConfig().getHandler();
        Pair pair = AttributionRequestUtil.buildAttributionRequest();
        JSONObject requestBody = (JSONObject) pair.first;
        String sign = (String) pair.second;
        // A missing body stops polling for good without calling the handler.
        if (CheckUtils.isNull(requestBody)) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "request body is null");
            timer.cancel();
            return;
        }

        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "body:" + requestBody.toString());
        // Captured before sending, and used by the success path to measure how long the request
        // took.
        final long curTime = SystemClock.elapsedRealtime();
        String customDomain = SdkGlobal.getInstance().getSdkSettings().receiverDomain;
        String url;
        // A custom receiver domain gets a slash and the path. Otherwise the default URL builder
        // supplies the whole address.
        if (CheckUtils.isNotEmpty(customDomain)) {
            url = customDomain + "/receiver/api/sdk/attr/v3";
        } else {
            url = EndpointUrls.getAttributionUrl();
        }
        // The setting is in seconds. For example, 20 gives 20000 ms, and 0 or less falls back to
        // 60000 ms.
        int timeoutSeconds = SdkGlobal.getInstance().getSdkSettings().attributionTimeout;
        HttpRequest request = HttpRequest.builder()
                .url(url)
                .sign(sign)
                .startTime(curTime)
                .timeout(timeoutSeconds > 0 ? timeoutSeconds * 1000 : 60000)
                .body(requestBody.toString().replaceAll("\n", ""));

        HttpClient.getInstance().send(request, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse commonResponse) {
                // A missing reply is treated as a bad reply, so it uses up pollAttempts rather
                // than failCount.
                if (CheckUtils.isNull(commonResponse)) {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "http response is null");
                    scheduleNextPoll(callback);
                    return;
                }

                String responseText = null;
                try {
                    ResponseBody body = commonResponse.getBody();
                    if (CheckUtils.isNull(body)) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "response body is null");
                        scheduleNextPoll(callback);
                        return;
                    }

                    responseText = body.getText();
                    if (CheckUtils.isEmpty(responseText)) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "body result is empty");
                        scheduleNextPoll(callback);
                        return;
                    }

                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.GetAttributionService", "get attribution result------:" + responseText);
                    JSONObject responseObject = new JSONObject(responseText);
                    if (!responseObject.has("status")) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "data object no status");
                        scheduleNextPoll(callback);
                        return;
                    }

                    // The check runs on the decimal text of the number. Status 1 or 1001 gives "1"
                    // or "1001", which is retried. Status 0 gives "0", which is success. Any other
                    // value, for example 3, passes these checks and is retried below.
                    String status = String.valueOf(responseObject.optInt("status"));
                    // a status starting with 1 or 2 is an error
                    if (status.startsWith("1") || status.startsWith("2")) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "sever data invalid!");
                        scheduleNextPoll(callback);
                        return;
                    }
                    if (!responseObject.has("data")) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "data object no data");
                        scheduleNextPoll(callback);
                        return;
                    }
                    JSONObject dataObj = responseObject.optJSONObject("data");
                    // An empty data object is treated like a missing one.
                    if (CheckUtils.isNull(dataObj) || dataObj.length() <= 0) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.GetAttributionService", "data object is null");
                        scheduleNextPoll(callback);
                        return;
                    }

                    //status is 0 success
                    if (status.equals("0")) {
                        // If no user data can be extracted, the reply counts as a bad reply and
                        // another poll is scheduled.
                        JSONObject data = AppUtil.extractUserData(dataObj);
                        if (CheckUtils.isNotNull(data)) {
                            long endTime = SystemClock.elapsedRealtime();
                            long duration = endTime - curTime;
                            // Records the elapsed time from curTime to now as the request cost, in
                            // milliseconds.
                            ErrorLogger.recordRequestCost(NetworkRequestUtil.buildRequestCostJson("https", url, requestStartTime(httpRequest), duration));
                            // The attribution result is cached before the callback runs, so it
                            // exists even if the callback throws; polling ends either way.
                            PrefUtils.putString("attribution_cache", data.toString());
                            timer.cancel();
                            if (CheckUtils.isNotNull(callback)) {
                                try {
                                    callback.onSuccess(data);
                                } catch (Exception e) {
                                    SdkGlobal.getInstance().getLogger().error(e);
                                }
                            }
                            return;
                        }
                        scheduleNextPoll(callback);
                        return;
                    }
                    scheduleNextPoll(callback);
                } catch (Exception e) {
                    scheduleNextPoll(callback);
                }
            }

            @Override
            public void onFailure(HttpRequest httpRequest, HttpResponse commonResponse) {
                // Without a reply object the code is 0, which is not the timeout code, so the cost
                // is recorded as -1.
                int errorCode = CheckUtils.isNotNull(commonResponse) ? commonResponse.getStatusCode() : 0;
                // A timeout records -2 as the cost, and any other failure records -1, in place of a
                // duration.
                ErrorLogger.recordRequestCost(NetworkRequestUtil.buildRequestCostJson("https", url, requestStartTime(httpRequest), errorCode == HttpResponse.ERROR_TIMEOUT ? -2L : -1L));

                // Failures 1 to 3 resend at once. The 4th resets the count and hands over to the
                // delayed retry, so each retry round allows up to four requests.
                ++failCount;
                if (failCount > 3) {
                    failCount = 0;
                    scheduleNetworkRetry(callback);
                    return;
                }
                requestAttribution();
            }

            // Returns 0 as the start time when the callback receives no request.
            private long requestStartTime(HttpRequest httpRequest) {
                if (CheckUtils.isNotNull(httpRequest)) {
                    return httpRequest.getStartTime();
                }
                return 0;
            }
        });
    }

    /**
     * Timer task that runs one more attribution request for the poller it was made for.
     */
    public static class PollTask extends TimerTask {
        public WeakReference ownerRef;
        public AttributionPoller owner;

        /**
         * The owner is read from the weak reference once, here, into a strong field. The pending
         * task therefore keeps the poller reachable until it runs.
         */
        public PollTask(WeakReference ref) {
            ownerRef = ref;
            if (CheckUtils.isNotNull(ref)) {
                try {
                    owner = (AttributionPoller) ownerRef.get();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void run() {
            // Does nothing if the reference was already cleared when the task was created.
            if (CheckUtils.isNotNull(owner)) {
                owner.requestAttribution();
            }
        }
    }
}
