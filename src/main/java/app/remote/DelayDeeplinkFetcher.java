/*
 * Sends a signed attribution request for a delayed deeplink and blocks the calling thread until
 * the HTTP callback reports back. fetchDeeplink builds the request, creates a one-count latch and
 * reads the delayed-deeplink callback into fields that the anonymous HttpCallback reads later.
 * Every outcome ends by counting the latch down, which releases the await at the end of
 * fetchDeeplink. The result reaches the callback either as the response's data object through
 * handleResponse or as a numeric error code. Each path also records a latency figure: -2 on
 * transport failure, -1 for an unusable response, and the elapsed milliseconds once a JSON body is
 * parsed.
 */
package app.remote;

import android.os.SystemClock;
import android.util.Pair;

import app.http.HttpCallback;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ResponseBody;

import app.util.CheckUtils;
import app.util.PrefsManager;
import app.tracking.AttributionRequestUtil;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.AttributionCallback;
import torlelia.sdk.SdkGlobal;

public class DelayDeeplinkFetcher extends ReportBase {
    /**
     * Read when the HTTP callback fires, not captured at send time; replaced together with latch
     * on each fetchDeeplink call.
     */
    public AttributionCallback callback;
    public CountDownLatch latch;

    public void fetchDeeplink() {
        // A null pair means no request could be built, so the method returns before creating the
        // latch and never blocks.
        Pair<JSONObject, String> pair = AttributionRequestUtil.buildAttributionRequest();
        if (CheckUtils.isNull(pair)) {
            return;
        }
        JSONObject json = pair.first;
        String sign = pair.second;
        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.GetSettingService", "body:" + json.toString());
        String url = EndpointUrls.getDeeplinkUrl();
        HttpRequest request = HttpRequest
                .builder()
                .sign(sign)
                .url(url)
                .timeout(1000)
                .body(json.toString().replaceAll("\n", ""));
        if (CheckUtils.isNull(request)) {
            return;
        }
        latch = new CountDownLatch(1);
        callback = SdkGlobal.getInstance().getDelayDeepLinkCallback();
        HttpClient.getInstance().send(request, new HttpCallback() {
            // Captured when the callback object is created, just before send, so the latency
            // recorded in handleResponse covers the round trip plus reading and parsing the body.
            final long start = SystemClock.elapsedRealtime();

            @Override
            public void onFailure(HttpRequest request, HttpResponse response) {
                // The latch is released before the error callback runs, so fetchDeeplink may
                // already have returned when onError(1102) is delivered.
                latch.countDown();
                if (CheckUtils.isNotNull(callback)) {
                    callback.onError(1102);
                }
                SdkGlobal.getInstance().getStatsRecorder().recordLatency(-2);
            }

            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                if (CheckUtils.isNull(response)) {
                    finish(latch, callback, 1106);
                    return;
                }
                try {
                    ResponseBody body = response.getBody();
                    if (CheckUtils.isNull(body)) {
                        finish(latch, callback, 1106);
                        return;
                    }
                    String data = body.getText();
                    if (CheckUtils.isEmpty(data)) {
                        finish(latch, callback, 1106);
                        return;
                    }
                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.GetSettingService", "get delayDeeplink response------:" + data);
                    try {
                        JSONObject dataBody = new JSONObject(data);
                        // handleResponse does not touch the latch; the finally block releases it
                        // after the callback has run, so on this path fetchDeeplink returns only
                        // after the result has been delivered.
                        handleResponse(dataBody, callback, start);
                    } catch (JSONException e) {
                        finish(latch, callback, 1101);
                    }
                } catch (Exception e) {
                    finish(latch, callback, 1101);
                    SdkGlobal.getInstance().getLogger().error(e);
                } finally {
                    // Runs on every path out of the try, including the early returns; where finish
                    // has already counted down, this call has no effect because a CountDownLatch
                    // never goes below zero.
                    latch.countDown();
                }
            }
        });
        try {
            // Blocks until one of the callbacks counts down; an interrupt ends the wait early and
            // is only logged.
            latch.await();
        } catch (InterruptedException e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Shared error exit: reports the code if a callback is set, releases the waiting caller and
     * records -1 latency. Codes passed here are 1106 for a missing or empty body and 1101 for one
     * that fails to parse or throws.
     */
    private void finish(CountDownLatch latch, AttributionCallback callback, final int code) {
        if (CheckUtils.isNotNull(callback)) {
            callback.onError(code);
        }
        if (CheckUtils.isNotNull(latch)) {
            latch.countDown();
        }
        SdkGlobal.getInstance().getStatsRecorder().recordLatency(-1);
    }

    /**
     * Maps the server's status onto the callback. A missing status reads as 0 through optInt and
     * takes the first branch. For example, status 0 with sedp_status "true" and a data object
     * calls onSuccess(data); any other sedp_status gives 1106, and status 100 gives 1105.
     */
    private void handleResponse(JSONObject body, AttributionCallback callback, long start) {
        if (CheckUtils.isNull(body)) {
            return;
        }
        SdkGlobal.getInstance().getStatsRecorder().recordLatency(SystemClock.elapsedRealtime() - start);
        final String sedpStatus = body.optString("sedp_status");
        final int status = body.optInt("status");
        switch (status) {
            case 0:
                if (CheckUtils.isEmpty(sedpStatus) && CheckUtils.isNotNull(callback)) {
                    callback.onError(1106);
                    break;
                }
                if (sedpStatus.equals("true")) {
                    JSONObject data = body.optJSONObject("data");
                    // With status 0 and sedp_status "true" but no data object, neither onSuccess
                    // nor onError is called.
                    if (CheckUtils.isNotNull(data)) {
                        if (CheckUtils.isNotNull(callback)) {
                            callback.onSuccess(data);
                        }
                        // A non-empty turl_id is kept in two places, the device id info and
                        // preferences; it is saved after onSuccess has already run.
                        String turlId = data.optString("turl_id");
                        if (CheckUtils.isNotEmpty(turlId)) {
                            SdkGlobal.getInstance().getDeviceIdInfo().saveTurlId(turlId);
                            PrefsManager.getInstance().putString("turl_id", turlId);
                        }
                    }
                } else {
                    if (CheckUtils.isNotNull(callback)) {
                        callback.onError(1106);
                    }
                }
                break;
            case 100:
                if (CheckUtils.isNotNull(callback)) {
                    callback.onError(1105);
                }
                break;
            default:
                // every other status, 500 included
                if (CheckUtils.isNotNull(callback)) {
                    callback.onError(1104);
                }
                break;
        }
    }
}
