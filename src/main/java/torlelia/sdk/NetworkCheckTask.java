/*
 * Timer task that flushes queued events at a fixed interval whenever the network is usable; in
 * test mode it does nothing.
 */
package torlelia.sdk;

import android.content.Context;

import app.tracking.NetworkUtils;

import app.model.SdkSettings;

import app.remote.EventReporter2;

import app.util.CheckUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkCheckTask extends TimerTask {
    private int interval = 0;

    /**
     * Schedules itself at once, using the interval as both delay and period. A pollIntervalSeconds
     * of 0 or less gives 30000 ms; 10 gives 10000 ms.
     */
    public NetworkCheckTask(Timer timer) {
        SdkSettings sdkSettings = SdkGlobal.getInstance().getSdkSettings();
        if (CheckUtils.isNotNull(sdkSettings)) {
            int configuredInterval = sdkSettings.pollIntervalSeconds;
            this.interval = configuredInterval <= 0 ? 30000 : configuredInterval * 1000;
        }
        if (CheckUtils.isNotNull(timer)) {
            timer.schedule(this, this.interval, this.interval);
        }
    }

    @Override
    public void run() {
        // Without a context, the network is assumed usable, so the flush still runs.
        if (!SdkGlobal.getInstance().getConfig().isTestMode()) {
            boolean networkAvailable = true;
            Context context = SdkGlobal.getInstance().getContext();
            if (CheckUtils.isNotNull(context)) {
                networkAvailable = NetworkUtils.isNetworkUsable(context);
            }
            if (networkAvailable) {
                EventReporter2.getInstance().flush(false);
            }
        }
    }
}
