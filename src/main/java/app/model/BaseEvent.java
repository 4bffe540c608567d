package app.model;

import org.json.JSONObject;

/**
 * An event an app hands to {@code TorleLia.trackSeEvent}: it is sent once per check id, the first
 * time it is seen (FirstEventManager). The preset event types fix their name; a CustomEvent
 * carries the app's name.
 */
public abstract class BaseEvent {
    /** The event's name; FirstEventManager keys the check id under it. */
    protected String eventName;
    /** The id an event is sent once for; a new id counts as a new first event. */
    private String checkId;
    /** The app's properties for the event, sent as its custom properties. */
    private JSONObject presetProperties;

    /**
     * Preset subclasses pass their type key here; CustomEvent passes null and names itself later.
     */
    protected BaseEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    public String getCheckId() {
        return checkId;
    }

    public void setCheckId(String checkId) {
        this.checkId = checkId;
    }

    public JSONObject getPresetProperties() {
        return presetProperties;
    }

    /**
     * Kept by reference, not copied, so later changes to the object show up in the event.
     */
    public void setPresetProperties(JSONObject presetProperties) {
        this.presetProperties = presetProperties;
    }
}
