/*
 * Carries the fields of an ad click. The constructor fixes the event name to the ad-click type
 * key, so only the check id, the preset properties and these fields vary from one instance to the
 * next.
 */
package app.model;

import app.event.TrackEventType;

/**
 * A first-time ad click, sent once per check id.
 */
public class AdClickEvent extends BaseEvent {
    private String adPlatform;
    private String mediationPlatform;
    /**
     * An int code that reads 0 when it was never set.
     */
    private int adType;
    private String adId;

    public AdClickEvent() {
        super(TrackEventType.TRACK_EVENT_TYPE_AD_CLICK.getKey());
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

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }
}
