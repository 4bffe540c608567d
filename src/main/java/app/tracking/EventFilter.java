package app.tracking;

import org.json.JSONException;
import org.json.JSONObject;

import app.store.Event;
import app.util.CheckUtils;
import torlelia.sdk.SdkGlobal;

/**
 * Checks a row read back from the store before it is reported: its event data must carry the
 * row's id as {@code _event_id}, the id the server sees. Data that is not JSON is left as it is
 * (the reporters skip it).
 */
public abstract class EventFilter {

    public static void filter(Event event) {
        if (CheckUtils.isNull(event) || CheckUtils.isEmpty(event.eventData) || CheckUtils.isEmpty(event.eventId)) {
            return;
        }
        try {
            JSONObject data = new JSONObject(event.eventData);
            // optString gives "" for a missing key, so absent and empty ids both get the row's id.
            // An id already present is kept even if it differs.
            if (CheckUtils.isEmpty(data.optString("_event_id"))) {
                data.put("_event_id", event.eventId);
                event.eventData = data.toString();
            }
        } catch (JSONException e) {
            // The row keeps its original data.
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.EventFilter", "event data is not json: " + event.eventId);
        }
    }
}
