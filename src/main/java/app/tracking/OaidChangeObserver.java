/*
 * Receives OAID updates and writes them to the same preference keys, JavaScript bridge property
 * and DeviceIdInfo fields that the initial fetch uses.
 */
package app.tracking;

import app.model.DeviceIdInfo;
import app.oaid.OaidObserver;
import torlelia.sdk.SdkGlobal;
import app.util.CheckUtils;
import app.util.PrefsManager;

public final class OaidChangeObserver implements OaidObserver {
    @Override
    public void onOaidChanged(String oaid, Boolean trackingEnabled) {
        String boolTrackingState;
        // Tracking enabled maps to limit state "close" and disabled to "open". A null Boolean
        // throws on unboxing before anything is stored.
        if (trackingEnabled) {
            boolTrackingState = "close";
        } else {
            boolTrackingState = "open";
        }
        PrefsManager.getInstance().putString("oaid", oaid);
        PrefsManager.getInstance().putString("oaid_limit_torlelia_state", boolTrackingState);
        JsBridgeUtil.callJsWithKeyValue("_oaid", oaid);
        DeviceIdInfo deviceIdInfo = SdkGlobal.getInstance().getDeviceIdInfo();
        if (CheckUtils.isNotNull(deviceIdInfo)) {
            deviceIdInfo.setOaidLimitState(boolTrackingState);
            deviceIdInfo.setOaid(oaid);
        }
    }
}
