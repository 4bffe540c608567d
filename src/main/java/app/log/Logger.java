/*
 * Declares the logging calls the SDK uses; LoggerImpl routes them to android.util.Log and filters
 * only the verbose levels.
 */
package app.log;

/**
 * The SDK's log sink.
 */
public interface Logger {
    void log(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable throwable);

    void error(Throwable throwable);
}
