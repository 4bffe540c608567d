package app.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the request headers the app set on InitOptions, copied at initialize.
 */
public class CacheManager {
    private final Map<String, String> headers;

    public CacheManager(Map<String, String> headers) {
        // The map is copied, so later changes to the app's map are not seen here. null becomes an
        // empty map.
        this.headers = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
    }
}
