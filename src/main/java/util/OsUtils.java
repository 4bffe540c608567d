package util;

import java.lang.reflect.Method;

/**
 * The operating system the app runs on, as sent in _os_type: 1 Android, 2 HarmonyOS.
 */
public abstract class OsUtils {
    private static volatile Integer osType;

    /**
     * Computed once, then cached. Two threads that race on the first call both compute and store
     * the same value.
     */
    public static int getOsType() {
        if (osType == null) {
            osType = isHarmonyOs() ? 2 : 1;
        }
        return osType;
    }

    // HarmonyOS devices expose com.huawei.system.BuildEx.getOsBrand() returning "harmony".
    private static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Method getOsBrand = buildEx.getMethod("getOsBrand");
            return "harmony".equalsIgnoreCase(String.valueOf(getOsBrand.invoke(null)));
        } catch (Throwable e) {
            // Any failure, such as a missing class, a missing method or an invoke error, counts as
            // Android.
            return false;
        }
    }
}
