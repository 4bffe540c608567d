package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import model.CustomEventModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/**
 * Issue 9: the page's getSEAppData request answered in a (Robolectric) WebView, refused requests,
 * and network changes pushed to the page and carried by the next events.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private static final String SCHEME = "sesdk://interface/getSEAppData";

    private StandInServer server;
    private JsAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        shadowOf(SdkTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE);
        bridge = SdkGlobal.getInstance().getCacheStore();
    }

    /** A WebView shown in an activity, with the SDK's bridge added and set on the bridge, as an app does. */
    private WebView pageWithBridge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        webView.addJavascriptInterface(bridge, "SEJsBridge");
        bridge.webView = webView;
        return webView;
    }

    /** Runs the main looper until the WebView has evaluated something (up to 10 s); null if nothing. */
    private static String evaluated(WebView webView, String notEqualTo) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && !js.equals(notEqualTo)) {
                return js;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The first record log with this code and message the stand-in received (waits up to 10 s). */
    private JSONObject recordLog(int code, String message) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject event : server.receivedEvents()) {
                JSONObject record = event.optJSONObject("custom_properties");
                if ("sesdk_recordLog".equals(event.optString("_event_name")) && record != null
                        && record.optInt("record_type") == code && message.equals(record.optString("record_message"))) {
                    return record;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private JSONObject waitForCustomEvent(String name) throws InterruptedException {
        return server.waitForEvent(name, 10000);
    }

    @Test
    public void appDataIsEvaluatedInTheWebView() throws Exception {
        WebView webView = pageWithBridge();

        bridge.getSEAppData(SCHEME + "?jsFunction=window.app.onData");

        String js = evaluated(webView, null);
        assertNotNull("nothing evaluated", js);
        assertTrue(js, js.startsWith("window.app.onData('") && js.endsWith("')"));
        String literal = js.substring("window.app.onData('".length(), js.length() - 2);
        JSONObject data = new JSONObject(literal.replace("\\'", "'").replace("\\\\", "\\"));
        assertEquals(SdkTestSupport.APP_KEY, data.getString("_appkey"));
        assertEquals(TorleLia.getInstance().getDistinctId(), data.getString("_distinct_id"));
        assertEquals(SdkGlobal.getInstance().getEventQueue().getUuid(), data.getString("_uuid"));
        JSONObject properties = data.getJSONObject("properties");
        assertEquals(SdkTestSupport.app().getPackageName(), properties.getString("_package_name"));
        assertTrue(properties.has("_network_type"));
        assertNotNull(recordLog(20012, "send appData to js success! jsCode :" + js));
    }

    @Test
    public void refusedRequestsEvaluateNothingAndLog20010() throws Exception {
        String[][] refused = {
                {"", "get Js scheme is null"},
                {"https://example.invalid/getSEAppData?jsFunction=onData", "scheme is illegal"},
                {SCHEME, "js function is null"},
                {SCHEME + "?jsFunction=alert(document.cookie)", "js function is illegal"},
        };
        for (String[] request : refused) {
            WebView webView = pageWithBridge();
            bridge.getSEAppData(request[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(request[0], shadowOf(webView).getLastEvaluatedJavascript());
            assertNotNull("no 20010 for " + request[0], recordLog(20010, request[1]));
        }
    }

    @Test
    public void networkChangeIsPushedToThePageAndCarriedByNextEvents() throws Exception {
        // The SDK keeps the context it was initialized with (Robolectric gives each test a new one).
        Context app = SdkGlobal.getInstance().getContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // DataCollationManager registers the listener on a background thread at start-up.
        NetworkChangeListener listener = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (listener == null && System.currentTimeMillis() < deadline) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                if (callback instanceof NetworkChangeListener) {
                    listener = (NetworkChangeListener) callback;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("NetworkChangeListener not registered", listener);
        WebView webView = pageWithBridge();
        bridge.getSEAppData(SCHEME + "?jsFunction=onNetwork");
        String appData = evaluated(webView, null);
        assertNotNull(appData);

        // Wi-Fi goes away; the phone is on HSPA+ (type 15, a 3G type).
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_HSPAP, true, NetworkInfo.State.CONNECTED));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        listener.onCapabilitiesChanged(ShadowNetwork.newInstance(7), cellular);

        String pushed = evaluated(webView, appData);
        assertEquals("onNetwork(" + JSONObject.quote("{\"properties\":{\"_network_type\":3}}") + ")", pushed);

        CustomEventModel model = new CustomEventModel();
        model.setEventName("after_network_change");
        TorleLia.getInstance().track(model);
        JSONObject event = waitForCustomEvent("after_network_change");
        assertNotNull("event not received", event);
        assertEquals(3, event.getJSONObject("properties").getInt("_network_type"));
    }
}
