package model;

import org.json.JSONObject;

/**
 * An ad click an app reports with {@code TorleLia.trackAdClick}.
 */
public class AdClickEventModel {
    private String adPlatform;
    private int adType;
    private String adId;
    private String adName;
    /** The app's own properties, sent as the event's custom properties. */
    private JSONObject customProperties;

    public String getAdPlatform() {
        return adPlatform;
    }

    public void setAdPlatform(String adPlatform) {
        this.adPlatform = adPlatform;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(JSONObject customProperties) {
        this.customProperties = customProperties;
    }
}
