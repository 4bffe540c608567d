/*
 * Holds one SharedPreferences file, opened lazily from the first usable context. init opens it,
 * and prefs() calls init with ContextUtil's context if nothing has opened it yet. Every getter and
 * putter goes through prefs(). With no context available, getters return their default and putters
 * do nothing.
 */
package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.ContextUtil;

/**
 * Static wrapper around the SDK's SharedPreferences, usable right after init(Context).
 */
public final class PrefUtils {
    private static final String PREFS_NAME = "torlelia_sdk_data";
    private static final PrefUtils INSTANCE = new PrefUtils();
    private static volatile SharedPreferences preferences;

    private PrefUtils() {
    }

    public static PrefUtils init(Context context) {
        // Double-checked locking: the volatile field lets the unlocked check skip the lock once
        // the store is open, and the second check inside stops two threads from both opening it.
        // Only the first non-null context counts; later calls change nothing.
        if (preferences == null && context != null) {
            synchronized (PrefUtils.class) {
                if (preferences == null) {
                    // The application context is preferred so the store isn't tied to a
                    // short-lived context; the passed context is used if it has none.
                    Context app = context.getApplicationContext();
                    preferences = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return INSTANCE;
    }

    /** The store, opened from the SDK context when init has not run yet; null without a context. */
    private static SharedPreferences prefs() {
        if (preferences == null) {
            init(ContextUtil.getContext());
        }
        return preferences;
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        SharedPreferences sp = prefs();
        return sp == null ? defValue : sp.getLong(key, defValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            // apply() updates memory at once, so a following get sees the new value, and it writes
            // to disk in the background.
            sp.edit().putString(key, value).apply();
        }
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    public static void putInt(String key, int value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public static void putLong(String key, long value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putLong(key, value).apply();
        }
    }
}
