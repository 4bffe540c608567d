package app.tracking;

import android.os.Build;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.region.RegionUtils;
import app.event.AdEvent;
import app.event.TrackEventType;
import app.model.DeviceIdInfo;
import torlelia.sdk.SdkGlobal;
import app.util.CheckUtils;

public abstract class ComposeEventDataUtil {
    public static void fillEventData(JSONObject jsonBody, AdEvent adEvent) {
        if (CheckUtils.isNull(adEvent)) {
            return;
        }

        try {
            DeviceIdInfo deviceIdInfo = SdkGlobal.getInstance().getDeviceIdInfo();
            int dataArea = RegionUtils.getRegionCode();
            if (adEvent.getEventType() == TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT && adEvent.getEventName().equals("sdkRCRequestCost")) {
                //_appkey
                if (dataArea == 1) {
                    jsonBody.put("_appkey", "SDK_APPKEY_PLACEHOLDER_1");
                } else {
                    jsonBody.put("_appkey", "SDK_APPKEY_PLACEHOLDER_2");
                }
            } else if (adEvent.getEventType() == TrackEventType.TRACK_EVENT_TYPE_DELETE && adEvent.getEventName().equals("_delete")) {
                //deleteUser
                if (dataArea == 1) {
                    jsonBody.put("_appkey", "SDK_APPKEY_PLACEHOLDER_1");
                } else {
                    jsonBody.put("_appkey", "SDK_APPKEY_PLACEHOLDER_2");
                }
            } else {
                //general
                jsonBody.put("_appkey", SdkGlobal.getInstance().getAppId());
            }
            jsonBody.put("_source_type", "sdk");
            jsonBody.put("_account_id", SdkGlobal.getInstance().getUserManager().getAccountId());
            jsonBody.put("_visitor_id", SdkGlobal.getInstance().getUserManager().getVisitorId().replace("\u0001", ""));
            jsonBody.put("_session_id", SdkGlobal.getInstance().getSessionId());
            jsonBody.put("_uuid", SdkGlobal.getInstance().getDeviceIdInfo().getUuid());

            String adid = PrefUtils.getString("adid", "");
            if (CheckUtils.isNotEmpty(adid)) {
                jsonBody.put("_gaid", adid);
            }

            String android_id = PrefUtils.getString("android_id");
            if (CheckUtils.isNotEmpty(android_id)) {
                jsonBody.put("_android_id", android_id);
            }

            String imei = deviceIdInfo.getImei();
            if (CheckUtils.isNotEmpty(imei)) {
                jsonBody.put("_imei", imei);
            }

            String imei2 = deviceIdInfo.getImei2();
            if (CheckUtils.isNotEmpty(imei2)) {
                jsonBody.put("_imei2", imei2);
            }

            String oaid = deviceIdInfo.getOaid();
            if (CheckUtils.isNotEmpty(oaid)) {
                jsonBody.put("_oaid", oaid);
            }

            jsonBody.put("_ua", PrefUtils.getString("ua"));
        } catch (JSONException exp) {
            ErrorLogger.report(20001, exp.toString(), adEvent, "TorleLiaSDK.ComposeEventDataUtil", "composeEventData()", 0);
            SdkGlobal.getInstance().getLogger().error(exp);
            return;
        }

        try {
            HashMap distinctIdMap = (HashMap) OsUtil.getDistinctIdInfo();
            String distinctId = (String) distinctIdMap.get("distinctId");
            int distinctIdType = (int) distinctIdMap.get("distinctIdType");
            if (CheckUtils.isNotEmpty(distinctId)) {
                jsonBody.put("_distinct_id", distinctId.trim());
                jsonBody.put("_distinct_id_type", distinctIdType);
            }
        } catch (Exception ex) {
            ErrorLogger.report(20005, ex.toString(), adEvent, "TorleLiaSDK.ComposeEventDataUtil", "composeEventData()", 0);
            SdkGlobal.getInstance().getLogger().error(ex);
        }

        try {
            jsonBody.put("_build_id", String.valueOf(Build.ID));
            jsonBody.put("_out", adEvent.getOutTime());
            jsonBody.put("_upt", OsUtil.getBootTime());
            jsonBody.put("_package_type", RegionUtils.getRegionCode());
            String firstEventCheckId = adEvent.getFirstEventCheckId();
            if (CheckUtils.isNotEmpty(firstEventCheckId)) {
                jsonBody.put("_first_event_check_id", firstEventCheckId);
            }
        } catch (JSONException exp) {
            ErrorLogger.report(20001, exp.toString(), adEvent, "TorleLiaSDK.ComposeEventDataUtil", "composeEventData()", 0);
            SdkGlobal.getInstance().getLogger().error(exp);
        }
    }
}
