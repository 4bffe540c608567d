package app.tracking;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies preset event properties (set through TorleLia.setPresetEventProperties) into an event's
 * properties.
 */
public abstract class PresetPropertyUtil {

    /** Every key of src is put into dest, replacing a value dest already has; a null side is a no-op. */
    public static void mergeInto(JSONObject src, JSONObject dest) throws JSONException {
        if (src == null || dest == null) {
            return;
        }
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns JSONObject.NULL for an explicit JSON null, so that too replaces dest's
            // value.
            dest.put(key, src.opt(key));
        }
    }
}
