package app.model;

/**
 * The first-day window (SdkGlobal's first-day store): the span around the first start, in epoch
 * milliseconds, restored from preferences at each start by DataCollationManager.
 */
public final class PageRecord {
    /**
     * Both read 0 until restored; volatile so a restore on one thread is seen on others.
     */
    private volatile long startInterval;
    private volatile long endInterval;

    public PageRecord() {
    }

    public void setStartInterval(long startInterval) {
        this.startInterval = startInterval;
    }

    public void setEndInterval(long endInterval) {
        this.endInterval = endInterval;
    }
}
