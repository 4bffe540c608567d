/*
 * Carries one ad impression's fields. The constructor fixes the event name to the
 * application-impression type key, and the other fields stay at their defaults until set.
 */
package app.model;

import app.event.TrackEventType;

/**
 * A first-time ad impression, sent once per check id.
 */
public class AppImpressionEvent extends BaseEvent {
    private String adPlatform;
    private String mediationPlatform;
    /**
     * An int code; if it is never set it reads 0.
     */
    private int adType;
    private String adAppId;
    private String adId;
    /**
     * A primitive double that reads 0.0 when never set, so a missing ecpm looks the same as an
     * ecpm of zero.
     */
    private double ecpm;
    private String currency;
    /**
     * A primitive that is false until set, so "not reported" can't be told apart from "not
     * rendered".
     */
    private boolean rendered;

    public AppImpressionEvent() {
        super(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION.getKey());
    }

    public String getAdPlatform() {
        return adPlatform;
    }

    public void setAdPlatform(String adPlatform) {
        this.adPlatform = adPlatform;
    }

    public String getMediationPlatform() {
        return mediationPlatform;
    }

    public void setMediationPlatform(String mediationPlatform) {
        this.mediationPlatform = mediationPlatform;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getAdAppId() {
        return adAppId;
    }

    public void setAdAppId(String adAppId) {
        this.adAppId = adAppId;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isRendered() {
        return rendered;
    }

    public void setRendered(boolean rendered) {
        this.rendered = rendered;
    }
}
