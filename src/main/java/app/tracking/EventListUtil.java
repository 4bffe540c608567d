/*
 * Turns events into a comma-separated list of single-quoted event IDs, so IDs a and b give
 * "'a','b'". Null entries are skipped. A list with no non-null events yields null rather than an
 * empty string.
 */
package app.tracking;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.store.Event;
import app.util.CheckUtils;

public abstract class EventListUtil {
    public static String joinEventIds(List<Event> eventList) {
        ArrayList<String> eventIds = new ArrayList<>();
        for (Event event : eventList) {
            if (CheckUtils.isNotNull(event)) {
                eventIds.add("'" + event.eventId + "'");
            }
        }

        String ids = null;
        if (eventIds.size() > 0) {
            ids = TextUtils.join(",", eventIds);
        }
        return ids;
    }
}
