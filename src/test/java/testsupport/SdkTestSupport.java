package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import app.config.DomainSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import remoteconfig2.SdkInstance;
import stubserver.StandInServer;
import torlelia.sdk.InitOptions;
import torlelia.sdk.TorleLia;

/**
 * Starts one stand-in server per JVM and initializes the SDK against it, as an app does: preInit,
 * then initialize with custom-domain settings pointing at the stand-in. Call {@link #start()} from
 * a Robolectric test (idempotent).
 */
public final class SdkTestSupport {
    public static final String APP_KEY = "standin-app-key";
    /** Settings the stand-in answers on /rule/config/global/info. */
    public static final Path SETTINGS_FILE = Paths.get("stubs/server/settings.json");

    /**
     * Shared by every test in the JVM; non-null means start-up has already run.
     */
    private static StandInServer server;
    private static Application app;

    private SdkTestSupport() {
    }

    /** Starts the stand-in and the SDK once per JVM; returns the stand-in. */
    public static synchronized StandInServer start() throws Exception {
        return start(null);
    }

    /**
     * As {@link #start()}; on the first call {@code beforeInit} gets the running stand-in and the
     * options just before preInit, to do what an app does before initialize (callbacks, records).
     */
    public static synchronized StandInServer start(BiConsumer<StandInServer, InitOptions> beforeInit) throws Exception {
        if (server != null) {
            return server;
        }
        JSONObject settings = Files.exists(SETTINGS_FILE)
                ? new JSONObject(new String(Files.readAllBytes(SETTINGS_FILE), StandardCharsets.UTF_8))
                : new JSONObject();
        StandInServer started = new StandInServer(settings);
        // The SDK always reaches TCP hosts on port 80.
        started.start(0, 80);
        server = started;

        app = RuntimeEnvironment.getApplication();
        // What an app's manifest declares for the SDK.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        String base = server.baseUrl();
        InitOptions options = new InitOptions.Builder()
                .setSdkListener(new DomainSettings(true, base, base, "127.0.0.1", "127.0.0.1", "127.0.0.1"))
                .build();
        if (beforeInit != null) {
            beforeInit.accept(server, options);
        }
        // -1 means no callback yet. The loop fails on a code above 0 and waits up to the deadline
        // on any other value.
        AtomicInteger result = new AtomicInteger(-1);
        // preInit comes before initialize, as in an app.
        TorleLia.getInstance().preInit(app, APP_KEY);
        TorleLia.getInstance().initializeWithCallback(app, APP_KEY, options, result::set);
        // Code 0 reports a ready distinct id, any other code a failure; the start-up ends by
        // enabling remote config.
        long deadline = System.currentTimeMillis() + 20_000;
        // Both conditions are needed: code 0 alone comes before remote config has been enabled.
        while (!(result.get() == 0 && SdkInstance.getInstance().remoteConfigEnabled)) {
            if (result.get() > 0 || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("SDK start-up failed, code " + result.get());
            }
            // Posted start-up work runs only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return server;
    }

    public static StandInServer server() throws Exception {
        return start();
    }

    /** The Application the SDK was initialized with. */
    public static Application app() throws Exception {
        start();
        return app;
    }

    /** As {@link #await(String, Predicate, long)}: the first event of that name, up to 15 s. */
    public static JSONObject await(String name) throws Exception {
        return await(name, e -> true, 15000);
    }

    /** As {@link #await(String, Predicate, long)}: any name, up to 15 s. */
    public static JSONObject await(Predicate<JSONObject> match) throws Exception {
        return await(null, match, 15000);
    }

    /**
     * Flushes (reportEventImmediately) and polls for up to {@code ms} for an event the stand-in
     * received, named {@code name} (any name when null), that matches; null if none came.
     */
    public static JSONObject await(String name, Predicate<JSONObject> match, long ms) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            TorleLia.getInstance().reportEventImmediately();
            // Every event received in this JVM is scanned, including events from earlier tests, so
            // callers match on names or ids unique to them.
            for (JSONObject event : server().receivedEvents()) {
                if ((name == null || name.equals(event.optString("_event_name"))) && match.test(event)) {
                    return event;
                }
            }
            Thread.sleep(200);
        }
        // Returns null instead of throwing; callers assert on it.
        return null;
    }
}
