package app.queue;

import app.remote.EventReporter2;
import app.tracking.ReportEnabler;

/**
 * The report queue of events stored by earlier runs (SdkGlobal's HTTP client slot): at start-up
 * DataCollationManager flushes it when reporting is possible.
 */
public class HttpQueue {

    public HttpQueue() {
    }

    /** Ready when stored events may be reported now (usable network). */
    public boolean isReady() {
        // Depends only on ReportEnabler; the stored events themselves are not checked.
        return ReportEnabler.isEnabled();
    }

    /** Sends the stored events in the background. */
    public void flush() {
        // Holds no state; the call goes to the shared EventReporter2 instance.
        EventReporter2.getInstance().flush(false);
    }
}
