/*
 * A TimerTask that schedules itself once, with no delay, on the timer it is given. It does its
 * work only when the config has reporting disabled. Then it flushes EventReporter2 when the
 * network is usable or no context is known, waits half a second, marks the install as refreshed,
 * reports events at once and cancels itself.
 */
package torlelia.sdk;

import android.content.Context;

import app.remote.EventReporter2;
import app.tracking.DeviceInfoInitializer;
import app.tracking.NetworkUtils;
import app.util.CheckUtils;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedStartTask extends TimerTask {
    public DelayedStartTask(Timer timer) {
        // A null timer leaves the task unscheduled, so run happens only if some other code calls
        // it.
        if(CheckUtils.isNotNull(timer)) {
            timer.schedule(this, 0L);
        }
    }

    @Override
    public void run() {
        if (!SdkGlobal.getInstance().getConfig().isReportingEnabled()) {
            final Context ctx = SdkGlobal.getInstance().getContext();
            boolean allowNetwork = true;
            if (CheckUtils.isNotNull(ctx)) {
                allowNetwork = NetworkUtils.isNetworkUsable(ctx);
            }
            if (allowNetwork) {
                EventReporter2.getInstance().flush(true);
            }
            try {
                // An interrupt during the 500 ms pause is rethrown unchecked, which skips the
                // install refresh, the immediate report and the cancel.
                Thread.sleep(500L);
                DeviceInfoInitializer.markInstallRefreshed();
                TorleLia.getInstance().reportEventImmediately();
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.cancel();
        }
    }
}
