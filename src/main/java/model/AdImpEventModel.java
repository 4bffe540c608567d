package model;

import org.json.JSONObject;

/**
 * An ad impression an app reports with {@code TorleLia.trackAdImpression}.
 */
public class AdImpEventModel {
    private String adPlatform;
    private int adType;
    private String adId;
    private String adName;
    private String adSource;
    /** The impression's revenue (eCPM). */
    private double adPrice;
    private String adCurrency;
    private String adSize;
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

    public String getAdSource() {
        return adSource;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public double getAdPrice() {
        return adPrice;
    }

    public void setAdPrice(double adPrice) {
        this.adPrice = adPrice;
    }

    public String getAdCurrency() {
        return adCurrency;
    }

    public void setAdCurrency(String adCurrency) {
        this.adCurrency = adCurrency;
    }

    public String getAdSize() {
        return adSize;
    }

    public void setAdSize(String adSize) {
        this.adSize = adSize;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(JSONObject customProperties) {
        this.customProperties = customProperties;
    }
}
