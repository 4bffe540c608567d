/*
 * Checks deep links through the public SDK: a deferred link answered at first start-up, the error
 * when the server has no record, and links opened at run time. setUp seeds the device ID and a
 * server record before initialize, keeps the first deferred result in a static field, and installs
 * a fresh open-link callback for each test. Run-time links are checked both by the callback's code
 * and result and by the _appReEngagement event the server later receives.
 */
package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.await;

import android.net.Uri;
import android.provider.Settings;

import app.model.DeepLinkResult;
import app.remote.DelayDeeplinkFetcher;
import app.util.PrefsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/**
 * Deep links as an app gets them: the deferred one asked on a new user's first start (callback set
 * with setDelayDeepLinkCallback before initialize), and openDeepLink with setDeepLinkCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Written into Settings.Secure before initialize and used as the key of the server's deep-link
     * record, so the deferred request must carry it to be answered.
     */
    private static final String ANDROID_ID = "5be1d07c93a4f226";
    /** What the deferred deep-link callback got: a JSONObject (onSuccess) or an Integer (onError). */
    private static final BlockingQueue<Object> DEFERRED = new LinkedBlockingQueue<>();
    /** The deferred deep-link result of the start-up. */
    private static Object firstStart;

    private StandInServer server;
    private final TorleLia sdk = TorleLia.getInstance();
    /**
     * Each entry holds the callback's code and result; JUnit makes a new test instance per test,
     * so the list starts empty each time.
     */
    private final List<Object[]> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs only on the call that starts the server; later setUp calls reuse the running SDK
        // and skip it.
        server = SdkTestSupport.start((stand, options) -> {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, ANDROID_ID);
            try {
                // JSONObject.put declares a checked exception, which a BiConsumer cannot throw,
                // hence the wrap.
                stand.putDeepLink(ANDROID_ID, new JSONObject().put("turl_id", "turl-77").put("sedp_link", "promo/spring"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            TorleLia.getInstance().setDelayDeepLinkCallback(new AttributionCallback() {
                @Override
                public void onError(int code) {
                    DEFERRED.add(code);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    DEFERRED.add(result);
                }
            });
        });
        // Only the first setUp takes the start-up result off the queue; if the poll times out, the
        // next setUp tries again.
        if (firstStart == null) {
            // asked during initialize, which waits for the answer
            firstStart = DEFERRED.poll(5, TimeUnit.SECONDS);
        }
        sdk.setDeepLinkCallback((code, result) -> opened.add(new Object[] {code, result}));
    }

    @Test
    public void deferredDeepLinkOnFirstStart() throws Exception {
        assertTrue("onSuccess expected, got " + firstStart, firstStart instanceof JSONObject);
        assertEquals("promo/spring", ((JSONObject) firstStart).optString("sedp_link"));
        assertEquals(ANDROID_ID, new JSONObject(server.lastRequest(StandInServer.DEEPLINK)).optString("_android_id"));
        // The turl_id from the deferred answer must be saved in the SDK's preferences.
        assertEquals("turl-77", PrefsManager.getInstance().getString("turl_id", ""));
    }

    @Test
    public void deferredDeepLinkWithoutRecordGivesError() throws Exception {
        server.putDeepLink(ANDROID_ID, null); // no record for the device any more
        // Asks again directly; with the record gone the callback must report code 1106 within one
        // second.
        new DelayDeeplinkFetcher().fetchDeeplink();
        assertEquals(1106, DEFERRED.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void openDeepLinkCallsBackAndTracksReEngagement() throws Exception {
        // The sedp_link holds an encoded slash, and campaign is an extra parameter that should
        // land in the custom params.
        String link = "demoapp://open?se_from=urlscheme&sedp_link=shop%2Fitem&turl_id=t-901&campaign=summer";
        sdk.openDeepLink(Uri.parse(link));
        assertEquals(1, opened.size());
        assertEquals(0, opened.get(0)[0]);
        DeepLinkResult result = (DeepLinkResult) opened.get(0)[1];
        // The link comes back still percent-encoded, not decoded to a slash.
        assertEquals("shop%2Fitem", result.getSedpLink());
        assertEquals("t-901", result.getTurlId());
        assertEquals("urlscheme", result.getFrom());
        assertEquals("summer", result.getCustomParams().get("campaign"));

        // The same link is also reported as an _appReEngagement event carrying the full URL.
        JSONObject props = awaitReEngagement("t-901");
        assertNotNull("_appReEngagement not received", props);
        assertEquals(link, props.optString("_deeplink_url"));
        assertEquals("shop%2Fitem", props.optString("_sedp_link"));
    }

    @Test
    public void refusedDeepLinksCallBackTheirCodeAndTrackNothing() throws Exception {
        // Expected codes in order: 1 for the empty URI, then 2 each for a link with no se_from or
        // sedp_link, one with se_from=mail, one with no sedp_link, and an https link.
        sdk.openDeepLink(Uri.parse(""));
        sdk.openDeepLink(Uri.parse("demoapp://open?campaign=x&turl_id=t-bad1"));
        sdk.openDeepLink(Uri.parse("demoapp://open?se_from=mail&sedp_link=a&turl_id=t-bad2"));
        sdk.openDeepLink(Uri.parse("demoapp://open?se_from=urlscheme&turl_id=t-bad3"));
        sdk.openDeepLink(Uri.parse("https://evil.example/x?se_from=links&sedp_link=a&turl_id=t-bad4"));
        int[] codes = opened.stream().mapToInt(o -> (Integer) o[0]).toArray();
        assertEquals("[1, 2, 2, 2, 2]", java.util.Arrays.toString(codes));
        assertTrue(opened.stream().allMatch(o -> o[1] == null));

        // a valid link opened after them arrives; none of the refused ones came before it
        sdk.openDeepLink(Uri.parse("demoapp://open?se_from=urlscheme&sedp_link=a&turl_id=t-ok"));
        assertNotNull(awaitReEngagement("t-ok"));
        // No received event may carry a refused link's URL, checked once the later valid link has
        // arrived.
        for (JSONObject event : server.receivedEvents()) {
            JSONObject props = event.optJSONObject("properties");
            assertTrue(props == null || !props.optString("_deeplink_url").contains("t-bad"));
        }
    }

    /** Flushes and polls (up to 15 s) for the _appReEngagement event of that turl_id; its properties. */
    private JSONObject awaitReEngagement(String turlId) throws Exception {
        // Matches on the _turl_id property so events from other tests' links are skipped.
        JSONObject event = await("_appReEngagement", e -> e.optJSONObject("properties") != null
                && turlId.equals(e.optJSONObject("properties").optString("_turl_id")), 15000);
        return event == null ? null : event.getJSONObject("properties");
    }
}
