/*
 * Sends tracked events to the data receiver. reportEvent signs one event and posts it over HTTP;
 * the store is not touched, and the outcome is only logged. flush runs reportCachedEvents on the
 * thread pool. That method marks a batch of stored debug events as state 1, signs them into
 * properties._si, and sends them over TCP or HTTP. The callbacks then set the rows to state 2 and
 * delete them, or set them to state 3 on any failure. The singleton's fields failCount, tcpEnabled
 * and debugMode are shared by all batches and steer which transport and address the next batch
 * uses.
 */
package app.remote;

import app.store.Event;
import app.store.EventDbManager;
import app.tracking.AppUtil;
import app.tracking.ErrorLogger;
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

import app.util.CheckUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

public final class EventReporter extends ReportBase {
    /**
     * Counts TCP errors across all batches, and nothing in this class resets it. Once it passes 2,
     * tcpEnabled is switched off.
     */
    public int failCount = 0;
    /**
     * Once false, sendDebugEvents uses HTTP even when the settings ask for TCP.
     */
    public boolean tcpEnabled = true;
    /**
     * Chooses the debug hosts and URLs, skips trimming the store, and makes each successful send
     * start another batch.
     */
    public boolean debugMode = false;

    public final ExecutorService executor;

    public EventReporter() {
        // Every flush submits a task to this pool of up to 100 threads. reportCachedEvents is
        // synchronized, so those tasks still run one at a time.
        executor = Executors.newFixedThreadPool(100, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "SE_DEBUG_MODEL_REPORT");
            }
        });
    }

    /**
     * The instance is created when the JVM first initializes Holder, that is on the first
     * getInstance call.
     */
    public abstract static class Holder {
        public static final EventReporter INSTANCE = new EventReporter();

        public static EventReporter getInstance() {
            return INSTANCE;
        }
    }

    public static EventReporter getInstance() {
        return Holder.getInstance();
    }

    /**
     * Runs after a successful send. The rows are set to state 2 and then deleted. In debug mode,
     * any rows left in the table start another round, so batches follow one another until the
     * table is empty.
     */
    private void processSentEvents(List list) {
        if (CheckUtils.isNotNull(list)) {
            lockEvents(list);
            deleteEvents(list);
        }

        if (debugMode && EventDbManager.getInstance().countRows("se_debug_track_event") > 0) {
            reportCachedEvents();
        }
    }

    private void deleteEvents(List eventList) {
        if (CheckUtils.isNotNull(eventList) && eventList.size() > 0) {
            EventDbManager.getInstance().removeDebugEvents(eventList);
        }
    }

    /**
     * Used only by the TCP path. It wraps the array in an envelope with URI, Method, Data (the
     * array serialised as a string) and Header. An error while filling the envelope still returns
     * what was added so far. A failure of toString itself returns null.
     */
    private String buildRequestBody(JSONArray jsonArray) {
        try {
            JSONObject envelope = new JSONObject();
            try {
                String localUrl = EndpointUrls.getReportUrl();
                if (CheckUtils.isNotEmpty(localUrl)) {
                    envelope.put("URI", localUrl);
                }

                envelope.put("Method", "post");

                String data = null;
                if (CheckUtils.isNotNull(jsonArray) && jsonArray.length() > 0) {
                    data = jsonArray.toString();
                }

                if (CheckUtils.isNotEmpty(data)) {
                    envelope.put("Data", data);
                }

                JSONObject header = AppUtil.buildSdkInfoJson();
                if (CheckUtils.isNotNull(header)) {
                    envelope.put("Header", header);
                }
            } catch (Throwable throwable) {
                SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", throwable.getMessage());
            }
            return envelope.toString();
        } catch (Throwable e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", e.getMessage());
        }
        return null;
    }

    /**
     * Joins the non-empty fields as "key=value&" in a fixed key order and signs the result with
     * the SDK key. For example, account "a", appkey "k", _ts 5 and nothing else gives
     * "_account_id=a&_appkey=k&_ts=5&". Any exception, including a null object, returns "", and
     * then no _si is added.
     */
    private String buildSignText(JSONObject eventDataObj) {
        StringBuilder sb = null;

        try {
            sb = new StringBuilder();

            int eventType = eventDataObj.optInt("_event_type");
            String eventName = eventDataObj.optString("_event_name");

            String eventId = eventDataObj.optString("_event_id");
            String distinctId = eventDataObj.optString("_distinct_id");
            String sessionId = eventDataObj.optString("_session_id");
            String visitorId = eventDataObj.optString("_visitor_id");

            String accountId = eventDataObj.optString("_account_id");
            String appKey = null;

            long ts = eventDataObj.optLong("_ts");

            if (CheckUtils.isNotEmpty(accountId)) {
                sb.append("_account_id").append("=").append(accountId).append("&");
            }

            // request cost events are signed with a fixed app key per region
            if (eventType == -1 && eventName.equals("sdkRCRequestCost")) {
                // Region code 1 selects the first key, and every other code the second. Both
                // conditions must hold; any other event of type -1 uses its own _appkey.
                if (RegionUtils.getRegionCode() == 1) {
                    appKey = "YOUR_REGION_1_APP_KEY";
                } else {
                    appKey = "YOUR_OTHER_REGION_APP_KEY";
                }
            } else {
                appKey = eventDataObj.optString("_appkey");
            }

            if (CheckUtils.isNotEmpty(appKey)) {
                sb.append("_appkey").append("=").append(appKey).append("&");
            }
            if (CheckUtils.isNotEmpty(distinctId)) {
                sb.append("_distinct_id").append("=").append(distinctId).append("&");
            }
            if (CheckUtils.isNotEmpty(eventId)) {
                sb.append("_event_id").append("=").append(eventId).append("&");
            }
            if (CheckUtils.isNotEmpty(eventName)) {
                sb.append("_event_name").append("=").append(eventName).append("&");
            }
            if (CheckUtils.isNotEmpty(sessionId)) {
                sb.append("_session_id").append("=").append(sessionId).append("&");
            }

            // _ts is always part of the text, as 0 when the field is missing, and it is followed
            // by "&" even when no visitor id comes after it.
            sb.append("_ts").append("=").append(ts).append("&");
            if (CheckUtils.isNotEmpty(visitorId)) {
                sb.append("_visitor_id").append("=").append(visitorId);
            }
        } catch (Exception e) {
            ErrorLogger.report(20005, e.toString(), null, "TorleLiaSDK.Api", "setSignText()", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", e.toString());
            sb = null;
        }

        if (CheckUtils.isNull(sb)) {
            return "";
        }
        return Signer.sign(sb.toString(), Signer.getSignKey());
    }

    /**
     * Outside debug mode the store is first trimmed. The batch is marked state 1 before it is
     * sent, so the callbacks can later move exactly these rows to state 2 or state 3. It holds the
     * same lock that reportEvent and the TCP error path take.
     */
    private synchronized void reportCachedEvents() {
        try {
            if (!debugMode) {
                EventDbManager.getInstance().trimDebugEvents(100);
            }

            List eventList= null;
            ArrayList sendList = new ArrayList();

            eventList = EventDbManager.getInstance().getDebugEventsByState(100);
            if (eventList.size() > 0) {
                sendList.addAll(eventList);
            }
            if (sendList.size() > 0) {
                EventDbManager.getInstance().updateDebugEventStates(sendList, 1);
                sendDebugEvents(sendList);
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Any reply that carries a "status" key counts as success, whatever its value. Every other
     * outcome sets the batch to state 3. An empty URL or a null array returns without touching the
     * rows, so they stay in state 1.
     */
    private void postDebugEvents(String cachedReportUrl, int cachedTimeoutMillis, JSONArray eventArray, final List eventList) {
        if (CheckUtils.isEmpty(cachedReportUrl) || CheckUtils.isNull(eventArray)) {
            return;
        }

        // Sends the SDK info as headers, which the single-event path in reportEvent does not.
        HttpRequest httpRequest = HttpRequest.builder()
                .headers(AppUtil.getSdkInfo())
                .url(cachedReportUrl)
                .timeout(cachedTimeoutMillis)
                .body(eventArray.toString().replaceAll("\n", ""));

        HttpClient.getInstance().send(httpRequest, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse commonResponse) {
                if (CheckUtils.isNull(commonResponse)) {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "http response is null");
                    releaseEvents(eventList);
                    return;
                }

                String responseText = null;
                try {
                    ResponseBody body = commonResponse.getBody();
                    if (CheckUtils.isNull(body)) {
                        releaseEvents(eventList);
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "response body is null");
                        return;
                    }

                    responseText = body.getText();
                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "debug event report response : " + responseText);
                    if (CheckUtils.isEmpty(responseText)) {
                        releaseEvents(eventList);
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "body result is empty");
                        return;
                    }

                    JSONObject jsonData = new JSONObject(responseText);
                    if (!jsonData.has("status")) {
                        releaseEvents(eventList);
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "data object no status");
                        return;
                    }

                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "event report success!");
                    processSentEvents(eventList);
                } catch (Exception e) {
                    releaseEvents(eventList);
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }

            @Override
            public void onFailure(HttpRequest httpRequest, HttpResponse commonResponse) {
                releaseEvents(eventList);
                SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", HttpResponse.describe(commonResponse));
            }
        });
    }

    /**
     * Sends the envelope built by buildRequestBody to the host on port 80, with the same success
     * rule on "status" as the HTTP path.
     */
    private void postDebugEventsTcp(String host, int cachedTimeoutMillis, JSONArray eventArray, final List eventList) {
        if (CheckUtils.isEmpty(host) || CheckUtils.isNull(eventArray)) {
            return;
        }

        String content = buildRequestBody(eventArray);
        TcpClient.getInstance().send(host, 80, cachedTimeoutMillis, content, false, new TcpCallback() {
            @Override
            public void onSuccess(TcpResponse response) {
                if (response == null || response.data == null) {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "tcp response is null!");
                    releaseEvents(eventList);
                    return;
                }

                String responsedata = response.data.toString();
                if (CheckUtils.isNotEmpty(responsedata)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responsedata);
                        if (!jsonObject.has("status")) {
                            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "data object no status");
                            releaseEvents(eventList);
                            return;
                        }

                        SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "event report success!");
                        processSentEvents(eventList);
                    } catch (JSONException e) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", e.getMessage());
                        releaseEvents(eventList);
                    }
                } else {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "body result is empty");
                    releaseEvents(eventList);
                }
            }

            // Resends the same batch straight away through sendDebugEvents. Because failCount is
            // shared, the total error count decides the transport: errors 1 and 2 retry over TCP,
            // and error 3 switches TCP off so the retry goes over HTTP. The retry signs the events
            // again and recomputes send_event_duration.
            @Override
            public void onError(TcpError error) {
                SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "tcp debug report error:" + error.code + "," + error.message);
                synchronized (EventReporter.this) {
                    failCount++;
                    if (failCount > 2) {
                        tcpEnabled = false;
                    }
                    sendDebugEvents(eventList);
                }
            }
        });
    }

    /**
     * Signs the events and serialises them. It then picks TCP when tcpSwitch is 1 and TCP
     * has not been switched off, and HTTP otherwise. The full eventList, not the JSON array, is
     * passed on so the callbacks can update row states.
     */
    private void sendDebugEvents(List eventList) {
        List enrichedList = enrichEvents(eventList);
        if (CheckUtils.isNull(enrichedList)) {
            return;
        }

        // Events whose data does not parse are left out of the body but stay in eventList, so
        // their row state still changes with the rest of the batch.
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < enrichedList.size(); ++i) {
            try {
                if (CheckUtils.isNotNull(enrichedList.get(i))) {
                    JSONObject jsonObject = new JSONObject(((Event)enrichedList.get(i)).eventData);
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }

        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "report debugModel data:" + jsonArray);

        if (jsonArray.length() <= 0) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "request body length must be > 0");
            return;
        }

        // TCP needs both the setting and the runtime switch. The TCP timeout defaults to 30000 ms
        // and HTTP to 60000 ms; both settings are in seconds.
        if (SdkGlobal.getInstance().getSdkSettings().tcpSwitch == 1 && tcpEnabled) {
            String tcpReceiver;
            if (debugMode) {
                tcpReceiver = SdkGlobal.getInstance().getSdkSettings().debugTcpHost;
                if (!CheckUtils.isNotEmpty(tcpReceiver)) {
                    tcpReceiver = EndpointUrls.getTcpGatewayHost();
                }
            } else {
                tcpReceiver = SdkGlobal.getInstance().getSdkSettings().tcpHost;
                if (!CheckUtils.isNotEmpty(tcpReceiver)) {
                    tcpReceiver = EndpointUrls.getDebugTcpReceiver();
                }
            }
            int tcpTimeoutSeconds = SdkGlobal.getInstance().getSdkSettings().tcpTimeout;
            postDebugEventsTcp(tcpReceiver, tcpTimeoutSeconds > 0 ? tcpTimeoutSeconds * 1000 : 30000, jsonArray, eventList);
        } else {
            // A custom receiverDomain gets "/" plus the path. Without one, debug mode uses the
            // base URL from the device helper and other modes use getReportUrl.
            String cachedReportUrl;
            String customUrl = SdkGlobal.getInstance().getSdkSettings().receiverDomain;
            if (debugMode) {
                if (!CheckUtils.isNotEmpty(customUrl)) {
                    cachedReportUrl = SdkGlobal.getInstance().getDeviceHelper().getReceiverBaseUrl() + "datareceiver/receive/v1/api";
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(customUrl).append("/").append("datareceiver/receive/v1/api");
                    cachedReportUrl = sb.toString();
                }
            } else if (!CheckUtils.isNotEmpty(customUrl)) {
                cachedReportUrl = EndpointUrls.getReportUrl();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(customUrl).append("/").append("datareceiver/receive/v1/debugApi");
                cachedReportUrl = sb.toString();
            }

            int timeoutSeconds = SdkGlobal.getInstance().getSdkSettings().httpTimeout;
            postDebugEvents(cachedReportUrl, timeoutSeconds > 0 ? timeoutSeconds * 1000 : 60000, jsonArray, eventList);
        }
    }

    /**
     * Single-event form of the signing used by reportEvent. It changes eventData on the Event it
     * is given and returns that same object. A JSON error leaves eventData as it was.
     */
    private Event enrichEvent(Event event) {
        if (CheckUtils.isNull(event)) {
            return null;
        }

        try {
            JSONObject eventJsonObject = new JSONObject(event.eventData);

            String signText = buildSignText(eventJsonObject);
            long createTime = eventJsonObject.optLong("_ts");

            JSONObject propertiesObject = eventJsonObject.optJSONObject("properties");

            // The signature goes only into an existing properties object; no properties object is
            // created when it is missing.
            if (CheckUtils.isNotEmpty(signText) && CheckUtils.isNotNull(propertiesObject)) {
                propertiesObject.put("_si", signText);
            }

            // event.trackEventName must not be null, or equals throws. enrichEvents reads the name
            // from the JSON instead.
            if (event.trackEventName.equals("_appInstall")) {
                JSONObject customPropertyObject = eventJsonObject.optJSONObject("custom_properties");

                if (CheckUtils.isNotNull(customPropertyObject)) {
                    // Milliseconds since _ts, read as epoch milliseconds. For example, _ts 1000
                    // with a clock of 4000 gives 3000. A missing _ts gives the full current time.
                    customPropertyObject.put("send_event_duration", System.currentTimeMillis() - createTime);
                } else {
                    customPropertyObject = new JSONObject();
                    customPropertyObject.put("send_event_duration", System.currentTimeMillis() - createTime);
                    eventJsonObject.put("custom_properties", customPropertyObject);
                }
            }

            event.eventData = eventJsonObject.toString();

        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }

        return event;
    }

    /**
     * Batch form, which reads the event name from the JSON. An event that fails to parse is kept
     * unchanged, so the result has as many entries as the input and is never null.
     */
    private List enrichEvents(List eventList) {
        ArrayList eventArrayList = new ArrayList();
        for (Iterator eventIterator = eventList.iterator(); eventIterator.hasNext(); ) {
            Event event = (Event)eventIterator.next();

            try {
                JSONObject eventJsonObject = new JSONObject(event.eventData);

                String signText = buildSignText(eventJsonObject);
                String eventName = eventJsonObject.optString("_event_name");
                long createTime = eventJsonObject.optLong("_ts");

                JSONObject propertiesObject = eventJsonObject.optJSONObject("properties");

                if (CheckUtils.isNotEmpty(signText) && CheckUtils.isNotNull(propertiesObject)) {
                    propertiesObject.put("_si", signText);
                }

                if (CheckUtils.isNotEmpty(eventName) && eventName.equals("_appInstall")) {
                    JSONObject customPropertyObject = eventJsonObject.optJSONObject("custom_properties");

                    if (CheckUtils.isNotNull(customPropertyObject)) {
                        customPropertyObject.put("send_event_duration", System.currentTimeMillis() - createTime);
                    } else {
                        customPropertyObject = new JSONObject();
                        customPropertyObject.put("send_event_duration", System.currentTimeMillis() - createTime);
                        eventJsonObject.put("custom_properties", customPropertyObject);
                    }
                }

                event.eventData = eventJsonObject.toString();
                eventArrayList.add(event);
            } catch (JSONException e) {
                eventArrayList.add(event);
            }
        }

        return eventArrayList;
    }

    /**
     * Sets the batch to state 3. An exception is logged rather than thrown out of the network
     * callbacks.
     */
    private void releaseEvents(List eventList) {
        try {
            EventDbManager.getInstance().updateDebugEventStatesSilently(eventList, 3);
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * An empty or null list is skipped, matching deleteEvents, which runs right after it.
     */
    private void lockEvents(List eventList) {
        if (CheckUtils.isNotNull(eventList) && eventList.size() > 0) {
            EventDbManager.getInstance().updateDebugEventStatesSilently(eventList, 2);
        }
    }

    /**
     * Returns at once; the batch is read and sent later on a pool thread.
     */
    public void flush() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                reportCachedEvents();
            }
        });
    }

    /**
     * One-off report that uses no store rows and makes no retry. It always posts over HTTP to
     * getReportUrl and ignores receiverDomain and the TCP settings.
     */
    public void reportEvent(Event event) {
        if (CheckUtils.isNull(event)) {
            return;
        }

        JSONArray jsonArray;
        // Enrichment rewrites event.eventData, so building the body happens under the lock together
        // with it.
        synchronized (this) {
            event = enrichEvent(event);
            if (CheckUtils.isNull(event)) {
                return;
            }

            jsonArray = new JSONArray();
            try {
                JSONObject jsonObject = new JSONObject(event.eventData);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }

        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "report data:" + jsonArray);
        // The array is empty only when the enriched eventData failed to parse.
        if (jsonArray.length() <= 0) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "request body length must be > 0");
            return;
        }

        String url = EndpointUrls.getReportUrl();
        int timeoutSeconds = SdkGlobal.getInstance().getSdkSettings().httpTimeout;
        HttpRequest httpRequest = HttpRequest.builder()
                .url(url)
                .timeout(timeoutSeconds > 0 ? timeoutSeconds * 1000 : 60000)
                .body(jsonArray.toString().replaceAll("\n", ""));

        HttpClient.getInstance().send(httpRequest, new HttpCallback() {
            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse commonResponse) {
                if (CheckUtils.isNull(commonResponse)) {
                    SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "http response is null");
                    return;
                }
                try {
                    ResponseBody body = commonResponse.getBody();
                    if (CheckUtils.isNull(body)) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "response body is null");
                        return;
                    }

                    String responseText = body.getText();
                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "event report response : " + responseText);
                    if (CheckUtils.isEmpty(responseText)) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "body result is empty");
                        return;
                    }

                    JSONObject jsonData = new JSONObject(responseText);
                    if (!jsonData.has("status")) {
                        SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", "data object no status");
                        return;
                    }

                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "event report success!");

                } catch (Exception e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }

            @Override
            public void onFailure(HttpRequest httpRequest, HttpResponse commonResponse) {
                SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.Api", HttpResponse.describe(commonResponse));
            }
        });
    }

    /**
     * Takes effect from the next batch, since sendDebugEvents and reportCachedEvents read the
     * field each time they run.
     */
    public void setDebugMode(boolean debugModel) {
        this.debugMode = debugModel;
    }
}
