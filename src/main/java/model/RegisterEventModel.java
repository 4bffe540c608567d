package model;

import org.json.JSONObject;

/**
 * A user registration an app reports with {@code TorleLia.trackAppRegister}: the registered
 * account id and further properties of the event.
 */
public class RegisterEventModel {
    private String accountId;
    private JSONObject properties;
    /** The app's own properties, sent as the event's custom properties. */
    private JSONObject customProperties;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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
