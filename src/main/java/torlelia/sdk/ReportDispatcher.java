/*
 * The path ConfigRequester takes when TCP is not used. Each call builds a new AttributionPoller or
 * RemoteSettingFetcher and starts one request on it, and the dispatcher keeps no fields of its
 * own.
 */
package torlelia.sdk;

import app.remote.AttributionPoller;
import app.remote.RemoteSettingFetcher;

public class ReportDispatcher {
    public abstract static class ReportDispatcherHolder {
        public static final ReportDispatcher INSTANCE = new ReportDispatcher();
        public static ReportDispatcher getInstance() {
            return INSTANCE;
        }
    }

    public static ReportDispatcher getInstance() {
        return ReportDispatcherHolder.getInstance();
    }

    public void sendEvents() {
        new AttributionPoller().requestAttribution();
    }

    public void sendSettings() {
        new RemoteSettingFetcher().fetchSetting();
    }
}
