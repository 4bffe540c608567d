package util;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import model.CustomEventModel;

import org.json.JSONObject;

import app.util.CheckUtils;

/**
 * Argument gates of the public API: each returns whether the call may go on.
 */
public abstract class JsonUtils {

    /** The SDK's enabled flag; false (not initialized or disabled) is logged. */
    public static boolean isEnabled(boolean enabled) {
        if (!enabled) {
            Log.w("TorleLiaSDK.TorleLia", "TorleLiaSDK is not initialized or is disabled");
        }
        return enabled;
    }

    public static boolean isValidString(String value) {
        return CheckUtils.isNotEmptyText(value);
    }

    public static boolean isValidContext(Context context) {
        return CheckUtils.isNotNull(context);
    }

    public static boolean isValidKey(String key) {
        return CheckUtils.isNotEmptyText(key);
    }

    /** A model is valid when present; a custom event model also needs an event name. */
    public static boolean isValidModel(Object model) {
        if (CheckUtils.isNull(model)) {
            return false;
        }
        if (model instanceof CustomEventModel) {
            return CheckUtils.isValidEventName(((CustomEventModel) model).getEventName());
        }
        return true;
    }

    /** A JSON object is valid when present and every key is a valid key. */
    public static boolean isValid(JSONObject object) {
        if (CheckUtils.isNull(object)) {
            return false;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            if (!isValidKey(keys.next())) {
                return false;
            }
        }
        return true;
    }
}
