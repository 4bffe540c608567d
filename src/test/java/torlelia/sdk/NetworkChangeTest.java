/*
 * Checks that a connectivity change reaches both a web page bridged through JsAppInterface and
 * later events as _network_type. The test waits until the SDK's NetworkChangeListener shows up
 * among the ConnectivityManager callbacks and asks the bridge for app data naming a page function.
 * It then fakes a move from Wi-Fi to HSPA+ cellular in the shadows and calls the listener
 * directly. The page must receive a single onNetwork call carrying _network_type 3, and the next
 * tracked event must carry the same value.
 */
package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import model.CustomEventModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/**
 * A network change is pushed to the page as _network_type and carried by the next events.
 * Its own class (own JVM): Robolectric drops registered network callbacks between test methods.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {
    /**
     * Bridge URL; the jsFunction query parameter names the page function the SDK calls back.
     */
    private static final String SCHEME = "sesdk://interface/getSEAppData";

    @Test
    public void networkChangeIsPushedToThePageAndCarriedByNextEvents() throws Exception {
        StandInServer server = SdkTestSupport.start();
        // Grants the permissions that Android's connectivity and phone network-type queries
        // require.
        shadowOf(SdkTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE);
        JsAppInterface bridge = SdkGlobal.getInstance().getJsAppInterface();
        // The SDK keeps the context it was initialized with (Robolectric gives each test a new one).
        Context app = SdkGlobal.getInstance().getContext();
        // Taken from the SDK's context, not this test's, so the shadow read below is the one the
        // listener was registered on.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // DataCollationManager registers the listener on a background thread, late in start-up.
        NetworkChangeListener listener = null;
        // Polls every 50 ms for up to 30 s; if several callbacks match, the last one wins, and
        // none found fails the assertion below.
        long deadline = System.currentTimeMillis() + 30000;
        while (listener == null && System.currentTimeMillis() < deadline) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                if (callback instanceof NetworkChangeListener) {
                    listener = (NetworkChangeListener) callback;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("NetworkChangeListener not registered", listener);
        WebView webView = JsBridgeTest.pageWithBridge(bridge);
        // Asks for app data with onNetwork as the callback; the first evaluated script is kept so
        // the later push can be told apart from it.
        bridge.getSEAppData(SCHEME + "?jsFunction=onNetwork");
        String appData = JsBridgeTest.evaluated(webView, null);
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
        // The listener is called by hand with cellular capabilities; the network info and
        // telephony shadows set above are what the SDK reads for the new type.
        listener.onCapabilitiesChanged(ShadowNetwork.newInstance(7), cellular);

        String pushed = JsBridgeTest.evaluated(webView, appData);
        // The argument is the JSON text quoted as a JavaScript string, holding only _network_type
        // under properties.
        assertEquals("onNetwork(" + JSONObject.quote("{\"properties\":{\"_network_type\":3}}") + ")", pushed);

        CustomEventModel model = new CustomEventModel();
        model.setEventName("after_network_change");
        TorleLia.getInstance().track(model);
        JSONObject event = SdkTestSupport.await("after_network_change");
        assertNotNull("event not received", event);
        // 3 is the value the SDK reports for the HSPA+ network set above, carried now by ordinary
        // events too.
        assertEquals(3, event.getJSONObject("properties").getInt("_network_type"));
    }
}
