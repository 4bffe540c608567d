/*
 * Delivers an attribution outcome as JSON or an integer error code.
 */
package torlelia.sdk;

import org.json.JSONObject;

public interface AttributionCallback {
    void onError(int code);

    void onSuccess(JSONObject result);
}
