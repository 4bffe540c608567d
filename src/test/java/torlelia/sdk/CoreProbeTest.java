package torlelia.sdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CoreProbeTest {
    @Test
    public void probe() throws Exception {
        StandInServer server = SdkTestSupport.start();
        TorleLia.getInstance().setChannel("ch1");
        TorleLia.getInstance().login("acc1");
        TorleLia.getInstance().setVisitorId("vis1");
        TorleLia.getInstance().setSuperString(SdkTestSupport.app(), "sp", "v");
        TorleLia.getInstance().eventFinish("probe_evt", new JSONObject().put("c", 1));
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && server.receivedEvents().stream().noneMatch(e -> "probe_evt".equals(e.optString("_event_name")))) {
            TorleLia.getInstance().reportEventImmediately();
            Thread.sleep(500);
        }
        System.out.println("STATE first=" + app.tracking.PrefUtils.getString("frist_day_start_time") + " timer=" + SdkGlobal.getInstance().getTimer() + " installSend=" + app.tracking.PrefUtils.getBoolean("install_send", false) + " rows=" + app.store.EventDbManager.getInstance().countRows("se_track_event") + " reqs=" + server.requestCount("/receiver/api/sdk/deeplink"));
        for (JSONObject e : server.receivedEvents()) System.out.println("EVENT " + e.optString("_event_name") + " acc=" + e.optString("_account_id") + " vis=" + e.optString("_visitor_id") + " props=" + e.optJSONObject("properties") + " custom=" + e.optJSONObject("custom_properties"));
    }
}
