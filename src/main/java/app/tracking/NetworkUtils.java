/*
 * Classifies the device's network connection into small integer codes for tracking and for
 * deciding whether the network may be used. getNetworkCategory is the main path. It checks the
 * network-state permission, asks ConnectivityManager whether the active network is connected and
 * whether it is Wi-Fi, and otherwise asks getNetworkTypeCode for the mobile generation.
 * getNetworkStatus is a variant built on per-type NetworkInfo queries and getNetworkGeneration.
 * isNetworkUsable combines the category with the SDK settings mode.
 */
package app.tracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.util.CheckUtils;
import torlelia.sdk.SdkGlobal;

public abstract class NetworkUtils {

    /**
     * Uses the same code scheme as getNetworkCategory but reads the Wi-Fi and mobile NetworkInfo
     * entries directly. A connected Wi-Fi entry wins with 9 even when mobile is also up. A
     * connected mobile entry gives getNetworkGeneration's result, and anything else gives 0. A
     * missing permission, or any Throwable such as one from a null ConnectivityManager, returns 1.
     */
    public static int getNetworkStatus(Context context) {
        try {
            if (!AppUtil.hasCallingPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                // Logs a warning naming the permission to declare in the manifest, then reports 1
                // rather than 0, so the caller cannot tell this case from a failure.
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.NetworkUtils", "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE");
                return 1;
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (CheckUtils.isNotNull(networkInfo) && networkInfo.isConnected()) {
                    return 9;
                } else {
                    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    return CheckUtils.isNotNull(networkInfo) && networkInfo.isConnected() ? getNetworkGeneration(context) : 0;
                }
            }
        } catch (Throwable e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.NetworkUtils", e.toString());
            return 1;
        }
    }

    /**
     * Maps a raw TelephonyManager network-type code onto a generation number. The grouped codes
     * return 2, 3 or 4, and 20 returns 5. Codes 16, 17, 0 and every unlisted value reach the
     * default branch, whose expression yields 1 for any value that gets there, since 20 has its
     * own case. This method does no permission or null check.
     */
    public static int getNetworkGeneration(Context context) {
        int networkType = ((TelephonyManager)context.getSystemService("phone")).getNetworkType();
        switch (networkType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return 2;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return 3;
            case 16:
            case 17:
            default:
                return networkType != 0 && networkType == 20 ? 5 : 1;
            case 13:
            case 18:
            case 19:
                return 4;
            case 20:
                return 5;
        }
    }

    /**
     * Returns true while the active network is connected or still connecting, so it can report
     * true before data flows. It returns false without the permission, for a null context or
     * connectivity service, or when there is no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        if (!AppUtil.hasCallingPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.NetworkUtils", "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE");
            return false;
        } else if (CheckUtils.isNull(context)) {
            return false;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
            if (CheckUtils.isNull(connectivityManager)) {
                return false;
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return !CheckUtils.isNull(networkInfo) && networkInfo.isConnectedOrConnecting();
            }
        }
    }

    /**
     * A null context counts as usable. Otherwise a category of 0 is unusable, and a category of 2
     * is unusable when the settings mode is 0. For example, category 2 with mode 0 gives false and
     * category 2 with mode 1 gives true. Categories 9 and 1, including the unknown or failure
     * case, always give true.
     */
    public static boolean isNetworkUsable(Context context) {
        if (CheckUtils.isNull(context)) {
            return true;
        } else {
            int category = getNetworkCategory(context);
            if (category == 0) {
                return false;
            } else {
                int mode = SdkGlobal.getInstance().getSdkSettings().mode;
                return category != 2 || mode != 0;
            }
        }
    }

    /**
     * On API 23 and later the answer comes from the active network's capabilities through
     * hasUsableTransport. Earlier versions use the active NetworkInfo's isConnected. A null
     * manager, no active network or missing capabilities give false.
     */
    public static boolean isActiveNetworkConnected(ConnectivityManager manager) {
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                Network activeNetwork = manager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null) {
                        return hasUsableTransport(capabilities);
                    }
                }
            } else {
                NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        }

        return false;
    }

    /**
     * True when the network has a Wi-Fi, cellular, Ethernet, USB or VPN transport, or when it is
     * validated. A network with one of the listed transports therefore counts before it is
     * validated.
     */
    public static boolean hasUsableTransport(NetworkCapabilities capabilities) {
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }

    /**
     * Expects a non-null manager, which getNetworkCategory checks first. Before API 23 it checks
     * the Wi-Fi NetworkInfo whichever network is active, and it also accepts a connection that is
     * still connecting. From API 23 on, only an active network with Wi-Fi transport counts.
     */
    public static boolean isWifiConnected(ConnectivityManager manager) {
        if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        } else {
            Network activeNetwork = manager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }

            return false;
        }
    }

    /**
     * Returns the same generation codes as getNetworkGeneration but reads the type with version
     * and permission checks. It never returns 0, so its result is always between 1 and 5.
     */
    public static int getNetworkTypeCode(Context context, TelephonyManager telephonyManager, ConnectivityManager connectivityManager) {
        int dataNetworkType = 0;
        if (telephonyManager != null) {
            // && binds tighter than ||. getNetworkType is used below API 30, or on 30 and later
            // when the app has neither READ_PHONE_STATE nor carrier privileges. getDataNetworkType
            // is called only on 30 and later with one of those. That call sits outside the try, so
            // its exceptions reach getNetworkCategory's catch.
            if (Build.VERSION.SDK_INT < 30 || !AppUtil.checkPermission(context, "android.permission.READ_PHONE_STATE") && !telephonyManager.hasCarrierPrivileges()) {
                try {
                    dataNetworkType = telephonyManager.getNetworkType();
                } catch (Exception e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            } else {
                dataNetworkType = telephonyManager.getDataNetworkType();
            }
        }

        // An unknown type of 0 becomes 1 at once on API 30 and later. Below 30 the active
        // NetworkInfo's subtype is tried instead. For example, a subtype of 13 then maps to 4,
        // while a missing active network leaves 0 and the default yields 1.
        if (dataNetworkType == 0) {
            if (Build.VERSION.SDK_INT >= 30) {
                return 1;
            }

            if (connectivityManager != null) {
                android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    dataNetworkType = activeNetworkInfo.getSubtype();
                }
            }
        }

        switch (dataNetworkType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return 2;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return 3;
            case 13:
            case 18:
            case 19:
                return 4;
            case 20:
                return 5;
            default:
                return 1;
        }
    }

    // 0 = not connected, 9 = Wi-Fi, 2..5 = mobile generation, 1 = unknown or failure
    public static int getNetworkCategory(Context context) {
        // Any exception, including one from getNetworkTypeCode, returns 1 without being logged.
        try {
            if (!AppUtil.hasCallingPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.NetworkUtils", "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE");
                return 1;
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
                // A null ConnectivityManager skips the connected and Wi-Fi checks and goes
                // straight to the telephony code, so neither 0 nor 9 can be returned in that case.
                if (connectivityManager != null) {
                    if (!isActiveNetworkConnected(connectivityManager)) {
                        return 0;
                    }

                    if (isWifiConnected(connectivityManager)) {
                        return 9;
                    }
                }

                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
                // Reached only when the active network is connected and is not Wi-Fi, or when
                // there is no ConnectivityManager.
                return getNetworkTypeCode(context, telephonyManager, connectivityManager);
            }
        } catch (Exception e) {
            return 1;
        }
    }
}
