/*
 * Builds the body of an attribution request and a signature over part of it, returned as a Pair of
 * JSONObject body and signature string. Only _appkey, the optional _distinct_id and
 * _distinct_id_type, and _ts are joined into the signed string, in that order. The region code and
 * device identifiers go into the body but not into the signature. Any exception is logged and
 * reported, and the body built so far is returned, with an empty signature if signing was not
 * reached.
 */
package app.tracking;

import android.util.Pair;

import java.util.HashMap;

import org.json.JSONObject;

import app.region.RegionUtils;
import app.model.DeviceIdInfo;
import torlelia.sdk.SdkGlobal;
import app.util.CheckUtils;

public abstract class AttributionRequestUtil {
    public static Pair buildAttributionRequest() {
        DeviceIdInfo deviceIdInfo = SdkGlobal.getInstance().getDeviceIdInfo();
        JSONObject body = new JSONObject();
        String sign = "";
        try {
            StringBuilder builder = new StringBuilder();
            String appKey = SdkGlobal.getInstance().getAppId();
            body.put("_appkey", appKey);

            //add area
            int dataArea = RegionUtils.getRegionCode();
            body.put("_package_type", dataArea);

            // The signed text has the form "_appkey=K&_distinct_id=D&_distinct_id_type=N&_ts=T".
            // With no distinct ID it is just "_appkey=K&_ts=T".
            builder.append("_appkey=");
            builder.append(appKey);
            builder.append("&");

            HashMap distinctIdMap = (HashMap) OsUtil.getDistinctIdInfo();
            String distinctId = (String) distinctIdMap.get("distinctId");
            // Unboxing throws if the map has no distinctIdType. The catch below then returns a
            // body without _ts and an empty signature.
            int distinctIdType = (int) distinctIdMap.get("distinctIdType");
            if (CheckUtils.isNotEmpty(distinctId)) {
                // The same trimmed ID goes into both the body and the signed text, so the two
                // match.
                body.put("_distinct_id", distinctId.trim());
                builder.append("_distinct_id=");
                builder.append(distinctId.trim());
                builder.append("&");

                // The type and timestamp are stored as strings in the body but appended as numbers
                // to the signed text; both give the same digits.
                body.put("_distinct_id_type", String.valueOf(distinctIdType));
                builder.append("_distinct_id_type=");
                builder.append(distinctIdType);
                builder.append("&");
            }

            long _ts = System.currentTimeMillis();
            body.put("_ts", String.valueOf(_ts));
            builder.append("_ts=").append(_ts);
            // Signing happens before the device IDs are added, so those IDs never affect the
            // signature.
            sign = Signer.sign(builder.toString(), Signer.getSignKey());

            String adid = PrefUtils.getString("adid", "");
            if (CheckUtils.isNotEmpty(adid)) {
                body.put("_gaid", adid);
            }

            String android_id = PrefUtils.getString("android_id", "");
            if (CheckUtils.isNotEmpty(android_id)) {
                body.put("_android_id", android_id);
            }

            String imei = deviceIdInfo.getImei();
            if (CheckUtils.isNotEmpty(imei)) {
                body.put("_imei", imei);
            }

            String imei2 = deviceIdInfo.getImei2();
            if (CheckUtils.isNotEmpty(imei2)) {
                body.put("_imei2", imei2);
            }

            String oaid = deviceIdInfo.getOaid();
            if (CheckUtils.isNotEmpty(oaid)) {
                body.put("_oaid", oaid);
            }


        } catch (Exception ex) {
            SdkGlobal.getInstance().getLogger().error(ex);
            ErrorLogger.report(20005, ex.toString(), null, "TorleLiaSDK.GetAttributionUtil", "composeBody()", 0);
        }
        return new Pair<>(body, sign);
    }
}
