/*
 * Assembles the shared JSON parameter object attached to reports. It pulls values from the SDK
 * singletons, from stored preferences through PrefUtils, and from device and app queries through
 * OsUtil and NetworkUtils. Nothing is cached: each call builds a new object. Optional identifiers
 * are added only when they are non-empty text, so their keys may be missing. If any step inside
 * the try throws, filling stops there, the error is logged and the partly filled object is still
 * returned.
 */
package app.report;

import android.content.Context;

import app.model.DeviceIdInfo;

import app.store.ExperimentParam;

import util.OsUtils;
import app.util.CheckUtils;

import java.util.HashMap;
import java.util.List;

import app.tracking.NetworkUtils;
import app.tracking.OsUtil;
import app.tracking.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import remoteconfig2.SdkInstance;

import torlelia.sdk.SdkGlobal;

public abstract class CommonParamsBuilder {

  public static JSONObject buildCommonParams() {
    Context context = SdkInstance.getInstance().getContext();
    JSONObject buildParam = new JSONObject();
    DeviceIdInfo deviceIdInfo = SdkGlobal.getInstance().getDeviceIdInfo();
    HashMap distinctInfo = (HashMap) OsUtil.getDistinctIdInfo();
    String distinctId = (String) distinctInfo.get("distinctId");
    Object typeObj = distinctInfo.get("distinctIdType");
    // The type defaults to 0 when distinctIdType is absent; a present value must be an Integer for
    // the cast to work.
    int type = 0;
    if (CheckUtils.isNotEmpty(typeObj)) {
      type = (Integer) typeObj;
    }

    try {
      buildParam.put("_appkey", SdkInstance.getInstance().getAppKey());
      buildParam.put("_source_type", "sdk");
      buildParam.put("_account_id", SdkGlobal.getInstance().getUserManager().getAccountId());
      buildParam.put("_visitor_id", SdkGlobal.getInstance().getUserManager().getVisitorId());
      buildParam.put("_session_id", SdkGlobal.getInstance().getSessionId());
      // The distinct id is trimmed, and its key is left out when the id is empty text, but
      // _distinct_id_type is always written.
      if (CheckUtils.isNotEmptyText(distinctId)) {
        buildParam.put("_distinct_id", distinctId.trim());
      }
      buildParam.put("_distinct_id_type", type);
      buildParam.put("_combination_id", PrefUtils.getString("combination_id", ""));
      buildParam.put("_uuid", SdkGlobal.getInstance().getDeviceIdInfo().getUuid());
      String imei = deviceIdInfo.getImei();
      if (CheckUtils.isNotEmptyText(imei)) {
        buildParam.put("_imei", imei);
      }
      String imei2 = deviceIdInfo.getImei2();
      if (CheckUtils.isNotEmptyText(imei2)) {
        buildParam.put("_imei2", imei2);
      }
      String _oaid = deviceIdInfo.getOaid();
      if (CheckUtils.isNotEmptyText(_oaid)) {
        buildParam.put("_oaid", _oaid);
      }
      String _gaid = SdkGlobal.getInstance().getUserManager().getGaid();
      if (CheckUtils.isNotEmptyText(_gaid)) {
        buildParam.put("_gaid", _gaid);
      }
      String _android_id = PrefUtils.getString("android_id");
      if (CheckUtils.isNotEmptyText(_android_id)) {
        buildParam.put("_android_id", _android_id);
      }
      buildParam.put("_ua", PrefUtils.getString("ua"));
      buildParam.put("_language", OsUtil.getLanguage());
      buildParam.put("_manufacturer", PrefUtils.getString("manufacturer"));
      buildParam.put("_platform", 1);
      buildParam.put("_os_type", OsUtils.getOsType());
      buildParam.put("_os_version", PrefUtils.getString("os_version"));
      buildParam.put("_device_model", PrefUtils.getString("device_modle"));
      // Screen, device type, network, app version, package, app name and channel need a Context,
      // so all of those keys are missing when there is no context.
      if (CheckUtils.isNotEmpty(context)) {
        buildParam.put("_screen_height", OsUtil.getScreenHeight(context));
        buildParam.put("_screen_width", OsUtil.getScreenWidth(context));
        // 2 marks a tablet, 1 any other device.
        buildParam.put("_device_type", OsUtil.isTablet(context) ? 2 : 1);
        buildParam.put("_network_type", NetworkUtils.getNetworkStatus(context));
        buildParam.put("_app_version", OsUtil.getVersionName(context));
        // The version code is sent as a string, for example 42 becomes "42".
        buildParam.put("_app_version_code", String.valueOf(OsUtil.getVersionCode(context)));
        buildParam.put("_package_name", OsUtil.getPackageName(context));
        buildParam.put("_app_name", OsUtil.getAppName(context));
        String _channel = SdkGlobal.getInstance().getUserManager().getChannel();
        // When the user manager has no channel, a manifest meta-data entry is used instead.
        if (CheckUtils.isEmptyText(_channel)) {
          _channel = OsUtil.getMetaDataString(context, "UMENG_CHANNEL");
        }
        buildParam.put("_channel", _channel);
      }

      JSONObject mCustomId = SdkInstance.getInstance().getCustomId();
      if (CheckUtils.isNotEmpty(mCustomId)) {
        buildParam.put("_custom_id", mCustomId);
      }
      JSONObject mEventCustomId = SdkInstance.getInstance().getEventCustomId();
      if (CheckUtils.isNotEmpty(mEventCustomId)) {
        buildParam.put("_event_custom_id", mEventCustomId);
      }
      JSONObject mUserCustomId = SdkInstance.getInstance().getUserCustomId();
      if (CheckUtils.isNotEmpty(mUserCustomId)) {
        buildParam.put("_user_custom_id", mUserCustomId);
      }
      buildParam.put("event_properties", SdkInstance.getInstance().getEventProperties());
      buildParam.put("user_properties", SdkInstance.getInstance().getUserProperties());

      // The stored string is parsed as JSON; a malformed value throws a JSONException, which the
      // catch below handles, so experiment_history is not added.
      String reciever_result = PrefUtils.getString("reciever_result", "");
      if (CheckUtils.isNotEmptyText(reciever_result)) {
        JSONObject receiverObj = new JSONObject(reciever_result);
        List<ExperimentParam> params = ReportUtil.parseParams(receiverObj);
        JSONArray array = new JSONArray();
        if (params.size() > 0) {
          for (ExperimentParam eparams : params) {
            // Only entries whose source is 2 (read from the "from" key by parseParams) are kept,
            // each reduced to its entity_id and group_id.
            if (CheckUtils.isNotEmpty(eparams) && eparams.source == 2) {
              JSONObject item = new JSONObject();
              item.put("entity_id", eparams.entityId);
              item.put("group_id", eparams.groupId);
              array.put(item);
            }
          }
        }
        // The key is written only when at least one entry qualified.
        if (array.length() > 0) {
          buildParam.put("experiment_history", array);
        }
      }

    } catch (Exception e) {
      // Keys already put before the failure stay in the returned object.
      SdkGlobal.getInstance().getLogger().error(e);
    }

    return buildParam;
  }
}
