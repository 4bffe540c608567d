/*
 * Turns SDK diagnostic records into custom tracking events without blocking the caller. Each
 * public method queues a task on RecordLogReporter's reportExecutor. The task builds a JSON
 * record, with buildRecord supplying the common fields and the entry point adding the event's
 * details. track then wraps the record in an AdEvent and passes it to
 * RecordLogReporter.trackEvent. Any failure, whether in queuing or in the task, is logged through
 * SdkGlobal's logger and never thrown.
 */
package app.tracking;

import app.event.AdEvent;
import app.event.TrackEventType;
import app.remote.RecordLogReporter;
import app.store.Event;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

/**
 * SDK record logs (codes 20001-20027): each record becomes a custom event, "sesdk_recordLog" or,
 * for request costs, "sdkRCRequestCost", handed to RecordLogReporter on its own executor.
 */
public abstract class ErrorLogger {
    private static final String RECORD_LOG_EVENT = "sesdk_recordLog";
    private static final String REQUEST_COST_EVENT = "sdkRCRequestCost";

    /**
     * A record about an SDK step; the event it concerns, if any, is attached as its JSON text.
     */
    public static void report(final int code, final String msg, final AdEvent event, final String tag,
                              final String method, final int retryCount) {
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject record = buildRecord(code, msg, tag, method, retryCount);
                    if (event != null) {
                        record.put("event_name", event.getEventName());
                        record.put("event_data", event.toString());
                    }
                    // report and logEvent both use the sesdk_recordLog name; only
                    // recordRequestCost sends under sdkRCRequestCost.
                    track(RECORD_LOG_EVENT, record);
                } catch (Throwable e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }
        });
    }

    /**
     * A record about a stored event row.
     */
    public static void logEvent(final int code, final String msg, final Event event, final String tag,
                                final String method) {
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored rows carry no retry count, so 0 is recorded.
                    JSONObject record = buildRecord(code, msg, tag, method, 0);
                    if (event != null) {
                        record.put("event_name", event.trackEventName);
                        record.put("event_id", event.eventId);
                        record.put("event_data", event.eventData);
                    }
                    track(RECORD_LOG_EVENT, record);
                } catch (Throwable e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }
        });
    }

    /**
     * A prebuilt request-cost record (it carries its own record_type).
     */
    public static void recordRequestCost(final JSONObject record) {
        if (record == null) {
            return;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    track(REQUEST_COST_EVENT, record);
                } catch (Throwable e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }
        });
    }

    /**
     * In org.json, putting a null value removes the key, so a null msg, tag or method leaves that
     * field out of the record. The app id is read when the task runs on the executor, not when the
     * record was requested.
     */
    private static JSONObject buildRecord(int code, String msg, String tag, String method, int retryCount)
            throws JSONException {
        JSONObject record = new JSONObject();
        record.put("user_appkey", SdkGlobal.getInstance().getAppId());
        record.put("record_type", code);
        record.put("record_message", msg);
        record.put("record_tag", tag);
        record.put("record_method", method);
        record.put("retry_count", retryCount);
        return record;
    }

    /**
     * The config is checked when the task runs, not when it was queued. A record queued before
     * initialization finishes is sent if initialization has finished by then, and dropped
     * otherwise.
     */
    private static void track(String eventName, JSONObject record) {
        // Record logs need the initialized SDK (its config and context).
        if (SdkGlobal.getInstance().getConfig() == null) {
            return;
        }
        AdEvent event = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, eventName, null,
                null, record);
        RecordLogReporter.getInstance().trackEvent(event);
    }

    /**
     * Catches a failed submission, for example one rejected by a shut-down executor, so callers
     * never see it; that record is lost.
     */
    private static void submit(Runnable task) {
        try {
            RecordLogReporter.getInstance().reportExecutor.submit(task);
        } catch (Throwable e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }
}
