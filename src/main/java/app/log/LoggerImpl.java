/*
 * Maps each Logger call onto one android.util.Log level. Messages go through String.valueOf, so a
 * null message is logged as the text "null" instead of failing.
 */
package app.log;

import android.util.Log;

/**
 * Logger on android.util.Log. Verbose output (log, debug, info) is written only when enabled;
 * warnings and errors always are.
 */
public class LoggerImpl implements Logger {
    /**
     * The tag used by error(Throwable), since that call gets no tag from its caller.
     */
    private static final String DEFAULT_TAG = "TorleLiaSDK";
    /**
     * Set once in the constructor; the same instance can't be switched on or off later.
     */
    private final boolean enabled;

    public LoggerImpl(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void log(String tag, String msg) {
        if (enabled) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    @Override
    public void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    @Override
    public void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    @Override
    public void error(Throwable throwable) {
        // The throwable's toString is the message, and Log.e also prints its stack trace.
        Log.e(DEFAULT_TAG, String.valueOf(throwable), throwable);
    }
}
