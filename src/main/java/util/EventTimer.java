package util;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start times of timed events (TorleLia.eventStart); the timer event's duration is read with end.
 */
public abstract class EventTimer {
    private static final Map<String, Long> START_TIMES = new ConcurrentHashMap<>();

    /** Starts (or restarts) the timer of the named event. */
    public static void start(String eventName) {
        if (eventName != null) {
            START_TIMES.put(eventName, SystemClock.elapsedRealtime());
        }
    }

    /** Milliseconds since start for the named event, clearing its timer; 0 when it was not started. */
    public static long end(String eventName) {
        if (eventName == null) {
            return 0;
        }
        Long start = START_TIMES.remove(eventName);
        return start == null ? 0 : SystemClock.elapsedRealtime() - start;
    }
}
