/*
 * Checks identity and property setters of TorleLia by tracking custom events and reading them back
 * from the server. Each check tracks a uniquely named event, waits for it with
 * SdkTestSupport.await and inspects its top-level IDs, its properties, or its custom_properties.
 * Preset properties are set in setUp before the shared start-up so the install and start events
 * carry them. The SDK and server are shared across tests in the JVM, so received events pile up
 * and tests match events by name.
 */
package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.await;

import android.content.Context;

import app.model.DeviceSource;
import app.model.PresetEventType;

import java.util.concurrent.atomic.AtomicInteger;

import model.CustomEventModel;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/** Identity and properties jobs of TorleLia, seen in the events the stand-in receives. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    /**
     * Static so names stay unique across all tests in the JVM; received events are never cleared,
     * and a reused name could match an older event.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    private StandInServer server;
    private final TorleLia sdk = TorleLia.getInstance();

    @Before
    public void setUp() throws Exception {
        // Set before start-up (by whichever test runs first), so the install event carries them.
        sdk.setPresetEventProperties(PresetEventType.All, new JSONObject().put("preset_key", "preset_value"));
        server = SdkTestSupport.start();
    }

    /** Tracks a custom event of a fresh name and returns it as the stand-in received it. */
    private JSONObject trackAndReceive() throws Exception {
        String name = "identity_check_" + SEQ.incrementAndGet();
        CustomEventModel model = new CustomEventModel();
        model.setEventName(name);
        sdk.track(model);
        JSONObject event = await(name);
        assertNotNull(name + " not received", event);
        return event;
    }

    /**
     * An absent custom_properties gives an empty object, so the opt getters fall back to defaults
     * instead of failing on null.
     */
    private static JSONObject custom(JSONObject event) {
        JSONObject custom = event.optJSONObject("custom_properties");
        return custom == null ? new JSONObject() : custom;
    }

    @Test
    public void channelAccountAndVisitorGoWithLaterEventsAndLogoutDropsTheAccount() throws Exception {
        sdk.setChannel("store-x");
        sdk.login("account-42");
        sdk.setVisitorId("visitor-7");
        assertEquals("account-42", sdk.getAccountId());
        assertEquals("visitor-7", sdk.getVisitorId());
        assertEquals("store-x", sdk.getPresetProperties().optString("_channel"));
        // A fresh UserInfo reads the stored account, showing the login outlives the in-memory
        // state.
        assertEquals("kept across restarts", "account-42", new UserInfo().getAccountId());

        JSONObject event = trackAndReceive();
        assertEquals("account-42", event.optString("_account_id"));
        assertEquals("visitor-7", event.optString("_visitor_id"));
        // The distinct id is also checked non-empty, so this equality cannot pass on two empty
        // strings.
        assertEquals(sdk.getDistinctId(), event.optString("_distinct_id"));
        assertFalse(sdk.getDistinctId().isEmpty());
        assertEquals("store-x", event.getJSONObject("properties").optString("_channel"));

        // Logout must clear only the account; the visitor ID stays on later events.
        sdk.logout();
        assertEquals("", sdk.getAccountId());
        JSONObject later = trackAndReceive();
        assertEquals("", later.optString("_account_id"));
        assertEquals("visitor-7", later.optString("_visitor_id"));
    }

    @Test
    public void superPropertiesGoWithLaterEventsUntilUnsetOrCleared() throws Exception {
        Context context = SdkTestSupport.app();
        sdk.setSuperString(context, "sp_string", "text");
        sdk.setSuperInt(context, "sp_int", 7);
        // 8000000000 exceeds the int range, so this checks a long value survives without
        // truncation.
        sdk.setSuperLong(context, "sp_long", 8000000000L);
        sdk.setSuperFloat(context, "sp_float", 1.5f);
        sdk.setSuperDouble(context, "sp_double", 2.25);
        sdk.setSuperArray(context, "sp_array", new JSONArray().put("a"));
        sdk.setSuperObject(context, "sp_object", new JSONObject().put("k", "v"));
        sdk.setSuperBoolean(context, "sp_bool", true);
        // A blank key must be refused while the valid properties set before it stay.
        sdk.setSuperString(context, " ", "invalid key");

        JSONObject all = custom(trackAndReceive());
        assertEquals("text", all.optString("sp_string"));
        assertEquals(7, all.optInt("sp_int"));
        assertEquals(8000000000L, all.optLong("sp_long"));
        assertEquals(1.5, all.optDouble("sp_float"), 1e-9);
        assertEquals(2.25, all.optDouble("sp_double"), 1e-9);
        assertEquals("a", all.getJSONArray("sp_array").getString(0));
        assertEquals("v", all.getJSONObject("sp_object").getString("k"));
        assertTrue(all.getBoolean("sp_bool"));
        assertFalse("an invalid key is not stored", all.has(" "));
        // A new DeviceSource reads the persisted super properties, so they outlive the in-memory
        // state.
        assertEquals("kept across restarts", 7, new DeviceSource(context).getProperties().optInt("sp_int"));

        sdk.unsetSuperProperty(context, "sp_int");
        JSONObject afterUnset = custom(trackAndReceive());
        assertFalse(afterUnset.has("sp_int"));
        assertEquals("text", afterUnset.optString("sp_string"));

        sdk.clearSuperProperties(context);
        JSONObject afterClear = custom(trackAndReceive());
        assertFalse(afterClear.has("sp_string"));
        assertFalse(afterClear.has("sp_bool"));
    }

    /** The _appEnd side of the preset properties is checked in StartupTest (it takes 30 s). */
    @Test
    public void presetPropertiesGoWithInstallAndStart() throws Exception {
        // await scans every event received so far, so install and start events sent at start-up
        // before this test still match.
        assertEquals("preset_value", custom(await("_appInstall", e -> true, 20000)).optString("preset_key"));
        assertEquals("preset_value", custom(await("_appStart", e -> true, 20000)).optString("preset_key"));
    }

    @Test
    public void sdkSourceChangesTheTypeAndVersionSentWithReports() throws Exception {
        SdkSource source = new SdkSource();
        source.setSdkType("unity");
        source.setSubLibVersion("9.9.9");
        sdk.setSeSdkSource(source);

        assertNotNull(trackAndReceive());
        // Type and version travel as request headers, read from the last request to the receive
        // path.
        String path = StandInServer.RECEIVE;
        assertEquals("unity", server.lastHeaders(path).get("_sdk_type"));
        assertEquals("9.9.9", server.lastHeaders(path).get("_sub_lib_version"));
    }
}
