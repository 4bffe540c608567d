/*
 * Starts one OaidProvider request per call and forwards the answer to that request's callback.
 * Observers are held in a copy-on-write list, so they can be notified while others register. Only
 * successful answers reach observers, and only when the OAID is non-empty and either it or its
 * tracking state differs from the last answer passed on.
 */
package app.oaid;

import android.content.Context;

import com.oaid.provider.OaidProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gets the OAID from the device vendor's service (OaidProvider). Each answer goes to the request's
 * callback; when the OAID or its limit state differs from the last answer, the registered
 * observers are told as well.
 */
public final class OaidManager {
    private static final OaidManager INSTANCE = new OaidManager();

    private final List<OaidObserver> observers = new CopyOnWriteArrayList<>();
    private String lastOaid;
    /**
     * Boxed so that it is null before any answer and never equals the first state reported.
     */
    private Boolean lastTrackingEnabled;

    private OaidManager() {
    }

    public static OaidManager getInstance() {
        return INSTANCE;
    }

    public void registerObserver(OaidObserver observer) {
        // Null observers and ones already registered are ignored.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void requestOaid(Context context, final OaidCallback callback) {
        try {
            OaidProvider.requestOaid(context, new OaidProvider.Listener() {
                @Override
                public void onOaid(String oaid, boolean limitTracking) {
                    // The callback hears every success, even a repeated or empty OAID; the change
                    // filter applies only to observers.
                    if (callback != null) {
                        callback.onSuccess(new OaidInfo(oaid));
                    }
                    // The provider reports limitTracking, and observers get its inverse: whether
                    // tracking is allowed.
                    notifyObservers(oaid, !limitTracking);
                }

                @Override
                public void onError(String message) {
                    if (callback != null) {
                        callback.onFailed(message);
                    }
                }
            });
        } catch (Throwable e) {
            // Anything thrown while the request starts, including errors such as a missing
            // provider class, is reported as a failure instead of propagating.
            if (callback != null) {
                callback.onFailed(String.valueOf(e));
            }
        }
    }

    /**
     * Synchronized so that the comparison with the last answer and its update happen as one step.
     */
    private synchronized void notifyObservers(String oaid, boolean trackingEnabled) {
        if (oaid == null || oaid.isEmpty()) {
            return;
        }
        // Example: two answers in a row of ("x", allowed) notify observers once; a third answer of
        // ("x", not allowed) notifies them again.
        if (oaid.equals(lastOaid) && Boolean.valueOf(trackingEnabled).equals(lastTrackingEnabled)) {
            return;
        }
        lastOaid = oaid;
        lastTrackingEnabled = trackingEnabled;
        for (OaidObserver observer : observers) {
            observer.onOaidChanged(oaid, trackingEnabled);
        }
    }
}
