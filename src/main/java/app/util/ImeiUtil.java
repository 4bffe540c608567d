package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Reads a SIM slot's IMEI where the app may; "" when it may not or the device has none.
 */
public abstract class ImeiUtil {

    public static String getImei(Context context, int slot) {
        if (context == null) {
            return "";
        }
        try {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return "";
            }
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei(slot)
                    : manager.getDeviceId(slot);
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            // From Android 10 on, ordinary apps are refused the IMEI with a SecurityException.
            return "";
        }
    }
}
