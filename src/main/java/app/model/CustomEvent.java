package app.model;

import org.json.JSONObject;

/**
 * A first-time custom event: the app names it and gives its properties.
 */
public class CustomEvent extends BaseEvent {
    /**
     * Separate from the base class's preset properties; both can be set on one event.
     */
    private JSONObject customProperties;

    public CustomEvent() {
        // No fixed name; eventName stays null until setEventName is called.
        super(null);
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(JSONObject customProperties) {
        this.customProperties = customProperties;
    }
}
