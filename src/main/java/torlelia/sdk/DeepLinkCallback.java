/*
 * Reports a deep-link outcome as a code and an optional result.
 */
package torlelia.sdk;

import app.model.DeepLinkResult;

public interface DeepLinkCallback {
    void onDeepLinkResult(int code, DeepLinkResult result);
}
