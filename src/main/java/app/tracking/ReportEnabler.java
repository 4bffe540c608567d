package app.tracking;

import torlelia.sdk.SdkGlobal;

/**
 * Whether stored events may be reported now: only over a usable network. Without a context the
 * network is taken as usable, as the timers do.
 */
public abstract class ReportEnabler {

    public static boolean isEnabled() {
        // Asked anew on each call, so reporting resumes on the next call once the network is back.
        return NetworkUtils.isNetworkUsable(SdkGlobal.getInstance().getContext());
    }
}
