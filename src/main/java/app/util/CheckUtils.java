package app.util;

import app.model.DeepLinkResult;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null and emptiness checks shared by the whole SDK.
 */
public final class CheckUtils {

    private CheckUtils() {
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    /**
     * True for null, and for an empty string, JSON object, JSON array, collection, map or array.
     * Any other non-null object is not empty.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        // Only length counts: "  " is not empty here, unlike in isEmptyText.
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof JSONObject) {
            return ((JSONObject) object).length() == 0;
        }
        if (object instanceof JSONArray) {
            return ((JSONArray) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        // Reflection also covers primitive arrays such as int[], which are not Object[].
        if (object.getClass().isArray()) {
            return Array.getLength(object) == 0;
        }
        // Numbers, booleans and JSONObject.NULL are never empty.
        return false;
    }

    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    /** True for null, empty or blank text. */
    public static boolean isEmptyText(String text) {
        // trim drops every char up to space, so "\t\n" counts as empty.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotEmptyText(String text) {
        return !isEmptyText(text);
    }

    /** An event name is valid when it has text. */
    public static boolean isValidEventName(String eventName) {
        // Checks only: " name " is valid as it stands, while "   " is not.
        return isNotEmptyText(eventName);
    }

    /**
     * Properties of the order event (trackOrder, FirstEventManager). A null value is left out, so
     * each caller sends only what its model has.
     */
    public static JSONObject buildOrderProperties(String orderId, double payAmount, String currency,
                                                  String status, String productName, String payType) {
        JSONObject properties = new JSONObject();
        putProperty(properties, "_order_id", orderId);
        // A primitive amount is never null, so 0.0 is always sent; only a NaN or infinite amount
        // is left out.
        putProperty(properties, "_pay_amount", payAmount);
        putProperty(properties, "_currency_type", currency);
        putProperty(properties, "_status", status);
        putProperty(properties, "_product_name", productName);
        putProperty(properties, "_pay_type", payType);
        return properties;
    }

    /** Properties of the purchase event (trackPurchase, FirstEventManager); null values are left out. */
    public static JSONObject buildPurchaseProperties(String productId, String productName, double payAmount,
                                                     String currency, int productCount, String payType,
                                                     String orderId, String transactionId, String extra,
                                                     String payStatus, String failReason) {
        JSONObject properties = new JSONObject();
        putProperty(properties, "_product_id", productId);
        putProperty(properties, "_product_name", productName);
        // Same keys as the order event for amount, currency, pay type and order id.
        putProperty(properties, "_pay_amount", payAmount);
        putProperty(properties, "_currency_type", currency);
        // An int is always sent, 0 included.
        putProperty(properties, "_product_count", productCount);
        putProperty(properties, "_pay_type", payType);
        putProperty(properties, "_order_id", orderId);
        putProperty(properties, "_transaction_id", transactionId);
        putProperty(properties, "_extra", extra);
        putProperty(properties, "_pay_status", payStatus);
        putProperty(properties, "_fail_reason", failReason);
        return properties;
    }

    /**
     * Properties of the register event: the given extra properties, then the named values (null
     * values are left out).
     */
    public static JSONObject buildRegisterProperties(String registerType, String status, String accountId,
                                                     JSONObject extraProperties) {
        // Extra properties go in first, so a named value wins a clash: an extra "_status" is
        // replaced unless status is null.
        JSONObject properties = copyProperties(extraProperties);
        putProperty(properties, "_register_type", registerType);
        putProperty(properties, "_status", status);
        putProperty(properties, "_account_id", accountId);
        return properties;
    }

    /**
     * Properties of the login event: the given extra properties, then the named values (null values
     * are left out).
     */
    public static JSONObject buildLoginProperties(String loginType, String status, String accountId,
                                                  JSONObject extraProperties) {
        // Same order as the register event: named values replace extra ones with the same key.
        JSONObject properties = copyProperties(extraProperties);
        putProperty(properties, "_login_type", loginType);
        putProperty(properties, "_status", status);
        putProperty(properties, "_account_id", accountId);
        return properties;
    }

    /**
     * Properties of the ad impression event (_appImp; trackAdImpression, FirstEventManager). The
     * revenue goes under _ad_ecpm and the currency under _currency_type, which the impression's
     * record log reads back; null values are left out.
     */
    public static JSONObject buildImpressionProperties(String adPlatform, int adType, String adId, String adName,
                                                       String adSource, double ecpm, String currency, String adSize,
                                                       String mediationPlatform, String adAppId, Boolean rendered) {
        JSONObject properties = new JSONObject();
        putProperty(properties, "_ad_platform", adPlatform);
        // adType is always sent; there is no way to leave it out.
        putProperty(properties, "_ad_type", adType);
        putProperty(properties, "_ad_id", adId);
        putProperty(properties, "_ad_name", adName);
        putProperty(properties, "_ad_source", adSource);
        putProperty(properties, "_ad_ecpm", ecpm);
        putProperty(properties, "_currency_type", currency);
        putProperty(properties, "_ad_size", adSize);
        putProperty(properties, "_mediation_platform", mediationPlatform);
        putProperty(properties, "_ad_app_id", adAppId);
        // A Boolean, so null leaves the key out and "unknown" differs from false.
        putProperty(properties, "_is_rendered", rendered);
        return properties;
    }

    /** Properties of the ad click event (trackAdClick, FirstEventManager); null values are left out. */
    public static JSONObject buildAdClickProperties(String adPlatform, int adType, String adId, String adName,
                                                    String mediationPlatform) {
        JSONObject properties = new JSONObject();
        putProperty(properties, "_ad_platform", adPlatform);
        putProperty(properties, "_ad_type", adType);
        putProperty(properties, "_ad_id", adId);
        putProperty(properties, "_ad_name", adName);
        putProperty(properties, "_mediation_platform", mediationPlatform);
        return properties;
    }

    /** Properties of the app attribution event the app reports (FirstEventManager). */
    public static JSONObject buildAppAttrProperties(String adNetwork, String subChannel, String adAccountId,
                                                    String adAccountName, String adCampaignId, String adCampaignName,
                                                    String adOfferId, String adOfferName, String adCreativeId,
                                                    String adCreativeName, String attributionPlatform) {
        JSONObject properties = new JSONObject();
        putProperty(properties, "_ad_network", adNetwork);
        putProperty(properties, "_sub_channel", subChannel);
        putProperty(properties, "_ad_account_id", adAccountId);
        putProperty(properties, "_ad_account_name", adAccountName);
        putProperty(properties, "_ad_campaign_id", adCampaignId);
        putProperty(properties, "_ad_campaign_name", adCampaignName);
        putProperty(properties, "_ad_offer_id", adOfferId);
        putProperty(properties, "_ad_offer_name", adOfferName);
        putProperty(properties, "_ad_creative_id", adCreativeId);
        putProperty(properties, "_ad_creative_name", adCreativeName);
        putProperty(properties, "_attribution_platform", attributionPlatform);
        return properties;
    }

    /**
     * Properties of the re-engagement event of an opened deep link: the whole link, its se_from,
     * sedp_link and turl_id parameters and its other parameters as an object.
     */
    public static JSONObject buildDeepLinkProperties(DeepLinkResult result, String url, String from) {
        JSONObject properties = new JSONObject();
        // Put whether or not a result was parsed, so a null result still sends the link and its
        // source.
        putProperty(properties, "_deeplink_url", url);
        putProperty(properties, "_se_from", from);
        if (isNotNull(result)) {
            putProperty(properties, "_sedp_link", result.getSedpLink());
            putProperty(properties, "_turl_id", result.getTurlId());
            if (isNotNull(result.getCustomParams())) {
                // The custom parameters become one nested object under a single key, not top-level
                // properties.
                putProperty(properties, "_custom_params", new JSONObject(result.getCustomParams()));
            }
        }
        return properties;
    }

    /** Properties of the A/B test exposure event (_abtesting_shunt). */
    public static JSONObject buildAbTestingProperties(String abTestId, String abTestVid, int abStrategy) {
        JSONObject properties = new JSONObject();
        putProperty(properties, "_ab_test_id", abTestId);
        putProperty(properties, "_ab_test_vid", abTestVid);
        // abStrategy is always sent, 0 included.
        putProperty(properties, "_ab_strategy", abStrategy);
        return properties;
    }

    /** A new object holding the entries of the given one (empty for null). */
    private static JSONObject copyProperties(JSONObject source) {
        // Always a new object, so the named puts that follow never change the caller's object.
        JSONObject properties = new JSONObject();
        if (isNotNull(source)) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns JSONObject.NULL, not null, for an explicit JSON null, so every entry
                // is copied.
                putProperty(properties, key, source.opt(key));
            }
        }
        return properties;
    }

    /** Puts a non-null value; a value JSON can't hold (NaN, infinite) is left out. */
    private static void putProperty(JSONObject properties, String key, Object value) {
        // Only a Java null is skipped; JSONObject.NULL passes and is stored.
        if (value == null) {
            return;
        }
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            // left out
        }
    }
}
