package remoteconfig2;

/**
 * Receives the value of one remote config key: the fetched value, else the stored one, else the
 * default (null when there is none).
 */
public interface RemoteConfigCallback {

    void onResult(Object result);
}
