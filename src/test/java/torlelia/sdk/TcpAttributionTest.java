/*
 * Checks attribution when settings stored before start-up turn TCP on. The first test polls until
 * the StandInServer gets an attribution request over TCP. It then adds a record for the device and
 * expects the handler and getAttribution to yield its user_data. The second test points the TCP
 * host at an address where nothing listens and expects one HTTP request and a successful result.
 * Tests run in name order and share the RESULTS queue.
 */
package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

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

/** Attribution with settings tcpSwitch 1: asked through TcpRequestManager, HTTP when TCP fails. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TcpAttributionTest {
    /**
     * Written into secure settings at start-up; the request must carry it as _android_id, and the
     * server record is stored under it.
     */
    private static final String ANDROID_ID = "3e9b17c0d4f28a65";
    /**
     * Static so both tests share it; the handler from AttributionTest.recordingTo puts each result
     * into it.
     */
    private static final BlockingQueue<Object> RESULTS = new LinkedBlockingQueue<>();

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The callback writes the device id and the stored settings, then refreshes SettingsCache,
        // so the SDK starts with tcpSwitch 1.
        server = SdkTestSupport.start((stand, options) -> {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, ANDROID_ID);
            // settings an earlier start stored: TCP on
            PrefUtils.init(RuntimeEnvironment.getApplication());
            PrefUtils.putString("setting_data", "{\"tcpSwitch\":1}");
            SettingsCache.refresh();
            options.setHandler(AttributionTest.recordingTo(RESULTS));
        });
    }

    @Test
    public void a_attributionOverTcpPolledUntilReady() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // Calls reportEventImmediately every 200 ms, for up to 30 s, until the first TCP
        // attribution request arrives.
        while (server.tcpRequestCount(StandInServer.ATTRIBUTION) == 0 && System.currentTimeMillis() < deadline) {
            TorleLia.getInstance().reportEventImmediately();
            Thread.sleep(200);
        }
        assertTrue("attribution not asked over TCP", server.tcpRequestCount(StandInServer.ATTRIBUTION) > 0);
        assertEquals(ANDROID_ID, new JSONObject(server.lastRequest(StandInServer.ATTRIBUTION)).optString("_android_id"));
        // No record exists yet, so the handler must not have been called.
        assertNull("called back before the record existed", RESULTS.poll());

        JSONObject userData = new JSONObject().put("channel", "tcp-standin");
        // The record is stored under the device id; the handler must get the inner user_data
        // object.
        server.putAttribution(ANDROID_ID, new JSONObject().put("ua_data", new JSONObject().put("user_data", userData)));
        Object result = RESULTS.poll(15, TimeUnit.SECONDS);
        assertEquals(userData.toString(), String.valueOf(result));
        assertTrue(server.tcpRequestCount(StandInServer.ATTRIBUTION) >= 2);
        // Equal counts mean every attribution request so far went over TCP.
        assertEquals(server.tcpRequestCount(StandInServer.ATTRIBUTION), server.requestCount(StandInServer.ATTRIBUTION));
        assertEquals(userData.toString(), String.valueOf(TorleLia.getInstance().getAttribution()));
    }

    @Test
    public void b_tcpFailuresFallBackToHttp() throws Exception {
        // Drops results left by the first test.
        RESULTS.clear();
        // nothing listens on this loopback address: every TCP attempt is refused
        PrefUtils.putString("setting_data", "{\"tcpSwitch\":1,\"tcpAttributionHost\":\"127.0.0.2\"}");
        SettingsCache.refresh();
        // Counts before the request, so the changes can be compared.
        int overTcp = server.tcpRequestCount(StandInServer.ATTRIBUTION);
        int all = server.requestCount(StandInServer.ATTRIBUTION);
        DataCollationManager.getInstance().requestAttribution();
        Object result = RESULTS.poll(15, TimeUnit.SECONDS);
        assertTrue("onSuccess expected, got " + result, result instanceof JSONObject);
        assertEquals(overTcp, server.tcpRequestCount(StandInServer.ATTRIBUTION));
        // TCP count unchanged and total up by one: exactly one request, and it went over HTTP.
        assertEquals(all + 1, server.requestCount(StandInServer.ATTRIBUTION));
    }
}
