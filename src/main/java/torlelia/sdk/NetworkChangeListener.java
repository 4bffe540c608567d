/*
 * Pushes the current network category to JavaScript through JsBridgeUtil as _network_type when
 * connectivity changes. Wi-Fi sends 9, cellular sends a category mapped from the telephony network
 * type and also stores it in networkType, and a lost network sends 0.
 */
package torlelia.sdk;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import app.tracking.JsBridgeUtil;

import app.util.CheckUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkChangeListener extends ConnectivityManager.NetworkCallback {
    /**
     * Last cellular category computed; it starts at -1, and Wi-Fi or lost networks do not change
     * it.
     */
    public int networkType = -1;

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onAvailable(Network network) {
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities) {
        if (!CheckUtils.isNotNull(networkCapabilities)) {
            return;
        }
        // Each callback gets its own single-thread executor, so the telephony lookup and
        // JavaScript call run off the callback thread; shutdown lets the task finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                int realType = -1;
                try {
                    // Wi-Fi is checked first, so a network with both transports reports 9; other
                    // transports push nothing.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        JsBridgeUtil.callJsWithProperty("_network_type", 9);
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        TelephonyManager telephonyManager = (TelephonyManager) SdkGlobal.getInstance().getContext().getSystemService("phone");
                        // Raw telephony codes are grouped into categories 1 to 6; the default
                        // label's position does not affect matching, so 20 still gives 5, while
                        // unlisted codes such as 19 keep -1 and -1 is pushed.
                        switch (telephonyManager.getNetworkType()) {
                            case 0:
                                realType = 1;
                                break;
                            case 1:
                            case 2:
                            case 4:
                            case 7:
                            case 11:
                            case 16:
                                realType = 2;
                                break;
                            case 3:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 12:
                            case 14:
                            case 15:
                            case 17:
                                realType = 3;
                                break;
                            case 13:
                                realType = 4;
                                break;
                            case 18:
                                realType = 6;
                                break;
                            default:
                                break;
                            case 20:
                                realType = 5;
                                break;
                        }
                        JsBridgeUtil.callJsWithProperty("_network_type", realType);
                        NetworkChangeListener.this.networkType = realType;
                    }
                } catch (Exception e) {
                    // Failures are only logged as warnings; an exception before the push means
                    // nothing reaches JavaScript and networkType keeps its previous value.
                    SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.SENetworkChangeListener", e.toString());
                }
            }
        });
        executor.shutdown();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onLost(Network network) {
        JsBridgeUtil.callJsWithProperty("_network_type", 0);
    }
}
