/*
 * Uploads stored analytics events to a remote receiver, either in batches from the database or one
 * event at a time, choosing TCP or HTTP for each batch. flush hands work to a thread pool, and
 * flushEvents reads stored events under the object lock, marks them state 1 and passes them to
 * sendBatch. sendBatch signs each event's JSON, adds install timing and serializes the array. The
 * transport callbacks then lead into shared handlers: success marks the rows state 2 and deletes
 * them, while empty, status-less, unparsable or failed responses mark them state 3 and record
 * install failure in preferences. failCount and tcpEnabled are shared between the TCP failure path
 * and sendBatch's choice of transport.
 */
package app.remote;

import app.store.Event;
import app.store.EventDbManager;

import app.http.HttpCallback;
import app.http.HttpClient;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.ResponseBody;

import app.tcp.TcpCallback;
import app.tcp.TcpClient;
import app.tcp.TcpError;
import app.tcp.TcpResponse;

import app.util.CheckUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.tracking.AppUtil;
import app.tracking.ErrorLogger;
import app.tracking.PrefUtils;
import app.tracking.Signer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.region.RegionUtils;

import torlelia.sdk.DataCollationManager;
import torlelia.sdk.SdkGlobal;

/**
 * 数据上报器
 * 支持 HTTP 和 TCP 两种上报协议，TCP 失败达到阈值后自动降级
 */
public final class EventReporter2 extends ReportBase {

    /**
     * Counts TCP send failures. The failure handler sets tcpEnabled to false once this count
     * goes past 2, and it is never reset here.
     */
    public int failCount = 0;  // TCP 失败次数

    /**
     * When false, sendBatch uses HTTP even if tcpSwitch is 1. It starts true and is set back
     * only by disable() or setTcpEnabled.
     */
    public boolean tcpEnabled = true;  // TCP 是否可用

    /**
     * Holds up to 100 threads named "SE_REPORT" for flush requests. Because flushEvents holds the
     * object lock, reading the database, marking rows and starting a send still happen one flush
     * at a time.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(100, runnable -> new Thread(runnable, "SE_REPORT"));

    private void sendBatch(List<Event> events) {
        // prepareEvents rewrites eventData on the same Event objects in place and returns all of
        // them, including ones whose JSON failed to parse. The callbacks below receive the
        // original list, so they see the signed data.
        List<Event> finalEvents = prepareEvents(events);

        JSONArray data = new JSONArray();
        // Null entries are skipped, and entries that fail to parse are logged and skipped, so data
        // may hold fewer items than events. Success or failure is still applied to the whole
        // events list.
        for (int i = 0; i < finalEvents.size(); i++) {
            try {
                if (CheckUtils.isNotNull(finalEvents.get(i))) {
                    JSONObject jsonObject = new JSONObject(finalEvents.get(i).eventData);
                    data.put(jsonObject);
                }
            } catch (JSONException e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }
        SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "report data:" + data);
        // On this early return no state update happens, so the batch keeps state 1, which
        // flushEvents set before calling.
        if (data.length() <= 0) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "request body length must be > 0");
            return;
        }
        // TCP is used only when the settings switch is 1 and tcpEnabled still holds; otherwise the
        // batch goes over HTTP. An empty tcpHost falls back to the gateway host.
        if (SdkGlobal.getInstance().getSdkSettings().tcpSwitch == 1 && tcpEnabled) {
            String host = SdkGlobal.getInstance().getSdkSettings().tcpHost;
            if(!CheckUtils.isNotEmpty(host)) {
                host = EndpointUrls.getTcpGatewayHost();
            }
            int timeout = SdkGlobal.getInstance().getSdkSettings().tcpTimeout;
            // Timeouts in the settings are in seconds. A tcpTimeout of 5 gives 5000 ms, and 0 or a
            // negative value gives 30000 ms.
            sendByTcp(host, timeout > 0 ? timeout * 1000 : 30000, data, events);
        } else {
            String url = SdkGlobal.getInstance().getSdkSettings().receiverDomain;
            if(CheckUtils.isNotEmpty(url)) {
                // When receiverDomain is set, the path is appended directly, so a domain ending in
                // a slash yields a double slash. Otherwise the fixed report URL is used.
                url = url + "/datareceiver/receive/v1/api";
            } else {
                url = EndpointUrls.getReportUrl();  // 上报接口 URL
            }
            int timeout = SdkGlobal.getInstance().getSdkSettings().httpTimeout;
            // httpTimeout follows the same seconds-to-ms rule with a 60000 ms default; for
            // example, 10 becomes 10000.
            sendByHttp(url, timeout > 0 ? timeout * 1000 : 60000, data, events);
        }
    }

    /**
     * Does the same per-event work as prepareEvents for a single event: it adds the _si signature
     * and the install duration, but reports no currency record. It returns null only for null
     * input. On a JSON error the event comes back with eventData untouched, because the write-back
     * is the last step.
     */
    private Event processEvent(Event event) {
        if (CheckUtils.isNull(event)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(event.eventData);
            String signText = signEvent(jsonObject);
            long originalTs = jsonObject.optLong("_ts");
            JSONObject properties = jsonObject.optJSONObject("properties");
            // The signature is added only when signEvent produced text and the event has a
            // properties object; an event without properties is sent unsigned.
            if (CheckUtils.isNotEmpty(signText) && CheckUtils.isNotNull(properties)) {
                properties.put("_si", signText);
            }

            // -------------send_event_duration---------------
            if(event.trackEventName.equals("_appInstall")) {
                JSONObject customProperties = jsonObject.optJSONObject("custom_properties");
                if(CheckUtils.isNotNull(customProperties)) {
                    // Duration is the current time in ms minus the stored _ts. For example, _ts
                    // 1000 sent at 6000 gives 5000. A missing _ts reads as 0, so the value then
                    // equals the current time.
                    customProperties.put("send_event_duration", (System.currentTimeMillis() - originalTs));
                } else {
                    customProperties = new JSONObject();
                    customProperties.put("send_event_duration", (System.currentTimeMillis() - originalTs));
                    jsonObject.put("custom_properties", customProperties);
                }
            }
            event.eventData = jsonObject.toString();

        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
        return event;
    }

    /**
     * Adds every input event to the result exactly once, whether or not its JSON was rewritten, so
     * the output keeps the input's order and size. A JSON error is reported with code 20001 and
     * that event passes through unchanged.
     */
    private List<Event> prepareEvents(List<Event> events) {
        List<Event> finalEvents = new ArrayList<>();
        for (Event event : events) {
            try {
                JSONObject jsonObject = new JSONObject(event.eventData);
                String signText = signEvent(jsonObject);
                String eventName = jsonObject.optString("_event_name");
                long originalTs = jsonObject.optLong("_ts");

                JSONObject properties = jsonObject.optJSONObject("properties");
                if (CheckUtils.isNotEmpty(signText) && CheckUtils.isNotNull(properties)) {
                    properties.put("_si", signText);
                    // For signed _appImp events, a side record holding _event_id, _currency_type
                    // and _ad_ecpm is reported under code 20025. The uploaded event itself is not
                    // changed by this.
                    if (CheckUtils.isNotEmpty(eventName) && eventName.equals("_appImp")) {
                        JSONObject currencyEvent = buildCurrencyEvent(jsonObject, properties);
                        if (CheckUtils.isNotNull(currencyEvent)) {
                            ErrorLogger.report(20025,
                                    currencyEvent.toString(),
                                    null,
                                    "TorleLiaSDK.Api",
                                    "setSignText()", 0);
                        }
                    }
                }
                // -------------send_event_duration---------------
                if(event.trackEventName.equals("_appInstall")) {
                    JSONObject customProperties = jsonObject.optJSONObject("custom_properties");
                    if(CheckUtils.isNotNull(customProperties)) {
                        customProperties.put("send_event_duration", (System.currentTimeMillis() - originalTs));
                    } else {
                        customProperties = new JSONObject();
                        customProperties.put("send_event_duration", (System.currentTimeMillis() - originalTs));
                        jsonObject.put("custom_properties", customProperties);
                    }
                }
                // Written back only after all edits succeed; a JSONException partway through
                // leaves the stored string as it was.
                event.eventData = jsonObject.toString();
                finalEvents.add(event);
            } catch (JSONException e) {
                ErrorLogger.report(20001,
                        e.toString(),
                        null,
                        "TorleLiaSDK.Api",
                        "setSignText()", 0);
                finalEvents.add(event);
            }
        }
        return finalEvents;
    }

    /**
     * Marks the whole batch with state 3; callers record any install failure first. Exceptions are
     * logged and not rethrown, so callbacks continue.
     */
    private void markFailed(List<Event> events, String msg) {
        try {
            ErrorLogger.report(20003, msg, null, "TorleLiaSDK.Api", "onFailed()", 0);
            EventDbManager.getInstance().updateTrackEventStates(events, 3);
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * State 2 is written just before handleSuccess deletes the same rows. Null or empty lists are
     * ignored.
     */
    private void markSent(List<Event> events) {
        if (CheckUtils.isNotNull(events) && !events.isEmpty()) {
            EventDbManager.getInstance().updateTrackEventStates(events, 2);
        }
    }

    private void deleteEvents(List<Event> events) {
        if (CheckUtils.isNotNull(events) && !events.isEmpty()) {
            EventDbManager.getInstance().removeTrackEvents(events);
        }
    }

    /**
     * 构建 TCP 请求体
     */
    private String buildTcpRequest(JSONArray jsonArray) {
        // Wraps the batch in a JSON envelope with URI, Method, Data and Header fields, where Data
        // holds the array as a string rather than a nested array. The URI is always the fixed
        // report URL, even when receiverDomain is set. Errors in the inner block are logged and
        // the fields already put are still returned. Null comes back only if serializing the
        // envelope throws.
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                String url = EndpointUrls.getReportUrl();
                if (CheckUtils.isNotEmpty(url)) {
                    jsonObject.put("URI", url);
                }

                String method = "post";
                jsonObject.put("Method", method);

                String data = null;
                if (CheckUtils.isNotNull(jsonArray) && jsonArray.length() > 0) {
                    data = jsonArray.toString();
                }
                if (CheckUtils.isNotEmpty(data)) {
                    jsonObject.put("Data", data);
                }

                JSONObject headers = AppUtil.buildSdkInfoJson();
                if (CheckUtils.isNotNull(headers)) {
                    jsonObject.put("Header", headers);
                }
            } catch (Throwable e) {
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", e.getMessage());
            }
            return jsonObject.toString();
        } catch (Throwable e) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", e.getMessage());
        }
        return null;
    }

    /**
     * 获取单例实例
     */
    public static EventReporter2 getInstance() {
        // Delegates to the Holder instance, so every caller shares one failCount, one tcpEnabled
        // flag and one thread pool.
        return Holder.getInstance();
    }

    /**
     * The only caller is prepareEvents, for signed _appImp events, so propertiesJson is non-null.
     * A missing _ad_ecpm reads as NaN, which org.json refuses to put. The exception is swallowed
     * and null is returned, so no record is reported.
     */
    private JSONObject buildCurrencyEvent(JSONObject jsonObject, JSONObject propertiesJson) {
        if (CheckUtils.isNotNull(jsonObject)){
            try {
                String eventId = jsonObject.optString("_event_id");
                String currencyType = propertiesJson.optString("_currency_type");
                double revenue = propertiesJson.optDouble("_ad_ecpm");
                JSONObject newJsonObject = new JSONObject();
                newJsonObject.put("_event_id", eventId);
                newJsonObject.put("_currency_type", currencyType);
                newJsonObject.put("_ad_ecpm", revenue);
                return newJsonObject;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Builds a key=value string with keys in alphabetical order joined by "&". Empty fields are
     * skipped except _ts, which is always present and is 0 when absent. For appkey "k", event id
     * "e", name "n", _ts 5 and nothing else, it gives
     * "_appkey=k&_event_id=e&_event_name=n&_ts=5&"; the trailing "&" stays unless _visitor_id is
     * set. The string is signed with Signer's key, and any exception while building yields "".
     */
    private String signEvent(JSONObject jsonObject) {
        StringBuilder stringBuilder = null;
        try {
            stringBuilder = new StringBuilder();
            int eventType = jsonObject.optInt("_event_type");
            String eventName = jsonObject.optString("_event_name");
            String eventId = jsonObject.optString("_event_id");
            String distinctId = jsonObject.optString("_distinct_id");
            String sessionId = jsonObject.optString("_session_id");
            String visitorId = jsonObject.optString("_visitor_id");
            String accountId = jsonObject.optString("_account_id");
            long timeStamp = jsonObject.optLong("_ts");
            if (CheckUtils.isNotEmpty(accountId)) {
                stringBuilder.append("_account_id").append("=").append(accountId).append("&");
            }
            String appKey;
            // For event type -1 named sdkRCRequestCost, the key comes from the region code instead
            // of the event; region 1 selects the first constant.
            if (eventType == -1 && eventName.equals("sdkRCRequestCost")) {
                if (RegionUtils.getRegionCode() == 1) {
                    appKey = "YOUR_RC_APP_KEY_CN";
                } else {
                    appKey = "YOUR_RC_APP_KEY";
                }
            } else {
                appKey = jsonObject.optString("_appkey");
            }
            if (CheckUtils.isNotEmpty(appKey)) {
                stringBuilder.append("_appkey").append("=").append(appKey).append("&");
            }
            if (CheckUtils.isNotEmpty(distinctId)) {
                stringBuilder.append("_distinct_id").append("=").append(distinctId).append("&");
            }
            if (CheckUtils.isNotEmpty(eventId)) {
                stringBuilder.append("_event_id").append("=").append(eventId).append("&");
            }
            if (CheckUtils.isNotEmpty(eventName)) {
                stringBuilder.append("_event_name").append("=").append(eventName).append("&");
            }
            if (CheckUtils.isNotEmpty(sessionId)) {
                stringBuilder.append("_session_id").append("=").append(sessionId).append("&");
            }
            stringBuilder
                    .append("_ts").append("=").append(timeStamp).append("&");
            if (CheckUtils.isNotEmpty(visitorId)) {
                stringBuilder.append("_visitor_id").append("=").append(visitorId);
            }
        } catch (Exception e) {
            ErrorLogger.report(20005,
                    e.toString(),
                    null,
                    "TorleLiaSDK.Api",
                    "setSignText()", 0);
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", e.toString());
            stringBuilder = null;
        }
        return CheckUtils.isNull(stringBuilder) ? "" :
                Signer.sign(new String(stringBuilder), Signer.getSignKey());
    }

    /**
     * 触发事件刷新
     *
     * @param installOnly 是否只刷新安装事件
     */
    public void flush(boolean installOnly) {
        // Returns at once and the flush runs on the pool. The returned Future is discarded, so
        // exceptions thrown inside the flush never reach the caller.
        executor.submit(() -> triggerFlush(installOnly));
    }

    /**
     * 禁用 TCP 上报
     */
    public void disable() {
        // Affects only later sendBatch calls. A TCP send already started still completes through
        // its own callback, and failCount is left unchanged.
        tcpEnabled = false;
    }

    private void triggerFlush(boolean installOnly) {
        flushEvents(installOnly);
    }

    // 供回调类访问的静态入口
    public static void invokeNoStatus(EventReporter2 reporter, List<Event> events) {
        reporter.handleNoStatus(events);
    }

    public static void invokeSuccess(EventReporter2 reporter, List<Event> events) {
        reporter.handleSuccess(events);
    }

    public static void invokeEmptyBody(EventReporter2 reporter, List<Event> events) {
        reporter.handleEmptyBody(events);
    }

    public static void invokeInstallFailed(EventReporter2 reporter, List<Event> events, int errorCode, String errorMsg) {
        reporter.markInstallFailed(events, errorCode, errorMsg);
    }

    public static void invokeFailed(EventReporter2 reporter, List<Event> events, String msg) {
        reporter.markFailed(events, msg);
    }

    public static int getFailCount(EventReporter2 reporter) {
        return reporter.failCount;
    }

    public static int incrementFailCount(EventReporter2 reporter) {
        // Post-increment: returns the count before adding one, so 0 is returned and the field
        // becomes 1. Unlike handleFailure, this runs without the object lock.
        return reporter.failCount++;
    }

    public static boolean setTcpEnabled(EventReporter2 reporter, boolean enabled) {
        reporter.tcpEnabled = enabled;
        // Returns the argument it was given, not the previous setting.
        return enabled;
    }

    public static void invokeSendBatch(EventReporter2 reporter, List<Event> events) {
        // Sends the list as a new batch without writing any stored state first; the TCP failure
        // handler uses this to resend.
        reporter.sendBatch(events);
    }

    /**
     * 刷新事件到服务器
     */
    private void flushEvents(boolean installOnly) {
        // The object lock serializes flushes with sendSingle's preparation step and with TCP
        // failure handling, since both lock the same object.
        synchronized (this) {
            List<Event> trackEvents = new ArrayList<>();
            List<Event> events;
            if (installOnly) {
                events = EventDbManager.getInstance().getAppInstallEvents();
            } else {
                // Install-only flushes skip trimTrackEvents and read through getAppInstallEvents;
                // other flushes pass 100 to both trimTrackEvents and getTrackEventsByOrder.
                EventDbManager.getInstance().trimTrackEvents(100);
                events = EventDbManager.getInstance().getTrackEventsByOrder(100);
            }
            if (!events.isEmpty()) {
                trackEvents.addAll(events);
            }

            if (!trackEvents.isEmpty()) {
                // State 1 is written before sending. The callbacks later move these rows to 2 and
                // delete them, or move them to 3.
                EventDbManager.getInstance().updateTrackEventStates(trackEvents, 1);
                sendBatch(trackEvents);
            }
        }
    }

    public abstract static class Holder {
        /**
         * Created when Holder is first initialized, which happens on the first getInstance call.
         */
        public static final EventReporter2 INSTANCE = new EventReporter2();

        public static EventReporter2 getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 通过 HTTP 协议上报事件
     */
    private void sendByHttp(String reportUrl, int timeoutMs, JSONArray data, List<Event> events) {
        // An empty URL, or null events or data, returns silently and leaves the batch in whatever
        // state it had.
        if (CheckUtils.isEmpty(reportUrl) || CheckUtils.isNull(events)  || CheckUtils.isNull(data)) {
            return;
        }

        // Unlike sendSingle, batch requests carry the SDK info headers.
        HttpRequest request = HttpRequest.builder()
                .headers(AppUtil.getSdkInfo())
                .url(reportUrl)
                .timeout(timeoutMs)
                .body(data.toString().replaceAll("\n", ""));

        HttpClient.getInstance().send(request, new HttpCallback() {
            @Override
            public void onFailure(HttpRequest httpRequest, HttpResponse errorResponse) {
                invokeInstallFailed(EventReporter2.this, events, 20007, HttpResponse.describe(errorResponse));
                invokeFailed(EventReporter2.this, events, HttpResponse.describe(errorResponse));
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", HttpResponse.describe(errorResponse));
            }

            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse successResponse) {
                if (CheckUtils.isNull(successResponse)) {
                    invokeInstallFailed(EventReporter2.this, events, 20003, "http response is null");
                    invokeFailed(EventReporter2.this, events,"http response is null");
                    SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "http response is null");
                    return;
                }
                // A null body, empty text or a body without a "status" key each mark the batch
                // failed. Text that is not JSON throws into the catch and is also marked failed.
                // Only the presence of "status" is checked, so any status value counts as success.
                try {
                    ResponseBody responseBody = successResponse.getBody();
                    if(CheckUtils.isNull(responseBody)) {
                        invokeInstallFailed(EventReporter2.this, events, 20007, "response body is null");
                        invokeFailed(EventReporter2.this, events,"response body is null");
                        SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "response body is null");
                        return;
                    }
                    String responseText = responseBody.getText();
                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "event report response : " + responseText);
                    if (CheckUtils.isEmpty(responseText)) {
                        invokeEmptyBody(EventReporter2.this, events);
                        return;
                    } else {
                        JSONObject responseJson = new JSONObject(responseText);
                        if (!responseJson.has("status")) {
                            invokeNoStatus(EventReporter2.this, events);
                            return;
                        }
                    }
                } catch (Exception e) {
                    invokeInstallFailed(EventReporter2.this, events, 20007, e.toString());
                    ErrorLogger.report(20003, e.toString(), null, "TorleLiaSDK.Api", "response body deal()", 0);
                    invokeFailed(EventReporter2.this, events, e.toString());
                    return;
                }

                try {
                    // If handleSuccess throws, the install failure is recorded with code 20007 but
                    // markFailed is not called, so the rows keep whatever state handleSuccess
                    // reached.
                    invokeSuccess(EventReporter2.this, events);
                } catch (Exception e) {
                    invokeInstallFailed(EventReporter2.this, events, 20007, e.toString());
                    ErrorLogger.report(20005, e.toString(), null, "TorleLiaSDK.Api", "response deal cause exception", 0);
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }
        });
    }

    /**
     * 通过 TCP 协议上报事件
     */
    private void sendByTcp(String host, int timeoutMs, JSONArray data, List<Event> events) {
        if (CheckUtils.isEmpty(host) || CheckUtils.isNull(events) || CheckUtils.isNull(data)) {
            return;
        }

        String tcpRequestBody = buildTcpRequest(data);

        // The port is fixed at 80 whatever the host, and timeoutMs is already in milliseconds.
        TcpClient.getInstance().send(host, 80, timeoutMs, tcpRequestBody, false, new TcpCallback() {
            // The batch is resent through sendBatch, which goes to HTTP after the third failure.
            // Until then each failure retries by TCP with no delay.
            private void handleFailure() {
                // 失败超过两次后停用 TCP，并重新上报该批事件
                synchronized (EventReporter2.this) {
                    // The counter and flag change under the same lock flushEvents uses, and the
                    // resend happens inside it. The retried batch is therefore prepared and
                    // started before another flush can begin.
                    EventReporter2.this.failCount++;
                    if(EventReporter2.this.failCount > 2) {
                        EventReporter2.this.tcpEnabled = false;
                    }
                    EventReporter2.invokeSendBatch(EventReporter2.this, events);
                }
            }
            @Override
            public void onError(TcpError tcpError) {
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api",
                        "tcp report error:" + tcpError.code + "," + tcpError.message);
                handleFailure();
            }

            @Override
            public void onSuccess(TcpResponse tcpResponse) {
                // A missing response or missing response data is handled like a bad HTTP reply
                // rather than as a TCP error, so it does not count toward failCount.
                if (tcpResponse == null || tcpResponse.data == null) {
                    invokeInstallFailed(EventReporter2.this, events, 20003, "tcp response is null!");
                    invokeFailed(EventReporter2.this, events,"tcp response is null!");
                    SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "tcp response is null!");
                    return;
                }

                // Uses the same checks as HTTP: empty text goes to handleEmptyBody, unparsable
                // text marks the batch failed, a body without "status" goes to handleNoStatus, and
                // anything else counts as success.
                String bodyString = tcpResponse.data.toString();
                if(CheckUtils.isNotEmpty(bodyString)) {
                    try {
                        JSONObject jsonObject = new JSONObject(bodyString);
                        if (!jsonObject.has("status")) {
                            invokeNoStatus(EventReporter2.this, events);
                            return;
                        }
                    } catch (JSONException e) {
                        SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", e.getMessage());
                        invokeInstallFailed(EventReporter2.this, events, 20007, e.toString());
                        invokeFailed(EventReporter2.this, events, e.toString());
                        return;
                    }
                } else {
                    invokeEmptyBody(EventReporter2.this, events);
                    return;
                }
                invokeSuccess(EventReporter2.this, events);
            }
        });
    }


    private void handleSuccess(List<Event> events) {
        if(CheckUtils.isNull(events)) {
            return;
        }
        for(Event event : events) {
            if(CheckUtils.isNull(event)) {
                continue;
            }
            // The flag is reread for each event, so once the first _appInstall sets install_send,
            // later install events in the same or later batches skip this block. Attribution is
            // requested only when none is cached, after first_request_attr_time is stamped.
            boolean isReportInstall = PrefUtils.getBoolean("install_send", false);
            if (event.trackEventName.equals("_appInstall") && !isReportInstall) {
                PrefUtils.putBoolean("install_send", true);
                // 记录安装上报成功状态
                PrefUtils.putInt("install_state", 202);
                // 触发归因
                String attribution = PrefUtils.getString("attribution_cache", "");
                if (CheckUtils.isEmpty(attribution)) {
                    PrefUtils.putLong("first_request_attr_time", System.currentTimeMillis());
                    DataCollationManager.getInstance().requestAttribution();
                }
                ErrorLogger.logEvent(20006,
                        "appinstall_send_success",
                        event,
                        "TorleLiaSDK.Api",
                        "sendReport()");
            }
        }
        SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "event report success!");
        // 更新状态
        markSent(events);
        // 删除已上报事件
        deleteEvents(events);
    }

    private void handleNoStatus(List<Event> events) {
        if(CheckUtils.isNull(events)) {
            return;
        }
        // Records the install failure first and then marks the batch state 3 with a fixed message;
        // handleEmptyBody follows the same order with its own message.
        markInstallFailed(events, 20007, "data object no status");
        markFailed(events, "data object no status");
        SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "data object no status");
    }

    private void handleEmptyBody(List<Event> events) {
        if(CheckUtils.isNull(events)) {
            return;
        }
        markInstallFailed(events, 20007, "body result is empty");
        markFailed(events, "body result is empty");
        SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "body result is empty");
    }

    /**
     * Sends one event immediately over HTTP only, to the fixed report URL without SDK headers,
     * ignoring receiverDomain and TCP. No database state is written or deleted whatever the reply.
     * Only preparation holds the lock; the send starts after the lock is released.
     */
    public void sendSingle(Event event) {
        if (CheckUtils.isNull(event)) {
            return;
        }
        Event finalEvent;
        JSONArray data;
        synchronized (this) {
            finalEvent = processEvent(event);
            if (CheckUtils.isNull(finalEvent)) {
                return;
            }
            data = new JSONArray();
            try {
                // A JSON error leaves data empty, so the length check below stops the send.
                JSONObject jsonObject = new JSONObject(finalEvent.eventData);
                data.put(jsonObject);
            } catch (JSONException e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }
        SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "report data:" + data);
        if (data.length() <= 0) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "request body length must be > 0");
            return;
        }
        String url = EndpointUrls.getReportUrl();
        int timeout = SdkGlobal.getInstance().getSdkSettings().httpTimeout;
        HttpRequest httpRequest = HttpRequest.builder()
                .url(url)
                .timeout(timeout > 0 ? timeout * 1000 : 60000)
                .body(data.toString().replaceAll("\n", ""));
        HttpClient.getInstance().send(httpRequest, new HttpCallback() {
            @Override
            public void onFailure(HttpRequest httpRequest, HttpResponse errorResponse) {
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", HttpResponse.describe(errorResponse));
            }

            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse successResponse) {
                if (CheckUtils.isNull(successResponse)) {
                    SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "http response is null");
                    return;
                }
                try {
                    ResponseBody responseBody = successResponse.getBody();
                    if(CheckUtils.isNull(responseBody)) {
                        SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "response body is null");
                        return;
                    }
                    String responseText = responseBody.getText();
                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "event report response : " + responseText);
                    if (CheckUtils.isEmpty(responseText)) {
                        SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "body result is empty");
                        return;
                    } else {
                        JSONObject responseJson = new JSONObject(responseText);
                        if (!responseJson.has("status")) {
                            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Api", "data object no status");
                            return;
                        }
                    }
                } catch (Exception e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                    return;
                }
                // success
                try {
                    boolean isReportInstall = PrefUtils.getBoolean("install_send", false);
                    // Uses the caller's event, the same object processEvent returned, and updates
                    // the install preferences exactly as handleSuccess does for a batch.
                    if (event.trackEventName.equals("_appInstall") && !isReportInstall) {
                        PrefUtils.putBoolean("install_send", true);
                        // 记录安装上报成功状态
                        PrefUtils.putInt("install_state", 202);
                        // 触发归因
                        String attribution = PrefUtils.getString("attribution_cache", "");
                        if (CheckUtils.isEmpty(attribution)) {
                            PrefUtils.putLong("first_request_attr_time", System.currentTimeMillis());
                            DataCollationManager.getInstance().requestAttribution();
                        }
                        ErrorLogger.logEvent(20006,
                                "appinstall_send_success",
                                event,
                                "TorleLiaSDK.Api",
                                "sendReport()");
                    }
                    SdkGlobal.getInstance().getLogger().info("TorleLiaSDK.Api", "event report success!");
                } catch (Exception e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }
        });
    }

    /**
     * 标记安装失败
     */
    private void markInstallFailed(List<Event> events, int errorCode, String errorMsg) {
        // Acts only while install_send is still false, so a failure after an install report has
        // succeeded leaves install_state at 202. Each _appInstall event in the list writes state
        // 102 and logs its own record with the given code.
        if (CheckUtils.isNotNull(events) && !events.isEmpty()) {
            boolean isReportInstall = PrefUtils.getBoolean("install_send", false);
            if (!isReportInstall) {
                for(Event event : events) {
                    if (event.trackEventName.equals("_appInstall")) {
                        PrefUtils.putBoolean("install_send", false);
                        // 记录安装上报失败状态
                        PrefUtils.putInt("install_state", 102);
                        ErrorLogger.logEvent(errorCode,
                                errorMsg,
                                event,
                                "TorleLiaSDK.Api",
                                "sendInstallFailedRecord()");
                    }
                }
            }
        }
    }
}
