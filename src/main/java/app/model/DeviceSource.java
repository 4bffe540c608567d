/*
 * Loads the stored JSON once in the constructor and then keeps it in memory. Every change goes
 * through the synchronized put, unsetProperty or clearAll, and each one rewrites the whole object
 * to preferences afterwards. Readers get a copy from getProperties, so the live object never
 * leaves this class.
 */
package app.model;

import android.content.Context;

import app.tracking.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

/**
 * The super properties store: properties added to every event. They are kept as one JSON object in
 * preferences ("se_user_property"), so they survive restarts.
 */
public final class DeviceSource {
    private final JSONObject properties;

    public DeviceSource(Context context) {
        // PrefUtils must be initialised before the first read below, so this call comes first.
        PrefUtils.init(context);
        JSONObject stored = new JSONObject();
        String text = PrefUtils.getString("se_user_property", "");
        // A missing or empty entry leaves stored as an empty object.
        if (text != null && !text.isEmpty()) {
            try {
                stored = new JSONObject(text);
            } catch (JSONException e) {
                // Corrupt stored JSON is logged and dropped, so the store starts empty and the
                // next save overwrites the bad entry.
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }
        this.properties = stored;
    }

    public void setString(String key, String value) {
        put(key, value);
    }

    public void setInt(String key, int value) {
        put(key, value);
    }

    public void setLong(String key, long value) {
        put(key, value);
    }

    public void setFloat(String key, float value) {
        put(key, value);
    }

    public void setDouble(String key, double value) {
        put(key, value);
    }

    public void setArray(String key, JSONArray value) {
        put(key, value);
    }

    public void setObject(String key, JSONObject value) {
        put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        put(key, value);
    }

    public synchronized void unsetProperty(String key) {
        // Saves only when the key existed; a null or absent key writes nothing.
        if (key != null && properties.remove(key) != null) {
            save();
        }
    }

    public synchronized void clearAll() {
        JSONArray names = properties.names();
        // The names are taken once, before the loop. names() returns null for an empty object, and
        // the loop condition covers that case.
        for (int i = 0; names != null && i < names.length(); i++) {
            properties.remove(names.optString(i));
        }
        // Runs even when the object was already empty, so the stored entry is always rewritten.
        save();
    }

    /** A copy of the current super properties. */
    public synchronized JSONObject getProperties() {
        try {
            // Copies by round-tripping through text, so callers can change the result without
            // touching the store.
            return new JSONObject(properties.toString());
        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
            return new JSONObject();
        }
    }

    private synchronized void put(String key, Object value) {
        try {
            // A null key or a NaN or infinite number makes put throw JSONException; the error is
            // logged, and save is skipped.
            properties.put(key, value);
            save();
        } catch (JSONException e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    private void save() {
        // Writes the whole object each time. It is called only from the synchronized methods, so
        // the lock is held while the object is serialised.
        PrefUtils.putString("se_user_property", properties.toString());
    }
}
