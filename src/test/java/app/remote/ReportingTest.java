package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.await;

import android.database.Cursor;
import android.os.SystemClock;

import app.event.AdEvent;
import app.event.TrackEventType;
import app.store.EventDbManager;
import app.tracking.PrefUtils;
import app.tracking.SettingsCache;

import event.UserDeleteType;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;
import torlelia.sdk.TorleLia;

/** Events tracked through TorleLia, stored, reported over HTTP and removed once the stand-in has them. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    private StandInServer server;
    /**
     * The SDK singleton, shared by every test in the process.
     */
    private final TorleLia sdk = TorleLia.getInstance();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
    }

    /** Stores settings as the rule fetch does and loads them; a key left out keeps its value. */
    private static void settings(JSONObject values) {
        // The refresh after this write makes the cache load the new JSON.
        PrefUtils.putString("setting_data", values.toString());
        SettingsCache.refresh();
    }

    private void track(String name) {
        sdk.trackEvent(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, name, null, null, null));
    }

    /** The state of the stored row, -1 when there is none. */
    static int state(String table, String eventId) {
        // Only the event id is bound; the table name is concatenated into the query, so callers
        // pass the fixed table names used here. moveToFirst is false when no row matches, which
        // gives -1.
        try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase()
                .rawQuery("select state from " + table + " where eventId = ?", new String[]{eventId})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static int state(String eventId) {
        return state("se_track_event", eventId);
    }

    /**
     * Returns true once the row reaches the wanted state, and false after 15 s. Each round calls
     * reportEventImmediately, so a row waiting for a later send is retried at once. For example,
     * waiting for -1 succeeds once the delivered row has been deleted.
     */
    private static boolean waitForState(String eventId, int state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (state(eventId) != state) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            TorleLia.getInstance().reportEventImmediately();
            Thread.sleep(200);
        }
        return true;
    }

    @Test
    public void trackedEventsGoOverHttpAndTheirRowsAreDeleted() throws Exception {
        AdEvent first = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "batch_a", null,
                new JSONObject().put("score", 7), new JSONObject().put("tier", "gold"));
        AdEvent second = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "batch_b", null, null, null);
        sdk.trackEvent(first);
        sdk.trackEvent(second);

        // await returns the received event by name; null means it did not arrive, which the
        // assertNotNull checks catch.
        JSONObject a = await("batch_a");
        assertNotNull(await("batch_b"));
        assertNotNull(a);
        assertEquals(first.getEventId(), a.getString("_event_id"));
        assertEquals(7, a.getJSONObject("properties").getInt("score"));
        assertEquals("gold", a.getJSONObject("custom_properties").getString("tier"));
        // The caller set only score, so _si shows a key added on the way to the server.
        assertTrue(a.getJSONObject("properties").has("_si"));
        // Both rows must be deleted after delivery, not merely sent.
        assertTrue(waitForState(first.getEventId(), -1));
        assertTrue(waitForState(second.getEventId(), -1));
    }

    @Test
    public void reachingTheEventLimitReportsWithoutAFlush() throws Exception {
        // At the limit the periodic task also restarts with the settings' period: an hour here.
        settings(new JSONObject().put("eventLimit", 1).put("pollIntervalSeconds", 3600));
        // the start-up's own reports (install, start, delayed start task) end within a second
        Thread.sleep(1000);
        track("at_limit");
        // No flush is called and 3 s is short next to the hour-long period, so arrival shows that
        // the limit triggered the report.
        assertNotNull(server.waitForEvent("at_limit", 3000));
    }

    @Test
    public void periodicTaskReportsWithoutAFlush() throws Exception {
        // A report at the limit restarts the periodic task with the settings' period, 1 s here.
        settings(new JSONObject().put("eventLimit", 1).put("pollIntervalSeconds", 1));
        // This event hits the limit of 1, which restarts the periodic task with the 1 s period.
        track("periodic_setup");
        assertNotNull(await("periodic_setup"));
        // With the limit raised to 1000, the next event can no longer trigger a report by count,
        // so only the 1 s periodic task can deliver it.
        settings(new JSONObject().put("eventLimit", 1000));
        track("periodic_event");
        assertNotNull(server.waitForEvent("periodic_event", 10000));
    }

    @Test
    public void eventsAreKeptWhileTheServerIsDownAndSentOnceItIsBack() throws Exception {
        int httpPort = server.httpPort();
        int tcpPort = server.tcpPort();
        server.stop();
        boolean restarted = false;
        try {
            AdEvent event = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "while_down", null, null, null);
            sdk.trackEvent(event);
            // State 3 is the stored row, marked for a later send after the failed attempt.
            assertTrue("row not marked for retry", waitForState(event.getEventId(), 3));
            server.start(httpPort, tcpPort);
            restarted = true;
            JSONObject received = await("while_down");
            assertNotNull(received);
            assertEquals(event.getEventId(), received.getString("_event_id"));
            assertTrue(waitForState(event.getEventId(), -1));
        } finally {
            // The server is restarted on every path, so a failed assertion does not leave later
            // tests without a server.
            if (!restarted) {
                server.start(httpPort, tcpPort);
            }
        }
    }

    @Test
    public void timedEventCarriesTheDurationBetweenStartAndFinish() throws Exception {
        sdk.eventStart("timed_step");
        // Under Robolectric SystemClock.sleep moves the SDK's clock (SystemClock.elapsedRealtime).
        SystemClock.sleep(300);
        // The finish sends the event with a _duration measured from eventStart. With 300 ms slept
        // on the moved clock it must be at least 300, and the 10 s upper bound leaves room for
        // time spent on other threads.
        sdk.eventFinish("timed_step", new JSONObject().put("stage", 2));
        JSONObject event = await("timed_step");
        assertNotNull(event);
        long duration = event.getJSONObject("properties").getLong("_duration");
        assertTrue("duration " + duration, duration >= 300 && duration < 10000);
        assertEquals(2, event.getJSONObject("custom_properties").getInt("stage"));
    }

    @Test
    public void userEventsNameTheirOperation() throws Exception {
        // Each user call is expected to arrive as an event named after its operation. The two
        // delete types give two different names.
        sdk.userInit(new JSONObject().put("u_init", 1));
        sdk.userAppend(new JSONObject().put("u_tags", new JSONArray().put("a")));
        sdk.userUpdate(new JSONObject().put("u_level", 4));
        sdk.userAdd(new JSONObject().put("u_coins", 10));
        sdk.userUnset("u_level", "u_coins");
        sdk.userDelete(UserDeleteType.DELETE_BY_ACCOUNTID);
        sdk.userDelete(UserDeleteType.DELETE_BY_VISITORID);
        assertEquals(1, await("userInit").getJSONObject("properties").getInt("u_init"));
        assertEquals("a", await("userAppend").getJSONObject("properties").getJSONArray("u_tags").getString(0));
        assertEquals(4, await("userUpdate").getJSONObject("properties").getInt("u_level"));
        assertEquals(10, await("userAdd").getJSONObject("properties").getInt("u_coins"));
        // The exact shape of the unset payload is not pinned; the test only needs an unset key to
        // appear in it.
        assertTrue(await("userUnset").getJSONObject("properties").toString().contains("u_coins"));
        assertNotNull(await("userDeleteByAccountId"));
        assertNotNull(await("userDeleteByVisitorId"));
    }

    @Test
    public void eventWithoutNameIsDropped() throws Exception {
        // A nameless event must be dropped both by trackEvent and by a timed finish with an empty
        // name.
        sdk.trackEvent(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "", null, null,
                new JSONObject().put("marker", "nameless")));
        sdk.eventFinish("", new JSONObject().put("marker", "nameless"));
        // A named event tracked afterwards serves as a marker. Once it has arrived, the scan below
        // checks everything received so far for the nameless marker.
        sdk.trackEvent(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "after_nameless", null, null, null));
        assertNotNull(await("after_nameless"));
        for (JSONObject event : server.receivedEvents()) {
            JSONObject custom = event.optJSONObject("custom_properties");
            assertTrue("nameless event sent: " + event, custom == null || !"nameless".equals(custom.optString("marker")));
        }
    }

    @Test
    public void storedRecordLogIsSentOnceAndDeleted() throws Exception {
        // the settings the SDK keeps from the rule server: record logs are stored (dbMode 1)
        settings(new JSONObject().put("dbMode", 1));
        // an ad impression makes record log 20024, sent together with the other stored rows
        sdk.trackEvent(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION, "", null,
                new JSONObject().put("_currency_type", "XTS").put("_ad_ecpm", 2.5), null));
        // Matches only this impression's record log: type 20024 with a message naming the XTS
        // currency passed in, so record logs from start-up or from other tests do not count.
        Predicate<JSONObject> log = e -> "sesdk_recordLog".equals(e.optString("_event_name"))
                && e.optJSONObject("custom_properties").optInt("record_type") == 20024
                && e.optJSONObject("custom_properties").optString("record_message").contains("XTS");
        JSONObject received = await(log);
        assertNotNull(received);
        // Exactly one copy is allowed; a second send of the same stored row would make this 2.
        assertEquals(1, server.receivedEvents().stream().filter(log).count());
        String eventId = received.getString("_event_id");
        long deadline = System.currentTimeMillis() + 10000;
        // The row is deleted after the receipt, so poll up to 10 s for it to leave se_record_log.
        while (state("se_record_log", eventId) != -1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(-1, state("se_record_log", eventId));
    }

    /** A reply that is not JSON is no receipt: after its retries the record log is kept (state 3). */
    @Test
    public void recordLogAnsweredWithAnUnreadableReplyIsKept() throws Exception {
        settings(new JSONObject().put("dbMode", 1));
        server.replyRaw(StandInServer.RECEIVE, "not json");
        try {
            sdk.trackEvent(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION, "", null,
                    new JSONObject().put("_currency_type", "XBB").put("_ad_ecpm", 1.5), null));
            int state = -1;
            long deadline = System.currentTimeMillis() + 10000;
            while (state != 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                // The row is found by its data rather than its id, since the test never learns the
                // record log's event id; XBB appears only in this test.
                try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase().rawQuery(
                        "select state from se_record_log where eventData like ?", new String[]{"%XBB%"})) {
                    state = c.moveToFirst() ? c.getInt(0) : -1;
                }
            }
            assertEquals(3, state);
        } finally {
            // null restores normal replies, so later tests get JSON receipts again.
            server.replyRaw(StandInServer.RECEIVE, null);
        }
    }
}
