/*
 * Holds the attribution details an app reports, as string properties with plain getters and
 * setters. The constructor binds the event name to the app-attribution type key, which the base
 * class keeps; this class offers no way to rename the event.
 */
package app.model;

import app.event.TrackEventType;

/**
 * First-time attribution details the app reports, sent once per check id.
 */
public class AppAttrEvent extends BaseEvent {
    /**
     * Every field starts null and stays null until its setter is called; nothing here checks,
     * trims or validates the values.
     */
    private String adNetwork;
    private String subChannel;
    private String adAccountId;
    private String adAccountName;
    /**
     * Campaign, offer and creative each have an id and a name that are set separately, so one can
     * be present without the other.
     */
    private String adCampaignId;
    private String adCampaignName;
    private String adOfferId;
    private String adOfferName;
    private String adCreativeId;
    private String adCreativeName;
    /**
     * A free-form string that this class does not check.
     */
    private String attributionPlatform;

    /**
     * Because the type key goes to super here, getEventName returns it from the moment the object
     * is built.
     */
    public AppAttrEvent() {
        super(TrackEventType.TRACK_EVENT_TYPE_APP_ATTR.getKey());
    }

    /**
     * A plain getter; it returns null until setAdNetwork has been called.
     */
    public String getAdNetwork() {
        return adNetwork;
    }

    public void setAdNetwork(String adNetwork) {
        this.adNetwork = adNetwork;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public void setSubChannel(String subChannel) {
        this.subChannel = subChannel;
    }

    public String getAdAccountId() {
        return adAccountId;
    }

    public void setAdAccountId(String adAccountId) {
        this.adAccountId = adAccountId;
    }

    public String getAdAccountName() {
        return adAccountName;
    }

    public void setAdAccountName(String adAccountName) {
        this.adAccountName = adAccountName;
    }

    public String getAdCampaignId() {
        return adCampaignId;
    }

    public void setAdCampaignId(String adCampaignId) {
        this.adCampaignId = adCampaignId;
    }

    public String getAdCampaignName() {
        return adCampaignName;
    }

    public void setAdCampaignName(String adCampaignName) {
        this.adCampaignName = adCampaignName;
    }

    public String getAdOfferId() {
        return adOfferId;
    }

    public void setAdOfferId(String adOfferId) {
        this.adOfferId = adOfferId;
    }

    public String getAdOfferName() {
        return adOfferName;
    }

    public void setAdOfferName(String adOfferName) {
        this.adOfferName = adOfferName;
    }

    public String getAdCreativeId() {
        return adCreativeId;
    }

    public void setAdCreativeId(String adCreativeId) {
        this.adCreativeId = adCreativeId;
    }

    public String getAdCreativeName() {
        return adCreativeName;
    }

    public void setAdCreativeName(String adCreativeName) {
        this.adCreativeName = adCreativeName;
    }

    public String getAttributionPlatform() {
        return attributionPlatform;
    }

    public void setAttributionPlatform(String attributionPlatform) {
        this.attributionPlatform = attributionPlatform;
    }
}
