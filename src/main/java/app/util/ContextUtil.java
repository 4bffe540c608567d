package app.util;

import android.content.Context;

import torlelia.sdk.SdkGlobal;

/**
 * Holds the application context for helpers that have no init of their own (PrefsManager).
 */
public final class ContextUtil {
    private static volatile Context context;

    private ContextUtil() {
    }

    public static void init(Context ctx) {
        if (ctx != null) {
            Context app = ctx.getApplicationContext();
            context = app != null ? app : ctx;
        }
    }

    /** The context given to init, else the SDK's application context (null before initialize). */
    public static Context getContext() {
        if (context == null) {
            init(SdkGlobal.getInstance().getContext());
        }
        return context;
    }
}
