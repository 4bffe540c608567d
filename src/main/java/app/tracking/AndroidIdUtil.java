/*
 * Reads the device's Android ID from secure settings once and keeps it in a public static field,
 * so later calls return the kept value without another lookup. A null context, a null or empty
 * result, a value in the reject list, or any exception all give the empty string.
 */
package app.tracking;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.CheckUtils;

public abstract class AndroidIdUtil {
    /**
     * Entries are compared against the ID after lowercasing it with the default locale, and a
     * match turns the result into the empty string.
     */
    public static final List invalidIds = new ArrayList() {
        {
            add("9774d56d682e549c");
            add("0123456789abcdef");
            add("0000000000000000");
        }
    };
    public static String androidId = null;

    public static String getAndroidId(Context context) {

        if (CheckUtils.isNull(context)) {
            androidId = "";
            return androidId;
        }
        try {
            // Only an empty cached value triggers a lookup, so an empty result is looked up again
            // on every call, while a good ID is read just once.
            if (TextUtils.isEmpty(androidId)) {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                if (CheckUtils.isEmpty(androidId)) {
                    androidId = "";
                }
                if (invalidIds.contains(androidId.toLowerCase(Locale.getDefault()))) {
                    androidId = "";
                }
            }
        } catch (Exception ex) {
            androidId = "";
        }
        return androidId;
    }
}
