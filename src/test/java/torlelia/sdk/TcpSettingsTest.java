package torlelia.sdk;

import static org.junit.Assert.assertEquals;

import app.model.SdkSettings;
import app.tracking.PrefUtils;
import app.tracking.SettingsCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;

/** Settings asked over TCP (TcpRequestManager) land in SdkSettings. */
@RunWith(RobolectricTestRunner.class)
public class TcpSettingsTest {

    @Test
    public void settingsComeOverTcpIntoSdkSettings() throws Exception {
        StandInServer server = SdkTestSupport.start();
        server.setSettings(new JSONObject().put("tcpSwitch", 1).put("attributionPollLimit", 7)
                .put("eventLimit", 9).put("tcpTimeout", 4));
        // earlier settings (as an HTTP fetch stores them) turned TCP on and named the TCP host
        PrefUtils.putString("setting_data", new JSONObject().put("tcpSwitch", 1)
                .put("tcpSettingHost", "127.0.0.1").toString());
        // Reloads the stored settings, so requestSettings sees tcpSwitch 1 and the host.
        SettingsCache.refresh();

        ConfigRequester.getInstance().requestSettings();

        SdkSettings settings = SdkGlobal.getInstance().getSdkSettings();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s until eventLimit turns 9, the value only the server's
        // answer carries.
        while (settings.eventLimit != 9 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(1, server.tcpRequestCount(StandInServer.SETTINGS));
        assertEquals(9, settings.eventLimit);
        assertEquals(7, settings.attributionPollLimit);
        assertEquals(4, settings.tcpTimeout);
    }
}
