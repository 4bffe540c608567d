package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.event.AdEvent;
import app.event.TrackEventType;
import app.store.EventDbManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;
import torlelia.sdk.TorleLia;

/** In debug (test) mode events go through the debug table and EventReporter to the debug endpoint. */
@RunWith(RobolectricTestRunner.class)
public class DebugReportingTest {

    /**
     * Counts the rows for one event id in the given table. Only the event id is bound as a
     * parameter; the table name is pasted into the SQL, so callers pass the fixed table names used
     * here. count(*) always yields one row, so moveToFirst needs no check.
     */
    private static int rows(String table, String eventId) {
        try (Cursor c = EventDbManager.getInstance().dbHelper.getReadableDatabase()
                .rawQuery("select count(*) from " + table + " where eventId = ?", new String[]{eventId})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void debugModeEventReachesTheDebugEndpointAndLeavesNoRow() throws Exception {
        // the app builds its options with setTestMode(true)
        StandInServer server = SdkTestSupport.start((standIn, options) -> options.testMode = true);
        AdEvent event = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "debug_event", null,
                new JSONObject().put("step", 1), null);
        TorleLia.getInstance().trackEvent(event);
        JSONObject received = server.waitForEvent("debug_event", 15000);
        assertNotNull(received);
        assertEquals(event.getEventId(), received.getString("_event_id"));
        assertTrue(server.requestCount(StandInServer.RECEIVE_DEBUG) > 0);
        // Delivery and row deletion are separate steps, so the row may still exist just after the
        // server has the event; poll up to 10 s for it to go.
        long deadline = System.currentTimeMillis() + 10000;
        while (rows("se_debug_track_event", event.getEventId()) > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(0, rows("se_debug_track_event", event.getEventId()));
        // The event must not have been left in the normal table either.
        assertEquals(0, rows("se_track_event", event.getEventId()));
    }

    @Test
    public void debugEventsTrackedTogetherAreEachSentOnce() throws Exception {
        // each stored debug event starts a flush; overlapping flushes must not pick up the same rows
        StandInServer server = SdkTestSupport.start((standIn, options) -> options.testMode = true);
        for (int i = 0; i < 30; i++) {
            TorleLia.getInstance().trackEvent(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, "burst", null, null, null));
        }
        long deadline = System.currentTimeMillis() + 15000;
        while (burst(server) < 30 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // After the count reaches 30, wait a little longer so that a duplicate from an overlapping
        // flush would still be counted and fail the equality.
        Thread.sleep(500);
        assertEquals(30, burst(server));
    }

    private static long burst(StandInServer server) {
        return server.receivedEvents().stream().filter(e -> "burst".equals(e.optString("_event_name"))).count();
    }
}
