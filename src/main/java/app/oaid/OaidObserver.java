package app.oaid;

/**
 * Told when the device's OAID, or whether tracking with it is allowed, changes.
 */
public interface OaidObserver {
    /**
     * From OaidManager, oaid is non-empty and trackingEnabled is never null.
     */
    void onOaidChanged(String oaid, Boolean trackingEnabled);
}
