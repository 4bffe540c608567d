package model;

import org.json.JSONObject;

/**
 * A custom event an app tracks with {@code TorleLia.track}: its name, its properties and its
 * custom properties. Values are set through the setters.
 */
public class CustomEventModel {
    private String eventName;
    private JSONObject properties;
    /** The app's own properties, sent as the event's custom properties. */
    private JSONObject customProperties;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(JSONObject customProperties) {
        this.customProperties = customProperties;
    }
}
