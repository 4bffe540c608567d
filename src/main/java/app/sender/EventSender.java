package app.sender;

import org.json.JSONObject;

import app.event.AdEvent;
import app.remote.EventReporter;
import app.store.Event;
import app.store.EventDbManager;
import app.util.CheckUtils;
import torlelia.sdk.SdkGlobal;

/**
 * Stores built events for reporting: in debug mode into the debug table, which EventReporter
 * sends at once, otherwise into the track table, which EventReporter2 sends in batches.
 */
public final class EventSender {
    /** Importance level of tracked events (record logs use 101); lower levels are sent first. */
    private static final int IMPORTANCE_LEVEL = 100;

    /** Where the events come from (the reporter type's source code), named in the log. */
    private final int source;

    /**
     * source appears only in the debug log line.
     */
    public EventSender(int source) {
        this.source = source;
    }

    /**
     * The event comes built from TrackDirector; one without wire data is ignored.
     */
    public void send(AdEvent event) {
        if (CheckUtils.isNull(event)) {
            return;
        }
        JSONObject data = event.toJsonObject();
        if (CheckUtils.isNull(data)) {
            return;
        }
        // The store time is now, while the track time comes from the event. The two differ when
        // the event was built earlier.
        Event row = new Event(data.toString(), event.getEventId(), 0, System.currentTimeMillis(),
                event.getTrackTime(), event.getEventName(), IMPORTANCE_LEVEL);
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.EventSender", "store event " + row.trackEventName + " from source " + source);
        // In test mode the row is sent right away. Otherwise it waits in the track table for
        // EventReporter2's batch, so nothing is sent from here.
        if (SdkGlobal.getInstance().getConfig().isTestMode()) {
            EventDbManager.getInstance().insertDebugEvent(row);
            EventReporter.getInstance().flush();
        } else {
            EventDbManager.getInstance().insertTrackEvent(row);
        }
    }
}
