package example;

import android.app.Activity;
import android.os.Bundle;

import model.CustomEventModel;

import org.json.JSONException;
import org.json.JSONObject;

import remoteconfig2.RemoteConfigManager;
import torlelia.sdk.TorleLia;

/** The app's screen: login, a super property, a custom event, a user property, a flush; its button fetches remote config. */
public class ExampleActivity extends Activity {
    /**
     * The runner waits at the server for an event of this name, and it registers its remote-config
     * entry under CONFIG_KEY.
     */
    public static final String EVENT = "example_button_click";
    public static final String CONFIG_KEY = "welcome_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TorleLia sdk = TorleLia.getInstance();
        try {
            sdk.login("example-user-42");
            sdk.setSuperString(this, "plan", "free");
            CustomEventModel click = new CustomEventModel();
            click.setEventName(EVENT);
            // JSONObject.put throws the checked JSONException, so the calls sit in a try. It is
            // rethrown unchecked so a failure stops onCreate rather than being lost.
            click.setCustomProperties(new JSONObject().put("button", "start"));
            sdk.track(click);
            sdk.userUpdate(new JSONObject().put("level", 3));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sdk.reportEventImmediately();
    }

    /** The "welcome" button: fetches a remote-config value (the SDK takes this once its start-up is done). */
    public void onWelcomeClicked() {
        // The runner waits for a CALLBACKS entry starting with "remote config".
        RemoteConfigManager.getInstance().fetchRemoteConfigAsync(CONFIG_KEY,
                value -> ExampleApp.CALLBACKS.add("remote config " + CONFIG_KEY + ": " + value));
    }
}
