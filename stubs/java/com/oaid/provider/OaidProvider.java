// Stand-in for a device vendor's OAID service (the provider behind app.oaid), which can't be had here: it has no OAID to give.
package com.oaid.provider;

import android.content.Context;

/**
 * Asks the device's OAID service; the answer comes to the listener, possibly on another thread.
 */
public final class OaidProvider {

    public interface Listener {
        void onOaid(String oaid, boolean limitTracking);

        void onError(String message);
    }

    private OaidProvider() {
    }

    public static void requestOaid(Context context, Listener listener) {
        listener.onError("OAID is not supported on this device");
    }
}
