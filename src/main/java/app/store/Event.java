package app.store;

/**
 * One stored event row (se_track_event, se_debug_track_event, se_record_log).
 */
public class Event {
    /** The wire event as JSON text. */
    public String eventData;
    /**
     * When the data has no _event_id, EventFilter copies this id into it before the row is
     * reported.
     */
    public String eventId;
    /** 0 new, 1 sending, 2 sent, 3 to retry. */
    public int state;
    /** When the row was made, in ms. */
    public long tms;
    /** When the event happened (its _ts), in ms. */
    public long ts;
    public String trackEventName;
    /** Rows with the lower level are sent first. */
    public int importanceLevel;

    /**
     * Leaves every field at its default: null text, state 0 (new) and zero times.
     */
    public Event() {
    }

    public Event(String eventData, String eventId, int state, long tms, long ts, String trackEventName,
                 int importanceLevel) {
        this.eventData = eventData;
        this.eventId = eventId;
        this.state = state;
        this.tms = tms;
        this.ts = ts;
        this.trackEventName = trackEventName;
        this.importanceLevel = importanceLevel;
    }
}
