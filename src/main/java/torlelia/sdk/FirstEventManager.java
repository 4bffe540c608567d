/*
 * Forwards an event as a first event the first time its check id is seen for its event name.
 * process drops null events, names on the exclusion list, and events whose check id equals the one
 * stored under se_first_ plus the name. It then casts the event to its concrete model, builds an
 * AdEvent with the matching TrackEventType and property map, and passes it to dispatch. dispatch
 * stores the check id in preferences and calls TorleLia.trackInternal.
 */
package torlelia.sdk;

import app.event.AdEvent;
import app.event.TrackEventType;
import app.model.AdClickEvent;
import app.model.AppAttrEvent;
import app.model.AppImpressionEvent;
import app.model.AppLoginEvent;
import app.model.AppOrderEvent;
import app.model.AppPurchaseEvent;
import app.model.AppRegisterEvent;
import app.model.BaseEvent;
import app.model.CustomEvent;
import app.tracking.PrefUtils;
import app.util.CheckUtils;

import java.util.ArrayList;
import java.util.List;

public class FirstEventManager {
    /**
     * process matches these names exactly with contains, and a matching event skips first-event
     * handling entirely. The list is a public, mutable ArrayList that an instance initializer of
     * an anonymous subclass fills when the class loads.
     */
    public static final List excludedEvents= new ArrayList<String>() {
        {
            add("_diversion_service");
            add("sesdk_recordLog");
            add("sdkRCRequestCost");
            add("_abtesting_shunt");
            add("_appCrash");
            add("_delete");
            add("_appViewScreen");
            add("_applicationClick");
            add("_appInstall");
            add("_appEnd");
            add("_appStart");
            add("userUpdate");
            add("userAdd");
            add("userAppend");
            add("userInit");
            add("userUnset");
            add("userDeleteByAccountId");
            add("userDeleteByVisitorId");
        }
    };
    /**
     * There is one stored check id per event name, so only the most recent one is compared.
     */
    private boolean isFirstEvent(BaseEvent event) {
        String eventName = event.getEventName();
        String checkId = event.getCheckId();
        String storedCheckId = PrefUtils.getString("se_first_" + eventName, "");
        // An event is first when nothing non-empty is stored for its name, or when the stored id
        // differs from the event's. Example: with "abc" stored, an event id "abc" gives false and
        // "xyz" gives true. A null event id with a stored value also gives true, because
        // equals(null) is false.
        return !CheckUtils.isNotEmpty(storedCheckId) || !storedCheckId.equals(checkId);
    }
    /**
     * Custom events keep their own name both inside the AdEvent and as the preference key. process
     * only calls this for CustomEvent instances, so the cast matches. Exceptions from building or
     * dispatching are logged, not rethrown.
     */
    private void trackCustomEvent(BaseEvent event) {
        try {
            CustomEvent rEvent = (CustomEvent) event;
            if (CheckUtils.isNull(rEvent)) {
                return;
            }
            // A custom event without a name stops here, so nothing is dispatched and no check id
            // is stored.
            if (CheckUtils.isEmpty(rEvent.getEventName())) {
                return;
            }
            // The third AdEvent argument is always null in this class, and the custom properties
            // are passed through unchanged.
            AdEvent sdkEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, rEvent.getEventName(), null, rEvent.getCustomProperties(), rEvent.getPresetProperties());
            FirstEventManager.dispatch(rEvent.getCheckId(), sdkEvent, rEvent.getEventName());
        }
        catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }
    /**
     * For the built-in types, AdEvent gets an empty name and dispatch stores under the
     * TrackEventType key. A later isFirstEvent check therefore finds it only if getEventName
     * returns that same key string.
     */
    private void trackAppRegister(BaseEvent event) {
        try{
            AppRegisterEvent rEvent = (AppRegisterEvent) event;
            if (CheckUtils.isNull(rEvent)) {
                return;
            }
            // Register properties come from the register type and status only; the two trailing
            // slots are null.
            AdEvent sdkEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER, "", null, CheckUtils.buildRegisterProperties(rEvent.getRegisterType(), rEvent.getStatus(), null, null), rEvent.getPresetProperties());
            FirstEventManager.dispatch(rEvent.getCheckId(), sdkEvent,TrackEventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER.getKey());
        }
        catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Login follows the same pattern as register: login type and status, two null slots and the
     * preset properties.
     */
    private void trackAppLogin(BaseEvent event) {
        try {
            AppLoginEvent rEvent = (AppLoginEvent) event;
            if (CheckUtils.isNull(rEvent)) {
                return;
            }
            AdEvent sdkEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN, "", null, CheckUtils.buildLoginProperties(rEvent.getLoginType(), rEvent.getStatus(), null, null), rEvent.getPresetProperties());
            FirstEventManager.dispatch(rEvent.getCheckId(), sdkEvent, TrackEventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN.getKey());
        }
        catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Impression properties carry the platform, ad type, ad id, eCPM, currency, mediation
     * platform, ad app id and rendered flag. The three unused slots are null.
     */
    private void trackAppImpression(BaseEvent event) {
        try {
            AppImpressionEvent rEvent = (AppImpressionEvent) event;
            if (CheckUtils.isNull(rEvent)) {
                return;
            }
            AdEvent sdkEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION, "", null, CheckUtils.buildImpressionProperties(rEvent.getAdPlatform(), rEvent.getAdType(), rEvent.getAdId(), null, null,
                    rEvent.getEcpm(), rEvent.getCurrency(), null, rEvent.getMediationPlatform(), rEvent.getAdAppId(), rEvent.isRendered()), rEvent.getPresetProperties());
            FirstEventManager.dispatch(rEvent.getCheckId(), sdkEvent, TrackEventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION.getKey());
        }
        catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Copies every attribution field of the model (network, sub-channel, account, campaign, offer,
     * creative, attribution platform) into the property map.
     */
    private void trackAppAttr(BaseEvent event) {
        try {
            AppAttrEvent rEvent = (AppAttrEvent) event;
            if (CheckUtils.isNull(rEvent)) {
                return;
            }
            AdEvent sdkEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APP_ATTR, "", null, CheckUtils.buildAppAttrProperties(rEvent.getAdNetwork(), rEvent.getSubChannel(), rEvent.getAdAccountId(),
                    rEvent.getAdAccountName(), rEvent.getAdCampaignId(), rEvent.getAdCampaignName(), rEvent.getAdOfferId(), rEvent.getAdOfferName(), rEvent.getAdCreativeId(), rEvent.getAdCreativeName(), rEvent.getAttributionPlatform()),
                    rEvent.getPresetProperties());

            FirstEventManager.dispatch(rEvent.getCheckId(), sdkEvent, TrackEventType.TRACK_EVENT_TYPE_APP_ATTR.getKey());
        }
        catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Ad click properties take the platform, ad type, ad id and mediation platform, with one null
     * slot.
     */
    private void trackAdClick(BaseEvent event) {
        try {
            AdClickEvent rEvent = (AdClickEvent) event;
            if (CheckUtils.isNull(rEvent)) {
                return;
            }
            AdEvent sdkEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_AD_CLICK, "", null,
                    CheckUtils.buildAdClickProperties(rEvent.getAdPlatform(), rEvent.getAdType(), rEvent.getAdId(), null, rEvent.getMediationPlatform()), rEvent.getPresetProperties());

            FirstEventManager.dispatch(rEvent.getCheckId(), sdkEvent, TrackEventType.TRACK_EVENT_TYPE_AD_CLICK.getKey());
        }
        catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Order properties take the order id, amount, currency, status and pay type, with one null
     * slot before pay type.
     */
    private void trackAppOrder(BaseEvent event) {
        try {
            AppOrderEvent rEvent = (AppOrderEvent) event;
            if (CheckUtils.isNull(rEvent)) {
                return;
            }
            AdEvent sdkEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_ORDER, "", null, CheckUtils.buildOrderProperties(rEvent.getOrderId(), rEvent.getPayAmount(), rEvent.getCurrency(),
                    rEvent.getStatus(), null, rEvent.getPayType()), rEvent.getPresetProperties());
            FirstEventManager.dispatch(rEvent.getCheckId(), sdkEvent, TrackEventType.TRACK_EVENT_TYPE_APPLICATION_ORDER.getKey());
        }
        catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Purchase properties take the product, amount, currency, count, pay type, order id, pay
     * status and fail reason, with two null slots.
     */
    private void trackAppPurchase(BaseEvent event) {
        try {
            AppPurchaseEvent rEvent = (AppPurchaseEvent) event;
            if (CheckUtils.isNull(rEvent)) {
                return;
            }
            AdEvent sdkEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE, "", null, CheckUtils.buildPurchaseProperties(rEvent.getProductId(), rEvent.getProductName(), rEvent.getPayAmount(),
                    rEvent.getCurrency(), rEvent.getProductCount(), rEvent.getPayType(), rEvent.getOrderId(), null, null, rEvent.getPayStatus(), rEvent.getFailReason()), rEvent.getPresetProperties());

            FirstEventManager.dispatch(rEvent.getCheckId(), sdkEvent, TrackEventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE.getKey());
        }
        catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Public entry point. The checks run in this order: null, exclusion list, already-seen check
     * id. Only an event that passes all three is routed by its concrete type.
     */
    public void process(BaseEvent event){
        if (CheckUtils.isNull(event)) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.FirstEventManager", "first event model can not null");
            return;
        }
        if (excludedEvents.contains(event.getEventName())) {
            return;
        }

        if (!this.isFirstEvent(event)) {
            return;
        }
        try {
            // An event of any BaseEvent subclass not named in this chain falls through every
            // branch and is dropped without logging.
            if (event instanceof CustomEvent){
                trackCustomEvent(event);
            }
            else if (event instanceof AppRegisterEvent){
                trackAppRegister(event);
            }
            else if (event instanceof AppLoginEvent){
                trackAppLogin(event);
            }
            else if (event instanceof AppImpressionEvent){
                trackAppImpression(event);
            }
            else if (event instanceof AppAttrEvent){
                trackAppAttr(event);
            }
            else if (event instanceof AdClickEvent){
                trackAdClick(event);
            }
            else if (event instanceof AppOrderEvent){
                trackAppOrder(event);
            }
            else if(event instanceof AppPurchaseEvent) {
                trackAppPurchase(event);
            }

        }
        catch (Exception e) {
            // Each per-type method already catches Exception, so only what escapes those handlers
            // reaches this catch.
            SdkGlobal.getInstance().getLogger().error(e);
        }

    }

    /**
     * The preference key is written before trackInternal, so an empty checkId never marks the event
     * as seen and it will count as first again next time.
     */
    public static void dispatch(String checkId, AdEvent event, String eventName) {
        if (CheckUtils.isNotEmpty(checkId)) {
            // This runs before the null check on event, so a null event with a non-empty checkId
            // throws here.
            event.setCheckId(checkId);
        }
        if (CheckUtils.isNotNull(event)) {
            if (CheckUtils.isNotEmpty(checkId)) {
                // A newer check id overwrites the stored one, so a later event that carries the
                // older id counts as first again.
                PrefUtils.putString("se_first_" + eventName, checkId);
            }
            // trackInternal runs for every non-null event, whether or not a check id was stored.
            TorleLia.getInstance().trackInternal(event);
        }
    }

}
