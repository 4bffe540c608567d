/*
 * Result hook for a request: a JSONObject on success, an integer code on failure.
 */
package torlelia.sdk;

import org.json.JSONObject;

public interface RequestCallback {
    void onSuccess(JSONObject conf);
    void onFailure(int code);
}
