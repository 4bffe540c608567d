/*
 * Checks the JavaScript bridge the SDK gives a WebView: a valid getSEAppData request makes the
 * WebView evaluate a call to the named page function with app data as a quoted JSON literal.
 * Refused requests must evaluate nothing, and every outcome is also reported to the server as a
 * sesdk_recordLog event with a code and message. Helpers build a WebView in a Robolectric
 * activity, pump the main looper until a script is evaluated, and poll received events for a
 * record log.
 */
package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/**
 * The page's getSEAppData request answered in a (Robolectric) WebView, and refused
 * requests.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private static final String SCHEME = "sesdk://interface/getSEAppData";

    private StandInServer server;
    private JsAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        // Uses the SDK's own bridge instance, so the requests below go through its checks.
        bridge = SdkGlobal.getInstance().getJsAppInterface();
    }

    /** A WebView shown in an activity, with the SDK's bridge added and set on the bridge, as an app does. */
    static WebView pageWithBridge(JsAppInterface bridge) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        webView.addJavascriptInterface(bridge, "SEJsBridge");
        // The bridge evaluates its answer in this field's WebView, so it must be set before a
        // request.
        bridge.webView = webView;
        return webView;
    }

    /** Runs the main looper until the WebView has evaluated something (up to 10 s); null if nothing. */
    static String evaluated(WebView webView, String notEqualTo) throws InterruptedException {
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
                // A log matches only on the event name, the record_type code and the exact message
                // together.
                if ("sesdk_recordLog".equals(event.optString("_event_name")) && record != null
                        && record.optInt("record_type") == code && message.equals(record.optString("record_message"))) {
                    return record;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void appDataIsEvaluatedInTheWebView() throws Exception {
        WebView webView = pageWithBridge(bridge);
        // Logging in first gives the answer a known _account_id to check.
        TorleLia.getInstance().login("js-account");

        bridge.getSEAppData(SCHEME + "?jsFunction=window.app.onData");

        String js = evaluated(webView, null);
        assertNotNull("nothing evaluated", js);
        assertTrue(js, js.startsWith("window.app.onData('") && js.endsWith("')"));
        // Drops the function prefix and the closing quote and parenthesis, two characters, leaving
        // the escaped JSON literal.
        String literal = js.substring("window.app.onData('".length(), js.length() - 2);
        // Undoes the escaping of quotes and backslashes inside the single-quoted literal before
        // parsing.
        JSONObject data = new JSONObject(literal.replace("\\'", "'").replace("\\\\", "\\"));
        assertEquals(SdkTestSupport.APP_KEY, data.getString("_appkey"));
        assertEquals(TorleLia.getInstance().getDistinctId(), data.getString("_distinct_id"));
        assertEquals(SdkGlobal.getInstance().getDeviceIdInfo().getUuid(), data.getString("_uuid"));
        assertEquals("js-account", data.getString("_account_id"));
        assertEquals(SdkGlobal.getInstance().getSessionId(), data.getString("_session_id"));
        assertEquals(1, data.getInt("_package_type"));
        JSONObject properties = data.getJSONObject("properties");
        assertEquals(SdkTestSupport.app().getPackageName(), properties.getString("_package_name"));
        assertTrue(properties.has("_network_type"));
        // The success log must quote the exact script that was evaluated.
        assertNotNull(recordLog(20012, "send appData to js success! jsCode :" + js));
    }

    @Test
    public void refusedRequestsEvaluateNothingAndLog20010() throws Exception {
        // Each row pairs a refused request with its expected log message: empty input, a non-sesdk
        // scheme, no jsFunction, and a jsFunction that is not a plain function name.
        String[][] refused = {
                {"", "get Js scheme is null"},
                {"https://example.invalid/getSEAppData?jsFunction=onData", "scheme is illegal"},
                {SCHEME, "js function is null"},
                {SCHEME + "?jsFunction=alert(document.cookie)", "js function is illegal"},
        };
        for (String[] request : refused) {
            // A fresh WebView per request means a null last script proves nothing was evaluated
            // for this request.
            WebView webView = pageWithBridge(bridge);
            bridge.getSEAppData(request[0]);
            // One idle runs anything the bridge posted, so a late evaluation would still show up
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(request[0], shadowOf(webView).getLastEvaluatedJavascript());
            assertNotNull("no 20010 for " + request[0], recordLog(20010, request[1]));
        }
    }
}
