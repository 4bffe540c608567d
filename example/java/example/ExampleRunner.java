package example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import remoteconfig2.SdkInstance;
import stubserver.StandInServer;
import torlelia.sdk.TorleLia;

/**
 * Runs the example app under Robolectric against the stand-in server, then prints what the stand-in
 * received and what the SDK called back. Started by {@code mvn -B -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRunner {
    private static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = new StandInServer().logTo(System.out);
        try {
            // When binding with 80 fails, the server is started again with -1 in that place.
            server.start(0, 80);
        } catch (IOException portTaken) {
            server.start(0, -1);
        }
        // The entry is keyed by APP_KEY and named CONFIG_KEY, which is what onWelcomeClicked
        // fetches.
        server.putRemoteConfig(ExampleApp.APP_KEY, new JSONArray()
                .put(new JSONObject().put("name", ExampleActivity.CONFIG_KEY).put("type", 1)
                        .put("value", "hello from the stand-in").put("group_id", "g1").put("entity_id", "e1")));
        // ExampleApp.onCreate, run by Robolectric before the test, reads this.
        System.setProperty("standin.url", server.baseUrl());
    }

    @AfterClass
    public static void stopStandIn() {
        // Runs after every test in the class, so the next class can start its own server.
        server.stop();
    }

    @Test
    public void runExample() throws Exception {
        // What the app's manifest declares.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // setup() drives the activity through onCreate, which tracks the event and calls
        // reportEventImmediately.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The SDK takes remote-config calls once its start-up is done; then the user taps the button.
        await(() -> SdkInstance.getInstance().remoteConfigEnabled);
        // The attribution service knows this device now (the SDK polls until it does).
        server.putAttribution(TorleLia.getInstance().getDistinctId(),
                new JSONObject().put("ua_data", new JSONObject().put("user_data", new JSONObject().put("channel", "stand-in"))));
        // The tap comes only after remoteConfigEnabled holds.
        activity.onWelcomeClicked();
        // await gives up silently after 30 s. If the callbacks are missing, they are only absent
        // from the printout; the assert below checks the event alone.
        await(() -> server.waitForEvent(ExampleActivity.EVENT, 0) != null
                && ExampleApp.CALLBACKS.stream().anyMatch(c -> c.startsWith("remote config"))
                && ExampleApp.CALLBACKS.stream().anyMatch(c -> c.startsWith("attribution")));

        // Runs even when the wait timed out, so a failed run still shows what arrived.
        System.out.println("\n==== the stand-in received " + server.receivedEvents().size() + " events ====");
        for (JSONObject event : server.receivedEvents()) {
            System.out.println(event.optString("_event_name") + "  (type " + event.optInt("_event_type")
                    + ", account " + event.optString("_account_id") + ")  custom_properties="
                    + event.optJSONObject("custom_properties"));
        }
        System.out.println("==== the SDK called back ====");
        ExampleApp.CALLBACKS.forEach(System.out::println);
        assertNotNull("the example's custom event did not reach the stand-in",
                server.waitForEvent(ExampleActivity.EVENT, 0));
    }

    /** Runs the main looper until {@code done} holds, 30 s at most. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Example: started at t ms, the loop stops once the clock passes t + 30000, or earlier
        // once done holds.
        long deadline = System.currentTimeMillis() + 30_000;
        // done is checked before each pass, so a condition already true returns at once without
        // idling.
        while (!done.call() && System.currentTimeMillis() < deadline) {
            // Robolectric's main looper runs posted work only when it is idled; without this, SDK
            // work posted to the main thread would never run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
