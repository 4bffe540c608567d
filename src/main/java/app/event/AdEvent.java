package app.event;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

/**
 * An event as the app (or the SDK itself) tracks it: its type, name, properties and custom
 * properties. EventMessageBuilder turns it into the wire event ({@code trackEventData}), which
 * EventSender then stores for reporting.
 */
public class AdEvent {
    TrackEventType eventType;
    String eventName;
    /** The event's id, sent as {@code _event_id}. */
    String uuid;
    JSONObject properties;
    JSONObject customProperties;
    /** Built ahead of time and kept, not sent now (the app-end event): building it uses up nothing. */
    boolean cached;
    /**
     * Once set, EventMessageBuilder.build returns the event as it is, so the event is never
     * rebuilt.
     */
    JSONObject trackEventData;
    /** When the event was tracked, in ms; sent as {@code _ts}. */
    long trackTime;
    /**
     * Sent as _duration only when above zero, and never for timer events.
     */
    long duration;
    /** When the event was built for sending, in ms; sent as {@code _out}. */
    long outTime;
    String checkId;

    public AdEvent() {
        // Every constructor runs this first, so each event starts with a random id and its
        // creation time as trackTime.
        this.uuid = UUID.randomUUID().toString();
        this.trackTime = System.currentTimeMillis();
    }

    public AdEvent(TrackEventType eventType, String eventName, JSONObject properties) {
        this(eventType, eventName, null, properties, null, false);
    }

    public AdEvent(TrackEventType eventType, String eventName, String uuid, JSONObject properties,
                   JSONObject customProperties) {
        this(eventType, eventName, uuid, properties, customProperties, false);
    }

    /**
     * A null uuid gives the event a new random id.
     */
    public AdEvent(TrackEventType eventType, String eventName, String uuid, JSONObject properties,
                   JSONObject customProperties, boolean cached) {
        // this() must run first: it sets uuid and trackTime, and the given uuid replaces the
        // random one only when it is non-null.
        this();
        this.eventType = eventType;
        this.eventName = eventName;
        if (uuid != null) {
            this.uuid = uuid;
        }
        this.properties = properties;
        this.customProperties = customProperties;
        this.cached = cached;
    }

    /** The object as an AdEvent, or null when it is not one. */
    public static AdEvent fromObject(Object object) {
        // Also null for a null argument, since instanceof is false for null.
        return object instanceof AdEvent ? (AdEvent) object : null;
    }

    public TrackEventType getEventType() {
        return eventType;
    }

    public void setEventType(TrackEventType eventType) {
        this.eventType = eventType;
    }

    /**
     * The name the event is sent under: the name it was given, else its type's name. Never null.
     */
    public String getEventName() {
        // An empty name falls back to the type's key. Custom, timer and user types have an empty
        // key, so such an event without its own name gives "".
        if (eventName != null && eventName.length() > 0) {
            return eventName;
        }
        return eventType == null ? "" : eventType.getKey();
    }

    public EventDefinition getEventInfo() {
        return new EventDefinition(eventType, getEventName());
    }

    public String getEventId() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(long trackTime) {
        this.trackTime = trackTime;
    }

    public void setTrackEventData(JSONObject trackEventData) {
        this.trackEventData = trackEventData;
    }

    /** The event's own properties as tracked (before the wire event is built). */
    public JSONObject getEventData() {
        return properties;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getOutTime() {
        return outTime;
    }

    public String getFirstEventCheckId() {
        return checkId;
    }

    public void setCheckId(String checkId) {
        this.checkId = checkId;
    }

    /**
     * The wire event. An event not built yet is built here (without using up the daily log count
     * or the first-time flags); null when it cannot be built.
     */
    public JSONObject toJsonObject() {
        // Built with cached set to true, so building here neither takes a daily log index nor
        // clears a first-time flag. If the build fails, trackEventData stays null and the next
        // call tries again.
        if (trackEventData == null) {
            // build stores the result on this event through setTrackEventData; its return value is
            // not needed.
            new EventMessageBuilder(eventType, true).build(this);
        }
        return trackEventData;
    }

    /**
     * JSON of the form {@code {"trackEventData":{...},"trackTime":...,"uuid":"..."}}, the form the
     * app-end event is kept in between runs.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key put with null, so an unbuilt event has no trackEventData key.
            json.put("trackEventData", trackEventData);
            json.put("trackTime", trackTime);
            json.put("uuid", uuid);
        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
        return json.toString();
    }
}
