/*
 * Drives each model-based tracking call of TorleLia and the trackSeEvent first-event path, then
 * checks what the StandInServer receives. Each test fills a model, passes it to the SDK, and waits
 * for the matching event by its name and one distinguishing property, so events left over from
 * earlier tests cannot match by mistake. The assertions compare the model's fields with the
 * underscore-prefixed keys the SDK wrote into the event's properties object, and user fields with
 * custom_properties.
 */
package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static testsupport.SdkTestSupport.await;

import app.model.AdClickEvent;
import app.model.AppAttrEvent;
import app.model.AppImpressionEvent;
import app.model.AppLoginEvent;
import app.model.AppOrderEvent;
import app.model.AppPurchaseEvent;
import app.model.AppRegisterEvent;
import app.model.BaseEvent;
import app.model.CustomEvent;

import model.AdClickEventModel;
import model.AdImpEventModel;
import model.CustomEventModel;
import model.LoginEventModel;
import model.OrderEventModel;
import model.PurchaseEventModel;
import model.RegisterEventModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/** The model-tracking jobs of TorleLia, checked at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ModelTrackingTest {
    /**
     * Set again by setUp before each test; count reads this server's received events.
     */
    private StandInServer server;
    /**
     * The SDK singleton, so every test here shares one instance and whatever state it holds.
     */
    private final TorleLia sdk = TorleLia.getInstance();

    @Before
    public void setUp() throws Exception {
        // Brings up the server and the SDK started against it before each test.
        server = SdkTestSupport.start();
    }

    /** The properties of the received event of that name whose property {@code key} is {@code value}. */
    private JSONObject props(String name, String key, Object value) throws Exception {
        // The predicate compares String.valueOf(value) with optString, so a number matches by its
        // text form (e.g. 12 matches "12"). An event without a properties object is skipped
        // instead of throwing. The wait is capped at 15000 ms.
        JSONObject event = await(name, e -> e.optJSONObject("properties") != null
                && String.valueOf(value).equals(e.optJSONObject("properties").optString(key)), 15000);
        // A missing event fails with a message naming the event and the key=value it was searched
        // by.
        assertNotNull(name + " with " + key + "=" + value + " not received", event);
        return event.getJSONObject("properties");
    }

    /**
     * Yields null both when custom_properties is absent and, through optString's null fallback,
     * when the key is absent.
     */
    private static String custom(JSONObject event, String key) {
        JSONObject custom = event.optJSONObject("custom_properties");
        return custom == null ? null : custom.optString(key, null);
    }

    /**
     * Counts events so far with both that _event_name and that _first_event_check_id; this is a
     * snapshot, so callers await first and count after.
     */
    private long count(String name, String checkId) {
        return server.receivedEvents().stream()
                .filter(e -> name.equals(e.optString("_event_name"))
                        && checkId.equals(e.optString("_first_event_check_id")))
                .count();
    }

    @Test
    public void customEvent() throws Exception {
        CustomEventModel model = new CustomEventModel();
        model.setEventName("level_done");
        model.setProperties(new JSONObject().put("level", 3));
        model.setCustomProperties(new JSONObject().put("mode", "hard"));
        // The custom event arrives under the name set with setEventName, with level kept as a
        // number and mode under custom_properties.
        sdk.track(model);
        JSONObject event = await("level_done");
        assertNotNull(event);
        assertEquals(3, event.getJSONObject("properties").getInt("level"));
        assertEquals("hard", custom(event, "mode"));
    }

    @Test
    public void order() throws Exception {
        OrderEventModel model = new OrderEventModel();
        model.setOrderId("o-1");
        model.setOrderAmount(9.5);
        model.setCurrency("USD");
        model.setOrderStatus("paid");
        model.setProductName("gems");
        model.setCustomProperties(new JSONObject().put("shop", "main"));
        sdk.trackOrder(model);
        // Found by _order_id; orderAmount arrives as _pay_amount, currency as _currency_type and
        // orderStatus as _status.
        JSONObject p = props("_appOrder", "_order_id", "o-1");
        assertEquals(9.5, p.getDouble("_pay_amount"), 0);
        assertEquals("USD", p.getString("_currency_type"));
        assertEquals("paid", p.getString("_status"));
        assertEquals("gems", p.getString("_product_name"));
        // No pay type was set on this model, so the key must be absent, not empty.
        assertFalse(p.has("_pay_type"));
    }

    @Test
    public void purchase() throws Exception {
        PurchaseEventModel model = new PurchaseEventModel();
        model.setProductId("p-7");
        model.setProductName("coins");
        model.setAmount(4.99);
        model.setCurrency("EUR");
        model.setQuantity(2);
        model.setPaymentMethod("card");
        model.setOrderId("o-2");
        model.setTransactionId("t-2");
        model.setExtra("gift");
        sdk.trackPurchase(model);
        // Found by _transaction_id; for example quantity 2 arrives as _product_count and
        // paymentMethod as _pay_type.
        JSONObject p = props("_appPur", "_transaction_id", "t-2");
        assertEquals("p-7", p.getString("_product_id"));
        assertEquals("coins", p.getString("_product_name"));
        assertEquals(4.99, p.getDouble("_pay_amount"), 0);
        assertEquals("EUR", p.getString("_currency_type"));
        assertEquals(2, p.getInt("_product_count"));
        assertEquals("card", p.getString("_pay_type"));
        assertEquals("o-2", p.getString("_order_id"));
        assertEquals("gift", p.getString("_extra"));
    }

    @Test
    public void registerAndLogin() throws Exception {
        RegisterEventModel register = new RegisterEventModel();
        register.setAccountId("acc-r");
        register.setProperties(new JSONObject().put("method", "email"));
        sdk.trackAppRegister(register);
        LoginEventModel login = new LoginEventModel();
        login.setAccountId("acc-l");
        login.setProperties(new JSONObject().put("method", "phone"));
        // Both are sent before either is awaited, and each is then found by its own account id, so
        // their arrival order does not matter; the user property method stays inside properties.
        sdk.trackAppLogin(login);
        assertEquals("email", props("_appReg", "_account_id", "acc-r").getString("method"));
        assertEquals("phone", props("_appLogin", "_account_id", "acc-l").getString("method"));
    }

    @Test
    public void adImpressionAndItsRecordLog() throws Exception {
        AdImpEventModel model = new AdImpEventModel();
        model.setAdPlatform("net-a");
        model.setAdType(2);
        model.setAdId("ad-imp");
        model.setAdName("banner");
        model.setAdSource("src-b");
        model.setAdPrice(1.25);
        model.setAdCurrency("JPY");
        model.setAdSize("320x50");
        sdk.trackAdImpression(model);
        JSONObject p = props("_appImp", "_ad_id", "ad-imp");
        assertEquals("net-a", p.getString("_ad_platform"));
        assertEquals(2, p.getInt("_ad_type"));
        assertEquals("banner", p.getString("_ad_name"));
        assertEquals("src-b", p.getString("_ad_source"));
        // adPrice arrives under _ad_ecpm.
        assertEquals(1.25, p.getDouble("_ad_ecpm"), 0);
        assertEquals("JPY", p.getString("_currency_type"));
        assertEquals("320x50", p.getString("_ad_size"));
        // Alongside the impression, a sesdk_recordLog event with record_type 20024 must arrive;
        // requiring JPY in its record_message picks this test's log.
        JSONObject log = await("sesdk_recordLog", e -> "20024".equals(custom(e, "record_type"))
                && custom(e, "record_message").contains("JPY"), 15000);
        assertNotNull("record log 20024 not received", log);
        // record_message holds JSON text whose _ad_ecpm equals the tracked price.
        assertEquals(1.25, new JSONObject(custom(log, "record_message")).getDouble("_ad_ecpm"), 0);
    }

    @Test
    public void adClick() throws Exception {
        AdClickEventModel model = new AdClickEventModel();
        model.setAdPlatform("net-c");
        model.setAdType(5);
        model.setAdId("ad-click");
        model.setAdName("video");
        sdk.trackAdClick(model);
        JSONObject p = props("_appClick", "_ad_id", "ad-click");
        assertEquals("net-c", p.getString("_ad_platform"));
        assertEquals(5, p.getInt("_ad_type"));
        assertEquals("video", p.getString("_ad_name"));
    }

    @Test
    public void abTesting() throws Exception {
        // The group id goes to _ab_test_id, the entity to _ab_test_vid and 12 to _ab_strategy.
        sdk.trackAbTesting("group-1", "entity-1", 12);
        JSONObject p = props("_abtesting_shunt", "_ab_test_id", "group-1");
        assertEquals("entity-1", p.getString("_ab_test_vid"));
        assertEquals(12, p.getInt("_ab_strategy"));
    }

    @Test
    public void firstEventsOncePerCheckId() throws Exception {
        CustomEvent custom = new CustomEvent();
        custom.setEventName("first_custom");
        custom.setCustomProperties(new JSONObject().put("k", "v"));
        AppOrderEvent order = new AppOrderEvent();
        order.setOrderId("fo-1");
        order.setPayType("card");
        order.setStatus("paid");
        AppPurchaseEvent purchase = new AppPurchaseEvent();
        purchase.setPayStatus("ok");
        AppImpressionEvent impression = new AppImpressionEvent();
        impression.setMediationPlatform("med");
        impression.setAdAppId("app-9");
        AdClickEvent click = new AdClickEvent();
        click.setMediationPlatform("med");
        AppRegisterEvent register = new AppRegisterEvent();
        register.setRegisterType("email");
        AppLoginEvent login = new AppLoginEvent();
        login.setLoginType("phone");
        AppAttrEvent attr = new AppAttrEvent();
        attr.setSubChannel("sub");
        // One event of each first-event class; the loop gives all of them check id chk-1 and sends
        // each twice.
        BaseEvent[] events = {custom, order, purchase, impression, click, register, login, attr};
        for (BaseEvent event : events) {
            event.setCheckId("chk-1");
            sdk.trackSeEvent(event);
            // Repeating the same event with the same check id is the duplicate the counts below
            // expect to be dropped.
            sdk.trackSeEvent(event);
        }
        // An excluded name is never sent.
        CustomEvent excluded = new CustomEvent();
        // userInit with chk-1 is tracked but must never reach the server.
        excluded.setEventName("userInit");
        excluded.setCheckId("chk-1");
        sdk.trackSeEvent(excluded);
        // A new check id counts as a new first event.
        order.setCheckId("chk-2");
        // The same order object with chk-2 must be sent again as a new first event.
        sdk.trackSeEvent(order);

        // Waits for the last tracked event before the per-name checks.
        assertNotNull(await(e -> "chk-2".equals(e.optString("_first_event_check_id"))));
        for (BaseEvent event : events) {
            // The names come from each event class's getEventName, and each must have at least one
            // chk-1 arrival before exact counts are checked.
            assertNotNull(event.getEventName(), await(e -> count(event.getEventName(), "chk-1") > 0));
        }
        for (BaseEvent event : events) {
            // Exactly one per name: the second trackSeEvent call for each one was not sent.
            assertEquals(event.getEventName(), 1, count(event.getEventName(), "chk-1"));
        }
        assertEquals(0, count("userInit", "chk-1"));
        // The first-event classes map fields too: payType to _pay_type, status to _status, adAppId
        // to _ad_app_id, registerType to _register_type.
        JSONObject orderProps = props("_appOrder", "_order_id", "fo-1");
        assertEquals("card", orderProps.getString("_pay_type"));
        assertEquals("paid", orderProps.getString("_status"));
        assertEquals("app-9", props("_appImp", "_mediation_platform", "med").getString("_ad_app_id"));
        props("_appReg", "_register_type", "email");
    }

    @Test
    public void invalidModelIsDropped() throws Exception {
        CustomEventModel nameless = new CustomEventModel();
        nameless.setCustomProperties(new JSONObject().put("marker", "dropped"));
        // A custom model with no event name, carrying marker=dropped in custom properties.
        sdk.track(nameless);
        // A null order model must not throw out of trackOrder.
        sdk.trackOrder(null);
        CustomEventModel marker = new CustomEventModel();
        marker.setEventName("after_invalid");
        // A valid event tracked after the invalid ones; the absence check below waits on its
        // arrival.
        sdk.track(marker);
        assertNotNull(await("after_invalid"));
        // No received event carries the marker, so the nameless model was not sent.
        assertFalse(server.receivedEvents().stream().anyMatch(e -> "dropped".equals(custom(e, "marker"))));
    }
}
