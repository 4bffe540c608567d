package app.model;

/**
 * Request statistics (SdkGlobal's stats recorder): the latency of the deferred deep-link request
 * in milliseconds, or -1 for a bad or empty reply and -2 for a transport failure.
 */
public final class RecordHelper {
    private volatile long latency;

    public RecordHelper() {
    }

    /**
     * Overwrites the last value; a negative value is a failure code, not a time.
     */
    public void recordLatency(long latency) {
        this.latency = latency;
    }
}
