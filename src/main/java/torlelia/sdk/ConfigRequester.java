/*
 * Chooses how attribution and settings requests go out. When the shared SdkSettings has tcpSwitch
 * equal to 1 and the matching TcpRequestManager flag is on, the TCP manager handles the request.
 * Otherwise ReportDispatcher does. A holder class creates the single instance.
 */
package torlelia.sdk;

import app.tracking.PrefUtils;

public class ConfigRequester {
    public abstract static class ConfigRequesterHolder {
        public static final ConfigRequester INSTANCE = new ConfigRequester();
        public static ConfigRequester getInstance() {
            return INSTANCE;
        }
    }

    public static ConfigRequester getInstance() {
        return ConfigRequesterHolder.getInstance();
    }

    public void requestEvents() {
        if (SdkGlobal.getInstance().getSdkSettings().tcpSwitch ==1 && TcpRequestManager.getInstance().attributionEnabled) {
            TcpRequestManager.getInstance().requestAttribution();
        } else {
            ReportDispatcher.getInstance().sendEvents();
        }
    }

    public void requestSettings() {
        long now = System.currentTimeMillis();
        // The stored setting_request_time is a not-before time, and when it is absent the default
        // equals now, so the request goes ahead. Example: a stored time one minute ahead of now
        // makes this call return without requesting.
        if (now < PrefUtils.getLong("setting_request_time", now)) {
            return;
        }

        if (SdkGlobal.getInstance().getSdkSettings().tcpSwitch ==1 && TcpRequestManager.getInstance().settingsEnabled) {
            TcpRequestManager.getInstance().requestSettings();
        } else {
            ReportDispatcher.getInstance().sendSettings();
        }
    }
}
