package app.tracking;

import android.content.Context;

/**
 * Readies the context-bound tracking stores before DataCollationManager's start-up work.
 */
public abstract class ContextInitializer {

    public static void initialize(Context context) {
        // With a null context PrefUtils stays unopened and opens itself later from the SDK
        // context.
        if (context != null) {
            PrefUtils.init(context);
        }
    }
}
