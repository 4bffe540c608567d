// Stand-in for the androidx core ContextCompat permission helper, under the name a_2 that AppUtil probes; the library can't be had here.
package androidx.core.content;

import android.content.Context;

public final class a_2 {
    /** Probe field read to see whether the class is present. */
    public static int b = 1;

    private a_2() {
    }

    /**
     * Calls Context.checkSelfPermission directly, which needs API 23; ContextCompat also works on
     * older releases.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
