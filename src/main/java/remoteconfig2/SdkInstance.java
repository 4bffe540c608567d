/*
 * Holds process-wide SDK state as public mutable fields that the remote-config classes read and
 * write directly, reached through a single instance created by StateHolder. Only tcpAvailable is
 * volatile, so it is the only field whose writes are guaranteed visible across threads without
 * other synchronization. remoteConfigEnabled starts false, and RemoteConfigManager's fetch methods
 * do nothing until it is set.
 */
package remoteconfig2;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

public final class SdkInstance {
    /**
     * A single worker thread runs submitted tasks one at a time in submission order. Each thread
     * it creates is named "SE_RC_INITIALIZE".
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "SE_RC_INITIALIZE");
                }
            }
    );

    public Context context;
    public String appKey;
    public boolean enabled = true;
    /**
     * Read by every fetch method of RemoteConfigManager; while it is false, those calls only log a
     * warning.
     */
    public boolean remoteConfigEnabled = false;
    /**
     * Starts true; RemoteConfigService turns it off for good after repeated TCP errors, or when
     * custom domains name no TCP rule domain, and then fetches over HTTP.
     */
    public volatile boolean tcpAvailable = true;
    public JSONObject configCache;
    public JSONObject commonProperties;
    public JSONObject extraProperties;
    public JSONObject eventProperties;
    public JSONObject userProperties;
    public JSONObject customId;
    public JSONObject eventCustomId;
    public JSONObject userCustomId;


    public abstract static class StateHolder {
        /**
         * Created when StateHolder is first initialized, together with its executor.
         */
        public static final SdkInstance INSTANCE = new SdkInstance();

        public static SdkInstance getInstance() {
            return INSTANCE;
        }
    }

    public static SdkInstance getInstance() {
        return StateHolder.getInstance();
    }

    public String getAppKey() {
        return appKey;
    }

    public Context getContext() {
        return context;
    }


    public JSONObject getConfigCache() {
        return configCache;
    }

    public JSONObject getCommonProperties() {
        return commonProperties;
    }

    public JSONObject getExtraProperties() {
        return extraProperties;
    }

    public JSONObject getEventProperties() {
        return eventProperties;
    }

    public JSONObject getUserProperties() {
        return userProperties;
    }

    public JSONObject getCustomId() {
        return customId;
    }

    public JSONObject getEventCustomId() {
        return eventCustomId;
    }

    public JSONObject getUserCustomId() {
        return userCustomId;
    }

    /**
     * Stores the caller's object itself, so the caller's later changes to it are visible here.
     */
    public void setEventProperties(JSONObject eventProperties) {
        this.eventProperties = eventProperties;
    }

    /**
     * Called by RemoteConfigManager only after JsonChecks accepts the object.
     */
    public void setUserProperties(JSONObject userProperties) {
        this.userProperties = userProperties;
    }
}
