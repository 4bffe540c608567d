package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.await;

import android.database.Cursor;

import app.event.AdEvent;
import app.event.TrackEventType;
import app.store.EventDbManager;
import app.tracking.PrefUtils;
import app.tracking.SettingsCache;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;
import torlelia.sdk.TorleLia;

/** With the settings' TCP switch on, events go over TCP. */
@RunWith(RobolectricTestRunner.class)
public class TcpReportingTest {
    private StandInServer server;
    private final TorleLia sdk = TorleLia.getInstance();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        // the settings the SDK keeps from the rule server
        PrefUtils.putString("setting_data", new JSONObject().put("tcpSwitch", 1).toString());
        // Reloads the cache so the switch applies before any event is tracked.
        SettingsCache.refresh();
    }

    private static int rows(String table, String eventId) {
        try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase()
                .rawQuery("select count(*) from " + table + " where eventId = ?", new String[]{eventId})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Returns events with the given name whose custom property contains the value. The null check
     * comes first, so events without custom_properties are skipped.
     */
    private List<JSONObject> received(String name, String customKey, String customValue) {
        return server.receivedEvents().stream()
                .filter(e -> name.equals(e.optString("_event_name")) && e.optJSONObject("custom_properties") != null
                        && e.optJSONObject("custom_properties").optString(customKey).contains(customValue))
                .collect(Collectors.toList());
    }

    @Test
    public void eventsGoOverTcpAndTheirRowsAreDeleted() throws Exception {
        // This is a baseline, since start-up reports may already have used TCP; the test checks
        // only for an increase.
        int tcpBefore = server.tcpRequestCount(StandInServer.RECEIVE);
        AdEvent event = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "over_tcp", null, null,
                new JSONObject().put("via", "tcp"));
        sdk.trackEvent(event);
        assertNotNull(await("over_tcp"));
        // Exactly one copy must arrive, so a repeated TCP send of the same row would fail here.
        assertEquals(1, received("over_tcp", "via", "tcp").size());
        assertTrue(server.tcpRequestCount(StandInServer.RECEIVE) > tcpBefore);
        long deadline = System.currentTimeMillis() + 10000;
        while (rows("se_track_event", event.getEventId()) > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(0, rows("se_track_event", event.getEventId()));
    }

    /** An empty reply is no receipt: the row stays for a later send instead of being deleted. */
    @Test
    public void batchAnsweredWithAnEmptyReplyIsKept() throws Exception {
        server.replyRaw(StandInServer.RECEIVE, "");
        try {
            AdEvent event = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "empty_reply", null, null, null);
            sdk.trackEvent(event);
            // wait for the answered send: the row marked for retry (3), or gone
            long deadline = System.currentTimeMillis() + 10000;
            int state = -1;
            boolean stored = false;
            // The loop ends on state 3, on the row vanishing after it was once seen, or at the
            // deadline. stored keeps the -1 from before the row is written from ending the wait
            // early.
            while (state != 3 && !(stored && state == -1) && System.currentTimeMillis() < deadline) {
                TorleLia.getInstance().reportEventImmediately();
                Thread.sleep(100);
                state = ReportingTest.state("se_track_event", event.getEventId());
                stored |= state >= 0;
            }
            // The extra half second gives a wrong deletion time to happen before the count is
            // checked.
            Thread.sleep(500);
            assertEquals(1, rows("se_track_event", event.getEventId()));
        } finally {
            server.replyRaw(StandInServer.RECEIVE, null);
        }
    }

    @Test
    public void eventsFallBackToHttpAfterRepeatedTcpFailures() throws Exception {
        int httpPort = server.httpPort();
        // the stand-in without its TCP listener: every TCP send fails
        server.stop();
        server.start(httpPort, -1);
        try {
            sdk.trackEvent(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "tcp_fallback", null, null, null));
            assertNotNull(await("tcp_fallback"));
        } finally {
            server.stop();
            server.start(httpPort, 80);
            // TCP stays off for the rest of the process; turn it on again for the other test
            EventReporter2.setTcpEnabled(EventReporter2.getInstance(), true);
            // The failure count is cleared too, so the next test starts counting TCP failures from
            // zero.
            EventReporter2.getInstance().failCount = 0;
        }
    }
}
