/*
 * Overlays the settings cached in prefs onto the shared SdkSettings object in place. refresh reads
 * and parses the stored text and picks the object that holds the fields. apply then copies each
 * known key over the current value. Calling refresh again with unchanged prefs leaves the settings
 * as they are.
 */
package app.tracking;

import app.model.SdkSettings;
import app.util.CheckUtils;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

/**
 * Loads the cached settings (prefs "setting_data") into SdkGlobal's SdkSettings. The HTTP fetch
 * stores the reply's data object, the TCP fetch the whole reply; both are read here. A key missing
 * from the settings leaves that field as it is.
 */
public abstract class SettingsCache {

    public static void refresh() {
        String settingData = PrefUtils.getString("setting_data", "");
        // With no cached settings, every current value stays.
        if (CheckUtils.isEmpty(settingData)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(settingData);
            // The whole TCP reply is unwrapped to its data object:
            // {"code":0,"data":{"tcpTimeout":5000}} yields {"tcpTimeout":5000}. The HTTP text
            // already is that object, has no "data" object, and is used as it is.
            JSONObject data = json.optJSONObject("data");
            if (CheckUtils.isNotNull(data)) {
                json = data;
            }
            apply(json, SdkGlobal.getInstance().getSdkSettings());
        } catch (JSONException e) {
            // Malformed text is logged and leaves every field unchanged, since apply only runs
            // after parsing succeeds.
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    private static void apply(JSONObject json, SdkSettings settings) {
        // Each opt call falls back to the field's own value, so a missing key, or one whose value
        // can't be converted, keeps the current value. optInt converts numbers and numeric
        // strings: 1.9 gives 1 and "30" gives 30.
        settings.tcpSwitch = json.optInt("tcpSwitch", settings.tcpSwitch);
        settings.domainSwitch = json.optInt("domainSwitch", settings.domainSwitch);
        settings.tcpHost = json.optString("tcpHost", settings.tcpHost);
        settings.debugTcpHost = json.optString("debugTcpHost", settings.debugTcpHost);
        settings.tcpSettingHost = json.optString("tcpSettingHost", settings.tcpSettingHost);
        settings.tcpAttributionHost = json.optString("tcpAttributionHost", settings.tcpAttributionHost);
        settings.tcpTimeout = json.optInt("tcpTimeout", settings.tcpTimeout);
        settings.receiverDomain = json.optString("receiverDomain", settings.receiverDomain);
        settings.baseUrl = json.optString("baseUrl", settings.baseUrl);
        settings.httpTimeout = json.optInt("httpTimeout", settings.httpTimeout);
        settings.attributionTimeout = json.optInt("attributionTimeout", settings.attributionTimeout);
        settings.attributionPollLimit = json.optInt("attributionPollLimit", settings.attributionPollLimit);
        settings.attributionWindowDays = json.optInt("attributionWindowDays", settings.attributionWindowDays);
        settings.settingTimeoutSeconds = json.optInt("settingTimeoutSeconds", settings.settingTimeoutSeconds);
        settings.settingCacheSeconds = json.optInt("settingCacheSeconds", settings.settingCacheSeconds);
        settings.dbMode = json.optInt("dbMode", settings.dbMode);
        settings.maxRetries = json.optInt("maxRetries", settings.maxRetries);
        settings.eventLimit = json.optInt("eventLimit", settings.eventLimit);
        settings.pollIntervalSeconds = json.optInt("pollIntervalSeconds", settings.pollIntervalSeconds);
        settings.appQuitReportDisabled = json.optBoolean("appQuitReportDisabled", settings.appQuitReportDisabled);
        settings.oaidTimeout = json.optInt("oaidTimeout", settings.oaidTimeout);
        settings.oaidRetryCount = json.optInt("oaidRetryCount", settings.oaidRetryCount);
        settings.mode = json.optInt("mode", settings.mode);
    }
}
