/*
 * A process-wide map from preset event type to a JSONObject, reached through a singleton created
 * by a holder class. Callers read one type at a time. They write either one type or, with All, the
 * same object under the three app lifecycle types.
 */
package torlelia.sdk;

import app.model.PresetEventType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class EventJsonCache {
    /**
     * A raw Map, typed only by the HashMap built in the constructor, with no locking around reads
     * or writes.
     */
    public Map cache;
    public EventJsonCache(){
        this.cache= new HashMap<PresetEventType, JSONObject>();
    }
    public static EventJsonCache getInstance() {
        return EventJsonCacheHolder.getInstance();
    }
    public JSONObject getEventJson(PresetEventType eventType) {
        // Returns null for any type that has never been stored.
        return (JSONObject)this.cache.get(eventType);
    }
    public void putEventJson(final PresetEventType eventType, final JSONObject json) {
        // All clears every entry first, so any other stored types disappear. The install, end and
        // start keys then share one JSONObject instance, so changing it through one key changes
        // what all three return.
        if (eventType == PresetEventType.All) {
            this.cache.clear();
            this.cache.put(PresetEventType.AppInstall, json);
            this.cache.put(PresetEventType.AppEnd, json);
            this.cache.put(PresetEventType.AppStart, json);
        }
        else {
            this.cache.put(eventType, json);
        }
    }
    public abstract static class EventJsonCacheHolder
    {
        public static final EventJsonCache INSTANCE;
        public static EventJsonCache getInstance() {
            return EventJsonCacheHolder.INSTANCE;
        }
        static {
            INSTANCE = new EventJsonCache();
        }
    }
}
