/*
 * Loads device identifiers into the shared DeviceIdInfo, preferring values cached in preferences
 * and computing and caching only the missing ones. initDeviceInfo registers an OAID change
 * observer, then either uses a stored OAID or calls fetchOaid. fetchOaid requests the OAID from
 * OaidManager with retries and blocks the calling thread while it waits on each attempt. A
 * successful callback writes the OAID to preferences, DeviceIdInfo and the JavaScript bridge, and
 * sets the shared oaidFetched flag that stops further attempts. markInstallRefreshed sets three
 * install flags and persists the refresh one.
 */
package app.tracking;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.model.DeviceIdInfo;
import app.model.SdkSettings;
import app.oaid.OaidCallback;
import app.oaid.OaidInfo;
import app.oaid.OaidManager;
import torlelia.sdk.SdkGlobal;
import app.util.CheckUtils;
import app.util.ImeiUtil;
import app.util.PrefsManager;

public abstract class DeviceInfoInitializer {

    /**
     * Volatile because the retry loop reads it while the OAID callback, which may run on another
     * thread, writes it. Once true, fetchOaid makes no requests until it is set back to false.
     */
    public static volatile boolean oaidFetched = false;

    public static boolean setOaidFetched(boolean isFetch){
        oaidFetched = isFetch;
        return oaidFetched ;
    }

    public static void fetchOaid(Context context) {
        if ( CheckUtils.isNull(context)) {
            return;
        }
        SdkSettings settings = SdkGlobal.getInstance().getSdkSettings();

        // The timeout setting is taken as seconds and turned into milliseconds. For example, 2
        // becomes 2000 ms, and zero or a negative value means 3000 ms.
        long waitTime =  settings.oaidTimeout;
        if(waitTime<=0L){
            waitTime = 3000L;
        }else {
            waitTime = waitTime * 1000;
        }

        int retryCount = settings.oaidRetryCount;
        if(retryCount<=0){
            retryCount = 3;
        }

        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.DomainSameDeviceUtil", "start get oaid by GetOaidManager!");
        // Attempt i waits up to i times the base wait, so the defaults allow 3000, 6000 and 9000
        // ms, up to 18 s in all. A success ends the loop at the start of the next pass. A failure
        // callback only ends the current wait early.
        for(int i = 1 ;i<=retryCount ; i++){
           try {
                if (!oaidFetched ){
                    // Each attempt gets its own latch. A callback from an earlier attempt that
                    // arrives late releases only its own latch, but it can still store an OAID and
                    // set oaidFetched.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final long beginTime =  SystemClock.elapsedRealtime();
                    // The attempt number is captured for the callback, which records it as the
                    // OAID attempt count.
                    final int counter = i;
                    OaidManager.getInstance().requestOaid(context, new OaidCallback() {
                        @Override
                        public void onSuccess(OaidInfo info) {
                            SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.DomainSameDeviceUtil", "doGetSuccess Callback!");
                           if (CheckUtils.isNotNull(info)){
                               String oaid = info.getOaid();
                               if (!TextUtils.isEmpty(oaid)){
                                   SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.DomainSameDeviceUtil", "do get oaid Success!");
                                   JsBridgeUtil.callJsWithKeyValue("_oaid", oaid);
                                   DeviceIdInfo deviceIdInfo = SdkGlobal.getInstance().getDeviceIdInfo();
                                   PrefsManager.getInstance().putString("oaid", oaid);
                                   PrefsManager.getInstance().putString("oaid_limit_torlelia_state", "close");
                                   if (CheckUtils.isNotNull(deviceIdInfo)) {
                                       deviceIdInfo.setOaidDuration((int)(SystemClock.elapsedRealtime()-beginTime));
                                       deviceIdInfo.setOaidAttempt(counter);
                                       deviceIdInfo.setOaidLimitState("close");
                                       deviceIdInfo.setOaid(oaid);
                                   }
                               }
                               // Any non-null info marks the fetch as done, even when its OAID is
                               // empty, so no further attempts follow.
                               setOaidFetched(true);
                           }
                            latch.countDown();
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.DomainSameDeviceUtil", "get oaid failed ,failed reason:" + errorMessage);
                            ErrorLogger.report(20022, "get oaid failed ,failed reason:" + errorMessage, null, "TorleLiaSDK.DomainSameDeviceUtil", "doGetFailed()", 0);
                            latch.countDown();
                        }
                    });
                    long tempTime = i * waitTime;
                    try {
                        latch.await(tempTime, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        SdkGlobal.getInstance().getLogger().error(e);
                        // Restores the interrupt status and gives up the remaining attempts.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }else {
                    break;
                }
            } catch (Throwable th) {
                // Other errors are only logged, and the loop goes on to the next attempt.
                SdkGlobal.getInstance().getLogger().error(th);
            }
       }
    }
    /**
     * Each value is read from preferences first; if empty, it is computed and stored, so an empty
     * computed value is tried again on the next run. A null context skips the OAID work and the
     * context-based Android ID and IMEI lookups, but the other values still load. When no OAID is
     * cached this call can block for several seconds inside fetchOaid.
     */
    public static void initDeviceInfo(Context context) {
        if (CheckUtils.isNotNull(context)) {
            SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.DomainSameDeviceUtil", "start register oaid observer!");
            OaidManager.getInstance().registerObserver(new OaidChangeObserver());

            SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.DomainSameDeviceUtil", "start get oaid from sp!");
            String oaid = PrefsManager.getInstance().getString("oaid", "");
            if(CheckUtils.isEmpty(oaid)){
                SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.DomainSameDeviceUtil", "start get oaid from plugin!");
                fetchOaid(context);
            }else {
                // A cached OAID sets the limit state to "close" without reading the stored
                // "oaid_limit_torlelia_state".
                DeviceIdInfo deviceIdInfo = SdkGlobal.getInstance().getDeviceIdInfo();
                if (CheckUtils.isNotNull(deviceIdInfo)) {
                    deviceIdInfo.setOaidLimitState("close");
                    deviceIdInfo.setOaid(oaid);
                }
            }
        }

        // The UUID is only read here, never generated; a missing value leaves it empty.
        String UUID = PrefUtils.getString("UUID", "");
        SdkGlobal.getInstance().getDeviceIdInfo().setUuid(UUID);

        String android_id = PrefUtils.getString("android_id", "");
        if (CheckUtils.isEmpty(android_id) && CheckUtils.isNotNull(context)) {
            android_id = AndroidIdUtil.getAndroidId(context);
            PrefUtils.putString("android_id", android_id);
        }
        SdkGlobal.getInstance().getDeviceIdInfo().setAndroidId(android_id);

        String userAgent = PrefUtils.getString("ua", "");
        if (CheckUtils.isEmpty(userAgent)) {
            userAgent = OsUtil.getUserAgent();
            PrefUtils.putString("ua", userAgent);
        }
        SdkGlobal.getInstance().getDeviceIdInfo().setUserAgent(userAgent);

        String manufacturer = PrefUtils.getString("manufacturer", "");
        if (CheckUtils.isEmpty(manufacturer)) {
            manufacturer = OsUtil.getManufacturer();
            PrefUtils.putString("manufacturer", manufacturer);
        }
        SdkGlobal.getInstance().getDeviceIdInfo().setManufacturer(manufacturer);

        String osVersion = PrefUtils.getString("os_version", "");
        if (CheckUtils.isEmpty(osVersion)) {
            osVersion = OsUtil.getOsVersion();
            PrefUtils.putString("os_version", osVersion);
        }
        SdkGlobal.getInstance().getDeviceIdInfo().setOsVersion(osVersion);

        String deviceModel = PrefUtils.getString("device_modle", "");
        if (CheckUtils.isEmpty(deviceModel)) {
            deviceModel = OsUtil.getDeviceModel();
            PrefUtils.putString("device_modle", deviceModel);
        }
        SdkGlobal.getInstance().getDeviceIdInfo().setDeviceModel(deviceModel);

        String imeiVal = PrefUtils.getString("imei", "");
        if (CheckUtils.isEmpty(imeiVal) && CheckUtils.isNotNull(context)) {
            // Slot 0 is passed here and slot 1 for imei2 below.
            imeiVal = ImeiUtil.getImei(context, 0);
            PrefUtils.putString("imei", imeiVal);
        }
        SdkGlobal.getInstance().getDeviceIdInfo().setImei(imeiVal);

        String imei2Val = PrefUtils.getString("imei2", "");
        if (CheckUtils.isEmpty(imei2Val) && CheckUtils.isNotNull(context)) {
            imei2Val = ImeiUtil.getImei(context, 1);
            PrefUtils.putString("imei2", imei2Val);
        }
        SdkGlobal.getInstance().getDeviceIdInfo().setImei2(imei2Val);
    }

    /**
     * Requires DeviceIdInfo to be non-null. Only the refresh flag is persisted; the resend and
     * reset flags live in memory only.
     */
    public static void markInstallRefreshed() {
        DeviceIdInfo deviceIdInfo = SdkGlobal.getInstance().getDeviceIdInfo();
        deviceIdInfo.setInstallRefresh(true);
        deviceIdInfo.setInstallResend(true);
        deviceIdInfo.setInstallReset(true);
        PrefsManager.getInstance().putBoolean("is_refresh_install", true);
    }
}
