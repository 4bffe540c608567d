package remoteconfig2;

/**
 * Receives the result of a value-based fetch: for fetchAllRemoteConfigAsync a JSONObject of all
 * keys, fetched or stored values first and defaults filling the gaps.
 */
public interface AllRemoteConfigCallback {

    void onResult(Object result);
}
