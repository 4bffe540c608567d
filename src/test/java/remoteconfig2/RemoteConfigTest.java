package remoteconfig2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.tracking.PrefUtils;
import app.tracking.SettingsCache;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import model.CustomEventModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;
import torlelia.sdk.TorleLia;

/**
 * Remote config as an app uses it after TorleLia.initialize, against the stand-in holding params
 * for the test app key. Each test uses its own keys, since the store is shared by the class.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * This is the limit for each callback or record wait, so a fetch that never calls back fails
     * instead of hanging.
     */
    private static final long WAIT_MS = 15000;

    private StandInServer server;
    private final RemoteConfigManager manager = RemoteConfigManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // Returns once start-up has enabled remote config.
        server = SdkTestSupport.start();
        // The manifest's permission, granted again since Robolectric resets it for each test: the
        // fetch checks it before going to the network.
        shadowOf(SdkTestSupport.app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Builds one served param. entity_id is derived from the group; for example g_color gives
     * g_color_e.
     */
    private static JSONObject param(String name, String value, int from, String group) throws Exception {
        return new JSONObject().put("name", name).put("value", value).put("type", 1).put("from", from)
                .put("group_id", group).put("entity_id", group + "_e").put("status", 1);
    }

    private void serve(JSONObject... params) {
        JSONArray array = new JSONArray();
        for (JSONObject p : params) {
            array.put(p);
        }
        // Publishes the array for the test app key.
        server.putRemoteConfig(SdkTestSupport.APP_KEY, array);
    }

    private Object fetch(String key) throws Exception {
        // Capacity one holds the single callback. The value is wrapped in an array so that a null
        // result can still be queued, since a BlockingQueue rejects null elements.
        BlockingQueue<Object[]> result = new ArrayBlockingQueue<>(1);
        manager.fetchRemoteConfigAsync(key, value -> result.add(new Object[] {value}));
        // poll returns null on timeout, and the assertion turns that into a failure naming the
        // key.
        Object[] got = result.poll(WAIT_MS, TimeUnit.MILLISECONDS);
        assertNotNull("no callback for " + key, got);
        return got[0];
    }

    private Object fetchAll() throws Exception {
        BlockingQueue<Object[]> result = new ArrayBlockingQueue<>(1);
        manager.fetchAllRemoteConfigAsync(value -> result.add(new Object[] {value}));
        Object[] got = result.poll(WAIT_MS, TimeUnit.MILLISECONDS);
        assertNotNull("no callback for fetch all", got);
        return got[0];
    }

    private static int countShunts(StandInServer server, String group) {
        int n = 0;
        for (JSONObject event : server.receivedEvents()) {
            // The group is matched anywhere in the event's JSON, so group names must differ
            // between tests.
            if ("_abtesting_shunt".equals(event.optString("_event_name")) && event.toString().contains(group)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void fetchAsync_callsBackFreshValue_storesIt_andSendsExposureOncePerGroup() throws Exception {
        serve(param("rc_color", "red", 2, "g_color"));

        assertEquals("red", fetch("rc_color"));
        // The second fetch of the same key must not send another exposure; the count below expects
        // 1.
        assertEquals("red", fetch("rc_color"));
        assertEquals("stored for synchronous reads", "red", manager.fastFetchRemoteConfig("rc_color"));

        // A marker tracked after both fetches arrives after any exposure they sent.
        CustomEventModel marker = new CustomEventModel();
        marker.setEventName("rc_marker");
        TorleLia.getInstance().track(marker);
        assertNotNull(SdkTestSupport.await("rc_marker"));
        assertEquals(1, countShunts(server, "g_color"));
    }

    @Test
    public void fetchAllAsync_remoteValuesWin_defaultsFillGaps() throws Exception {
        // Defaults are set before the fetch: all_a has both a default and a served value, and
        // all_b has only a default.
        manager.setRemoteDefaultConfig(new JSONArray()
                .put(new JSONObject().put("name", "all_a").put("value", "def_a"))
                .put(new JSONObject().put("name", "all_b").put("value", 5)));
        serve(param("all_a", "srv_a", 1, "g_all"));

        JSONObject all = (JSONObject) fetchAll();
        assertEquals("srv_a", all.get("all_a"));
        // The default keeps its JSON type, an int here.
        assertEquals(5, all.get("all_b"));
    }

    @Test
    public void fastFetch_readsStoreThenDefaults() throws Exception {
        serve(param("ff_stored", "from_server", 1, "g_ff"));
        fetch("ff_stored");
        // These defaults are set after the stored value arrived, and must not override it.
        manager.setRemoteDefaultConfig(new JSONArray()
                .put(new JSONObject().put("name", "ff_stored").put("value", "default_loses"))
                .put(new JSONObject().put("name", "ff_default").put("value", true)));

        assertEquals("from_server", manager.fastFetchRemoteConfig("ff_stored"));
        assertEquals(true, manager.fastFetchRemoteConfig("ff_default"));
        // A key found in neither the store nor the defaults reads as null.
        assertNull(manager.fastFetchRemoteConfig("ff_nowhere"));
        JSONObject all = manager.fastFetchAllRemoteConfig();
        assertEquals("from_server", all.get("ff_stored"));
        assertEquals(true, all.get("ff_default"));
    }

    @Test
    public void unknownKey_callsBackDefault_orNull() throws Exception {
        serve(param("uk_other", "x", 1, "g_uk"));
        manager.setRemoteDefaultConfig(new JSONArray()
                .put(new JSONObject().put("name", "uk_with_default").put("value", 7)));

        assertEquals(7, fetch("uk_with_default"));
        // This null comes through the wrapped callback value; it is not a timeout.
        assertNull(fetch("uk_without_default"));
    }

    @Test
    public void eventAndUserProperties_areSentInRequestBody() throws Exception {
        serve(param("prop_key", "v", 1, "g_prop"));
        manager.setRemoteConfigEventProperties(new JSONObject().put("level", 3));
        manager.setRemoteConfigUserProperties(new JSONObject().put("vip", true));

        fetch("prop_key");
        // The body of the latest remote config request is parsed, to check that the properties set
        // above went with the fetch.
        JSONObject body = new JSONObject(server.lastRequest(StandInServer.REMOTE_CONFIG));
        assertEquals(SdkTestSupport.APP_KEY, body.getString("_appkey"));
        assertEquals(3, body.getJSONObject("event_properties").getInt("level"));
        assertTrue(body.getJSONObject("user_properties").getBoolean("vip"));

        // The fetch sends its API record (20027) to the stand-in.
        JSONObject record = null;
        long deadline = System.currentTimeMillis() + WAIT_MS;
        // The record arrives as an event some time after the fetch, so received events are
        // rescanned until one carries the fetched key.
        while (record == null && System.currentTimeMillis() < deadline) {
            for (JSONObject event : server.receivedEvents()) {
                JSONObject custom = event.optJSONObject("custom_properties");
                if (custom != null && "prop_key".equals(custom.optString("param_key"))) {
                    record = custom;
                }
            }
            Thread.sleep(100);
        }
        assertNotNull("no API record for the fetch", record);
        assertEquals(20027, record.getInt("record_type"));
        // The record carries the served value of the fetched param.
        assertEquals("v", record.get("value"));
        assertEquals(SdkTestSupport.APP_KEY, record.getString("user_appkey"));
    }

    @Test
    public void standInDown_callsBackStoredValue() throws Exception {
        serve(param("down_key", "kept", 1, "g_down"));
        assertEquals("kept", fetch("down_key"));

        int httpPort = server.httpPort();
        int tcpPort = server.tcpPort();
        server.stop();
        try {
            // With the server stopped, both the single and the bulk fetch must return the value
            // stored by the first fetch.
            assertEquals("kept", fetch("down_key"));
            JSONObject all = (JSONObject) fetchAll();
            assertEquals("kept", all.get("down_key"));
        } finally {
            server.start(httpPort, tcpPort);
        }
    }

    @Test
    public void tcpWhenSettingsSaySo_thenHttpAfterRepeatedTcpErrors() throws Exception {
        // The SDK reaches TCP hosts on port 80 only.
        // With custom domains no settings request is made; the settings arrive as the cached reply.
        PrefUtils.putString("setting_data", "{\"tcpSwitch\":1}");
        SettingsCache.refresh();
        int httpPort = server.httpPort();
        try {
            serve(param("tcp_key", "over_tcp", 1, "g_tcp"));
            int tcpBefore = server.tcpRequestCount(StandInServer.REMOTE_CONFIG);
            int allBefore = server.requestCount(StandInServer.REMOTE_CONFIG);
            assertEquals("over_tcp", fetch("tcp_key"));
            // Both counters must rise by exactly one, so the fetch went over TCP alone with no
            // extra HTTP request.
            assertEquals(tcpBefore + 1, server.tcpRequestCount(StandInServer.REMOTE_CONFIG));
            assertEquals("one request, over TCP", allBefore + 1, server.requestCount(StandInServer.REMOTE_CONFIG));

            // TCP gone, HTTP still up: after repeated TCP errors the fetch goes over HTTP.
            server.stop();
            // -1 leaves out the TCP listener, so each TCP attempt fails while HTTP still answers.
            server.start(httpPort, -1);
            serve(param("tcp_key2", "over_http", 1, "g_tcp"));
            assertEquals("over_http", fetch("tcp_key2"));
        } finally {
            // Turning the switch off and restarting with TCP on port 80 sets the settings and the
            // server back for the tests that follow.
            PrefUtils.putString("setting_data", "{\"tcpSwitch\":0}");
            SettingsCache.refresh();
            server.stop();
            server.start(httpPort, 80);
        }
    }

    @Test
    public void tcpReplyThatIsNotJson_callsBackStoredValue() throws Exception {
        PrefUtils.putString("setting_data", "{\"tcpSwitch\":1}");
        SettingsCache.refresh();
        // Forces the instance's TCP flag on, so this test does not depend on what earlier tests
        // left in it.
        SdkInstance.getInstance().tcpAvailable = true;
        try {
            serve(param("bad_reply_key", "stored", 1, "g_bad_reply"));
            assertEquals("stored", fetch("bad_reply_key"));
            server.replyRaw(StandInServer.REMOTE_CONFIG, "not json");
            int tcpBefore = server.tcpRequestCount(StandInServer.REMOTE_CONFIG);
            assertEquals("stored", fetch("bad_reply_key"));
            assertEquals("stored", ((JSONObject) fetchAll()).get("bad_reply_key"));
            // Both the single and the bulk fetch went over TCP, giving two requests, and each fell
            // back to the stored value.
            assertEquals(tcpBefore + 2, server.tcpRequestCount(StandInServer.REMOTE_CONFIG));
        } finally {
            server.replyRaw(StandInServer.REMOTE_CONFIG, null);
            PrefUtils.putString("setting_data", "{\"tcpSwitch\":0}");
            SettingsCache.refresh();
        }
    }
}
