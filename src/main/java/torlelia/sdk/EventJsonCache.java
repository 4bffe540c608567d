package torlelia.sdk;

import app.model.EventType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the latest JSON per event type.
 */
public final class EventJsonCache {
    public Map cache;
    public EventJsonCache(){
        this.cache= new HashMap<EventType, JSONObject>();
    }
    public static EventJsonCache getInstance() {
        return EventJsonCacheHolder.getInstance();
    }
    public JSONObject getEventJson(EventType eventType) {
        return (JSONObject)this.cache.get(eventType);
    }
    public void putEventJson(final EventType eventType, final JSONObject json) {
        // EventType.All clears every entry, then stores the same JSON object under install, end
        // and start only.
        if (eventType == EventType.All) {
            this.cache.clear();
            this.cache.put(EventType.AppInstall, json);
            this.cache.put(EventType.AppEnd, json);
            this.cache.put(EventType.AppStart, json);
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
