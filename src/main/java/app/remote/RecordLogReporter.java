/*
 * Queues ad events for upload, optionally through a local event store, and delivers them in
 * batches as a JSON array over a TCP gateway or over HTTP. trackEvent builds a stored record from
 * each event; with dbMode 0 it sends that record alone, with dbMode 1 it persists it and sends it
 * together with other stored records it reads back. sendBatch signs every record, picks the
 * channel and hands off to sendTcp or sendHttp, whose callbacks either call handleReportSuccess or
 * resend. The singleton's tcpEnabled and failCount are shared by all TCP callbacks, so after the
 * third TCP failure every later batch goes over HTTP. Store states written here are 0 or 3 on
 * insert, 1 while a batch is out, 2 after success and 3 once HTTP retries run out.
 */
package app.remote;

import app.store.Event;
import app.store.EventDbManager;

import app.tracking.NetworkUtils;
import app.tracking.Signer;

import app.http.HttpCallback;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ResponseBody;

import app.tcp.TcpCallback;
import app.tcp.TcpClient;
import app.tcp.TcpError;
import app.tcp.TcpResponse;

import app.region.RegionUtils;

import app.event.AdEvent;

import app.util.CheckUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

public class RecordLogReporter extends ReportBase {
    /**
     * Starts true and is set to false only in the TCP fallback; nothing in this class sets it
     * back.
     */
    public boolean tcpEnabled = true;
    /**
     * Counts TCP failures across all batches; it is updated only while holding the reporter's
     * monitor.
     */
    public int failCount = 0;

    public RecordLogReporter() {
    }

    /**
     * The instance is created when the holder class is first initialised, which the JVM does once
     * and thread-safely, so every getInstance call returns the same reporter.
     */
    public static abstract class InstanceHolder {
        public static final RecordLogReporter instance = new RecordLogReporter();

        public static RecordLogReporter getInstance() {
            return InstanceHolder.instance;
        }
    }

    public static RecordLogReporter getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Reads connectivity from the SDK's context on each call; in this class it does not gate
     * sending, it only chooses the initial state in trackEvent.
     */
    public boolean isAllowed() {
        return NetworkUtils.isNetworkConnected(SdkGlobal.getInstance().getContext());
    }


    public final ExecutorService reportExecutor = Executors.newFixedThreadPool(100, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SE_RECORD_LOG_REPORT");
        }
    });


    /**
     * Ignores the event when the SDK is stopped. Each event is built with state 3 when there is no
     * network and 0 otherwise, and with importance level 101.
     */
    public void trackEvent(final AdEvent trackEvent) {
        if (CheckUtils.isNull(trackEvent)) {
            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "trackEvent is null");
            return;
        }
        if (SdkGlobal.getInstance().getConfig().isStopped()) {
            return;
        }
        try {
            List<Event> events = new ArrayList<>();
            Event event;
            String eventData = trackEvent.toJsonObject().toString();
            int state = !isAllowed() ? 3 : 0;
            event = new Event(
                    eventData, trackEvent.getEventId(), state, System.currentTimeMillis(),
                    trackEvent.getTrackTime(), trackEvent.getEventName(), 101
            );
            // In dbMode 0 nothing is stored, so this event is sent once with no leftover batching
            // and a failed send can only be retried in memory by retryBatch.
            if (SdkGlobal.getInstance().getSdkSettings().dbMode == 0) {
                events.add(event);
                sendBatch(events, 0);
                return;
            } else {
                EventDbManager.getInstance().insertRecordLog(event);
                // Trimming runs after the insert, so the limit of 100 is applied with the new
                // record already present.
                EventDbManager.getInstance().trimRecordLogs(100);
                events.add(event);
                // The current event's row is excluded by its id so the new event does not
                // appear twice in the batch.
                List<Event> leftover = EventDbManager.getInstance().getRecordLogsExcluding(99, event.eventId);
                if (leftover.size() > 0) {
                    events.addAll(leftover);
                }
                if (events.size() > 0) {
                    // Every record in the batch, new and leftover, is set to state 1 before the
                    // send starts; a later success sets 2 and exhausted HTTP retries set 3.
                    EventDbManager.getInstance().updateRecordLogStates(events, 1);
                    sendBatch(events, 0);
                }
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }


    /**
     * Only dbMode 1 has store work; in dbMode 0 success is just logged. Records are set to state 2
     * and then removed, and the store is queried with getRecordLogsByState(100). A non-empty
     * result goes out as a new batch with retry count 0, so each success keeps draining the store
     * until the query comes back empty.
     */
    private void handleReportSuccess(List<Event> events) {
        SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.RecordLogService", "event report success!");
        if (SdkGlobal.getInstance().getSdkSettings().dbMode == 1) {
            markSent(events);
            deleteReported(events);
            List<Event> eventList = EventDbManager.getInstance().getRecordLogsByState(100);
            if (eventList.size() <= 0) {
                SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.RecordLogService", "db data is clear");
            } else {
                sendBatch(eventList, 0);
            }
        }
    }

    private void deleteReported(List<Event> events) {
        if (CheckUtils.isNotNull(events) && events.size() > 0) {
            EventDbManager.getInstance().removeRecordLogs(events);
        }
    }


    /**
     * Every record is kept, including ones whose data is not valid JSON; those are passed through
     * without a signature. This rewrites record.eventData on the Event objects that were passed in.
     */
    private List<Event> attachSignature(List<Event> events) {
        List<Event> out = new ArrayList<>();
        for (Event record : events) {
            try {
                JSONObject payload = new JSONObject(record.eventData);
                String signature = buildSignedQuery(payload);
                JSONObject properties = payload.optJSONObject("properties");
                if (CheckUtils.isNotEmpty(signature) && CheckUtils.isNotNull(properties)) {
                    // The signature goes into the nested properties object under _si; a record
                    // without properties is reserialised but carries no signature.
                    properties.put("_si", signature);
                }
                // Writing back in place matters because sendBatch reparses eventData from these
                // same objects, and retries and fallbacks pass the same list again.
                record.eventData = payload.toString();
                out.add(record);
            } catch (JSONException ignored) {
                out.add(record);
            }
        }
        return out;
    }


    /**
     * retryCount is passed only to sendHttp; the TCP path restarts at 0 through its fallback.
     */
    private void sendBatch(List<Event> events, final int retryCount) {
        // Runs on every attempt; buildSignedQuery reads only top-level fields, so an _si left
        // inside properties by an earlier attempt does not enter the signed query.
        List<Event> prepared = attachSignature(events);
        JSONArray body = new JSONArray();
        for (int i = 0; i < prepared.size(); i++) {
            try {
                body.put(new JSONObject(prepared.get(i).eventData));
            } catch (JSONException e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }
        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", body.toString());
        // When no record parsed, nothing is sent and no state changes, so records already set to 1
        // keep that state.
        if (body.length() <= 0) {
            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "request body length must be > 0");
            return;
        }
        if (SdkGlobal.getInstance().getSdkSettings().tcpSwitch == 1 && tcpEnabled) {
            String tcpUrl = SdkGlobal.getInstance().getSdkSettings().tcpHost;
            if (!CheckUtils.isNotEmpty(tcpUrl)) {
                tcpUrl = EndpointUrls.getTcpGatewayHost();
            }
            int tcpTimeoutSeconds = SdkGlobal.getInstance().getSdkSettings().tcpTimeout;
            // Settings hold seconds: tcpTimeout 5 gives 5000 ms, while 0 or a negative value gives
            // 30000.
            int tcpTimeoutMillis = tcpTimeoutSeconds > 0 ? tcpTimeoutSeconds * 1000 : 30000;
            sendTcp(tcpUrl, tcpTimeoutMillis, body, events);
        } else {
            String reportUrl = SdkGlobal.getInstance().getSdkSettings().receiverDomain;
            String requestUrl;
            if (CheckUtils.isNotEmpty(reportUrl)) {
                requestUrl = reportUrl + "/datareceiver/receive/v1/api";
            } else {
                requestUrl = EndpointUrls.getDataReceiverUrl();
            }
            int reportTimeoutSeconds = SdkGlobal.getInstance().getSdkSettings().httpTimeout;
            // Same conversion for HTTP, with 60000 ms when httpTimeout is not positive.
            int timeoutMillis = reportTimeoutSeconds > 0 ? reportTimeoutSeconds * 1000 : 60000;
            sendHttp(requestUrl, timeoutMillis, body, events, retryCount);
        }
    }

    // Builds the key=value query of the event's identifying fields and signs it.
    public static String buildSignedQuery(JSONObject data) {
        StringBuilder builder = new StringBuilder();
        int region = RegionUtils.getRegionCode();
        String appKey = "APP_KEY_PLACEHOLDER";
        // Region code 1 selects the second app key; every other code keeps the first.
        if (region == 1) {
            appKey = "APP_KEY_PLACEHOLDER_REGION_1";
        }
        String eventName = data.optString("_event_name");
        String eventId = data.optString("_event_id");
        String distinctId = data.optString("_distinct_id");
        String sessionId = data.optString("_session_id");
        String visitorId = data.optString("_visitor_id");
        String accountId = data.optString("_account_id");
        long ts = data.optLong("_ts");
        // Keys are appended in alphabetical order, each followed by '&', and empty values are
        // skipped; _ts is always written, as 0 when missing. Example: distinct id "d1", event id
        // "e1", event name "click" and _ts 1700 with nothing else give
        // "_appkey=K&_distinct_id=d1&_event_id=e1&_event_name=click&_ts=1700&", K being the
        // region's key. The string ends without '&' only when a visitor id closes it.
        if (CheckUtils.isNotEmpty(accountId)) {
            builder.append("_account_id=").append(accountId).append("&");
        }
        if (CheckUtils.isNotEmpty(appKey)) {
            builder.append("_appkey=").append(appKey).append("&");
        }
        if (CheckUtils.isNotEmpty(distinctId)) {
            builder.append("_distinct_id=").append(distinctId).append("&");
        }
        if (CheckUtils.isNotEmpty(eventId)) {
            builder.append("_event_id=").append(eventId).append("&");
        }
        if (CheckUtils.isNotEmpty(eventName)) {
            builder.append("_event_name=").append(eventName).append("&");
        }
        if (CheckUtils.isNotEmpty(sessionId)) {
            builder.append("_session_id=").append(sessionId).append("&");
        }
        builder.append("_ts=").append(ts).append("&");
        if (CheckUtils.isNotEmpty(visitorId)) {
            builder.append("_visitor_id=").append(visitorId);
        }
        String basePayload = new String(builder);
        String key = Signer.getSignKey();
        return Signer.sign(basePayload, key);
    }

    /**
     * Wraps the batch in a JSON envelope with URI (the data receiver URL, omitted when empty),
     * Method "post" and Data holding the array as a string. If a put throws, the fields added so
     * far are still returned; null comes back only for a null array or a failure in the outer
     * block.
     */
    private String buildTcpPayload(JSONArray array) {
        if (CheckUtils.isNotNull(array)) {
            try {
                JSONObject data = new JSONObject();
                try {
                    String url = EndpointUrls.getDataReceiverUrl();
                    if (CheckUtils.isNotEmpty(url)) {
                        data.put("URI", url);
                    }
                    data.put("Method", "post");
                    String body = array.toString();
                    if (CheckUtils.isNotEmpty(body)) {
                        data.put("Data", body);
                    }
                } catch (Throwable e) {
                    SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", e.getMessage());
                }
                return data.toString();
            } catch (Throwable e) {
                SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", e.getMessage());
            }
        }
        return null;
    }

    private void sendTcp(String host, int timeout, JSONArray array, final List<Event> events) {
        String payload = buildTcpPayload(array);
        // Port 80 is fixed; the host comes from settings or from the default gateway host chosen
        // in sendBatch.
        TcpClient.getInstance().send(host, 80, timeout, payload, false, new TcpCallback() {
            // After more than two failures the TCP channel is switched off; the batch is sent again.
            private void fallback() {
                // Holding the reporter's monitor keeps concurrent callbacks from losing counter
                // increments. Example: on the third failure failCount becomes 3, tcpEnabled turns
                // false, and this resend, like every later batch, goes over HTTP; on the first or
                // second failure the batch goes over TCP again.
                synchronized (RecordLogReporter.this) {
                    failCount++;
                    if (failCount > 2) {
                        tcpEnabled = false;
                    }
                    sendBatch(events, 0);
                }
            }

            @Override
            public void onError(TcpError error) {
                SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "tcp record error:" + error.code + "," + error.message);
                fallback();
            }

            @Override
            public void onSuccess(TcpResponse response) {
                if (response != null && response.data != null) {
                    String data = response.data.toString();
                    if (CheckUtils.isNotEmpty(data)) {
                        try {
                            JSONObject json = new JSONObject(data);
                            // Only the presence of status counts; its value is not checked.
                            // Without it the method returns with no fallback and no store update,
                            // so in dbMode 1 the records stay in state 1.
                            if (!json.has("status")) {
                                SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "data object no status");
                                return;
                            }
                            handleReportSuccess(events);
                        } catch (JSONException e) {
                            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", e.getMessage());
                            fallback();
                        }
                    } else {
                        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "body result is empty");
                        fallback();
                    }
                } else {
                    SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "tcp response is null!");
                    fallback();
                }
            }
        });
    }

    private void sendHttp(String requestUrl, int timeout, JSONArray array, final List<Event> events, final int retryCount) {
        // With a missing URL, array or list, the batch is dropped without a retry or a state
        // change.
        if (CheckUtils.isEmpty(requestUrl) || CheckUtils.isNull(array) || CheckUtils.isNull(events)) {
            return;
        }
        HttpRequest request = HttpRequest
                .builder()
                .url(requestUrl)
                .timeout(timeout)
                .body(array.toString().replaceAll("\n", ""));
        HttpClient.getInstance().send(request, new HttpCallback() {
            @Override
            public void onFailure(HttpRequest request, HttpResponse response) {
                // Transport failures are retried only while the SDK is running; the other retry
                // paths below do not check this.
                if (!SdkGlobal.getInstance().getConfig().isStopped()) {
                    retryBatch(events, retryCount);
                }
                SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", HttpResponse.describe(response));
            }

            @Override
            public void onResponse(HttpRequest request, HttpResponse response) {
                if (CheckUtils.isNull(response)) {
                    retryBatch(events, retryCount);
                    SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "http response is null");
                    return;
                }
                try {
                    ResponseBody body = response.getBody();
                    if (CheckUtils.isNull(body)) {
                        retryBatch(events, retryCount);
                        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "response body is null");
                        return;
                    }
                    String result = body.getText();
                    if (CheckUtils.isEmpty(result)) {
                        retryBatch(events, retryCount);
                        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "body result is empty");
                        return;
                    }
                    JSONObject data = new JSONObject(result);
                    // As on TCP, any status value counts as success; only a missing one triggers a
                    // retry.
                    if (!data.has("status")) {
                        retryBatch(events, retryCount);
                        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.RecordLogService", "data object no status");
                        return;
                    }
                } catch (Exception e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                    retryBatch(events, retryCount);
                    return;
                }
                // Kept in its own try so that an error while updating the store after a delivered
                // batch is only logged, not treated as a failed send and retried.
                try {
                    handleReportSuccess(events);
                } catch (Exception e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }
        });
    }

    /**
     * retryCount counts earlier resends. With maxRetries 0 or negative the limit is 2: the first
     * send uses 0, failures at 0 and 1 resend with 1 and 2, and a failure at 2 gives 3, which
     * exceeds the limit and stops. In dbMode 1 the batch is then set to state 3; in dbMode 0 it is
     * dropped.
     */
    private void retryBatch(List<Event> events, int retryCount) {
        int newCount = retryCount + 1;
        int configured = SdkGlobal.getInstance().getSdkSettings().maxRetries;
        int limit = configured <= 0 ? 2 : configured;
        if (newCount > limit) {
            if (SdkGlobal.getInstance().getSdkSettings().dbMode == 1) {
                EventDbManager.getInstance().updateRecordLogStates(events, 3);
            }
        } else {
            sendBatch(events, newCount);
        }
    }

    /**
     * State 2 is written just before handleReportSuccess deletes the same records.
     */
    private void markSent(List<Event> events) {
        if (CheckUtils.isNotNull(events) && events.size() > 0) {
            EventDbManager.getInstance().updateRecordLogStates(events, 2);
        }
    }

}
