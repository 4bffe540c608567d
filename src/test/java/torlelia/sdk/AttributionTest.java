package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import app.remote.AttributionPoller;
import app.tracking.PrefUtils;
import app.tracking.SettingsCache;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/**
 * Attribution as an app gets it: a RequestCallback set on the options with setHandler before
 * initialize, asked over HTTP (AttributionPoller) once the install event is sent.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttributionTest {
    /** The device's Android ID, which the attribution request carries as _android_id. */
    private static final String ANDROID_ID = "a7f3c91e55d20b48";
    /** What the handler was called with: a JSONObject (onSuccess) or an Integer (onFailure). */
    private static final BlockingQueue<Object> RESULTS = new LinkedBlockingQueue<>();

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The Android ID is set before preInit so the attribution request carries it. This works
        // only if this class starts the SDK first.
        server = SdkTestSupport.start((stand, options) -> {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, ANDROID_ID);
            options.setHandler(AttributionTest.recordingTo(RESULTS));
        });
    }

    /** The app's attribution handler: each result (data or failure code) is added to results. */
    static RequestCallback recordingTo(BlockingQueue<Object> results) {
        return new RequestCallback() {
            @Override
            public void onSuccess(JSONObject conf) {
                results.add(conf);
            }

            @Override
            public void onFailure(int code) {
                results.add(code);
            }
        };
    }

    /**
     * Runs first under NAME_ASCENDING, because it waits for the request that start-up's install
     * event triggers.
     */
    @Test
    public void a_attributionPolledUntilReadyThenCalledBackAndCached() throws Exception {
        // No record yet: the stand-in answers "not ready" to the request that follows the install.
        long deadline = System.currentTimeMillis() + 30000;
        // Flushes until the install is sent and the request follows it.
        while (server.requestCount(StandInServer.ATTRIBUTION) == 0 && System.currentTimeMillis() < deadline) {
            TorleLia.getInstance().reportEventImmediately();
            Thread.sleep(200);
        }
        assertTrue("attribution not asked", server.requestCount(StandInServer.ATTRIBUTION) > 0);
        assertEquals(ANDROID_ID, new JSONObject(server.lastRequest(StandInServer.ATTRIBUTION)).optString("_android_id"));
        assertNull("called back before the record existed", RESULTS.poll());

        JSONObject userData = new JSONObject().put("channel", "standin").put("campaign", "spring");
        // The handler gets only the user_data object, not the whole answer.
        server.putAttribution(ANDROID_ID, new JSONObject().put("ua_data", new JSONObject().put("user_data", userData)));
        Object result = RESULTS.poll(15, TimeUnit.SECONDS);
        assertTrue("onSuccess expected, got " + result, result instanceof JSONObject);
        assertEquals(userData.toString(), result.toString());
        // At least two requests: the "not ready" one plus the one that found the record.
        assertTrue(server.requestCount(StandInServer.ATTRIBUTION) >= 2);
        assertEquals(userData.toString(), String.valueOf(TorleLia.getInstance().getAttribution()));
    }

    @Test
    public void b_pollLimitReachedGives1002() throws Exception {
        // Drops results left by the earlier test.
        RESULTS.clear();
        server.putAttribution(ANDROID_ID, null);
        // the limit comes from the settings the SDK stored
        PrefUtils.putString("setting_data", new JSONObject().put("attributionPollLimit", 2).toString());
        SettingsCache.refresh();
        int asked = server.requestCount(StandInServer.ATTRIBUTION);
        new AttributionPoller().requestAttribution();
        assertEquals(1002, RESULTS.poll(10, TimeUnit.SECONDS));
        // With the record removed, each request is "not ready": exactly 2 are made, then 1002 is
        // reported.
        assertEquals(asked + 2, server.requestCount(StandInServer.ATTRIBUTION));
    }

    @Test
    public void c_afterAttributionWindowGives1004WithoutAsking() throws Exception {
        RESULTS.clear();
        // Moves the first request 16 days back, outside the window, so 1004 comes without a
        // request.
        PrefUtils.putLong("first_request_attr_time", System.currentTimeMillis() - 16L * 24 * 3600 * 1000);
        int asked = server.requestCount(StandInServer.ATTRIBUTION);
        DataCollationManager.getInstance().requestAttribution();
        assertEquals(1004, RESULTS.poll(5, TimeUnit.SECONDS));
        // Gives a stray request time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(asked, server.requestCount(StandInServer.ATTRIBUTION));
    }
}
