/*
 * Checks that an attribution saved by an earlier run is handed to the app at start-up without any
 * attribution request. Preferences are seeded before initialize, then the handler, the SDK getter
 * and the server's request count are checked after the install event arrives.
 */
package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.tracking.PrefUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/** A restart with an attribution cached by an earlier run replays it without asking the server. */
@RunWith(RobolectricTestRunner.class)
public class AttributionCacheTest {

    @Test
    public void cachedAttributionIsReplayedAtStart() throws Exception {
        String cached = "{\"channel\":\"cached-run\"}";
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The lambda runs only when this call starts the server, so the cache is seeded only on
        // the JVM's first start.
        StandInServer server = SdkTestSupport.start((stand, options) -> {
            PrefUtils.init(RuntimeEnvironment.getApplication());
            PrefUtils.putString("attribution_cache", cached);
            options.setHandler(AttributionTest.recordingTo(results));
        });
        // String.valueOf turns a timed-out null poll into "null", so a missing callback fails with
        // a readable mismatch.
        assertEquals(cached, String.valueOf(results.poll(10, TimeUnit.SECONDS)));
        assertEquals(cached, String.valueOf(TorleLia.getInstance().getAttribution()));

        // the install goes out, and still no attribution request follows
        long deadline = System.currentTimeMillis() + 15000;
        JSONObject install = null;
        while (install == null && System.currentTimeMillis() < deadline) {
            TorleLia.getInstance().reportEventImmediately();
            install = server.waitForEvent("_appInstall", 200);
        }
        assertNotNull("_appInstall not received", install);
        // Gives any attribution request that follows the install time to reach the server before
        // it is counted.
        Thread.sleep(500);
        assertEquals(0, server.requestCount(StandInServer.ATTRIBUTION));
        assertNull(results.poll());
    }
}
