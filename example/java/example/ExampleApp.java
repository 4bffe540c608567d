package example;

import android.app.Application;

import app.config.DomainSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import torlelia.sdk.InitOptions;
import torlelia.sdk.RequestCallback;
import torlelia.sdk.TorleLia;

/**
 * An app hosting the SDK: preInit, then initialize with custom domains pointing at the stand-in
 * server on this machine (system property {@code standin.url}, default http://127.0.0.1:18080).
 */
public class ExampleApp extends Application {
    public static final String APP_KEY = "example-app-key";
    /** What the SDK called back, in order. */
    public static final List<String> CALLBACKS = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The runner sets this property in its @BeforeClass, before Robolectric creates the
        // application. The default applies only when nothing set it.
        String server = System.getProperty("standin.url", "http://127.0.0.1:18080");
        InitOptions options = new InitOptions.Builder()
                .setSdkListener(new DomainSettings(true, server, server, "127.0.0.1", "127.0.0.1", "127.0.0.1"))
                .build();
        // The handler is set before initializeWithCallback, so the attribution result lands in
        // CALLBACKS.
        options.setHandler(new RequestCallback() {
            @Override
            public void onSuccess(JSONObject attribution) {
                CALLBACKS.add("attribution: " + attribution);
            }

            @Override
            public void onFailure(int code) {
                CALLBACKS.add("attribution failed: " + code);
            }
        });
        // preInit and initializeWithCallback use the same APP_KEY that the runner registers remote
        // config under.
        TorleLia.getInstance().preInit(this, APP_KEY);
        TorleLia.getInstance().initializeWithCallback(this, APP_KEY, options, code -> CALLBACKS.add("initialize: code " + code));
    }
}
