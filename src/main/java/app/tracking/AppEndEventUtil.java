/*
 * Builds, stores and delivers the app-end (quit) event. composeAppEndEvent turns an AdEvent into
 * JSON and enriches its trackEventData with identity, device, duration, preset and user
 * properties. It then saves the JSON string under the "se_appEnd_data" preference.
 * handleAppQuitData takes a string in that same layout. In test mode it hands the event to the
 * SDK's tracker; otherwise it inserts the event into the event database and requests an immediate
 * report. addUserProperties copies cached user properties from preferences into a given object.
 */
package app.tracking;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.AdEvent;
import app.event.TrackEventType;
import app.model.PresetEventType;
import app.model.SdkSettings;
import torlelia.sdk.EventJsonCache;
import torlelia.sdk.TorleLia;
import torlelia.sdk.SdkGlobal;
import app.store.Event;
import app.store.EventDbManager;
import app.util.CheckUtils;
import app.util.PrefsManager;

public abstract class AppEndEventUtil {
    /**
     * Copies every key of the JSON stored under "se_user_property" into properties, overwriting
     * same-named keys already there. A missing or empty preference adds nothing, and text that is
     * not valid JSON is logged and leaves properties unchanged.
     */
    public static void addUserProperties(JSONObject properties) {
        String propertiesStr = PrefUtils.getString("se_user_property", "");
        try {
            JSONObject cachedProperties;
            if (TextUtils.isEmpty(propertiesStr)) {
                cachedProperties = new JSONObject();
            } else {
                cachedProperties = new JSONObject(propertiesStr);
            }

            Iterator<String> properties_keys = cachedProperties.keys();
            String key;
            while (properties_keys.hasNext()) {
                key = properties_keys.next();
                Object value = cachedProperties.get(key);
                properties.put(key, value);
            }
        } catch (JSONException exp) {
            SdkGlobal.getInstance().getLogger().error(exp);
        }
    }

    /**
     * Expects the root layout that composeAppEndEvent saves: a "trackEventData" object plus
     * optional "trackTime" and "uuid". Null or empty input, or a root without trackEventData, does
     * nothing.
     */
    public static void handleAppQuitData(String jsonData) {
        SdkSettings settings = SdkGlobal.getInstance().getSdkSettings();
        // A null settings object does not stop the report; only the flag being set does.
        if (CheckUtils.isNotNull(settings) && settings.appQuitReportDisabled) {
            return;
        }
        if (CheckUtils.isNotEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                JSONObject trackEventData = jsonObject.optJSONObject("trackEventData");
                if (CheckUtils.isNotNull(trackEventData)) {
                    String eventId = trackEventData.optString("_event_id", "");
                    long serverTime = trackEventData.optLong("_ts");
                    JSONObject propertyJSON = trackEventData.optJSONObject("properties");
                    // When the stored event was marked as the first quit, the preference keyed by
                    // the quit event type is set to false.
                    if (CheckUtils.isNotNull(propertyJSON) && propertyJSON.optBoolean("_is_first_time")) {
                        PrefUtils.putBoolean(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT.getKey(), false);
                    }
                    // Test mode rebuilds an AdEvent from the stored fields and passes it straight
                    // to trackInternal. Otherwise the event is written to the database with its
                    // _event_id and _ts, and an immediate report is requested.
                    if (SdkGlobal.getInstance().getConfig().isTestMode()) {
                        AdEvent event = new AdEvent();
                        event.setTrackEventData(trackEventData);
                        event.setTrackTime(jsonObject.optLong("trackTime"));
                        event.setUuid(jsonObject.optString("uuid"));
                        event.setEventType(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT);
                        TorleLia.getInstance().trackInternal(event);
                    } else {
                        // The current wall-clock time is stored next to the event's own _ts value,
                        // which defaults to 0 when absent.
                        Event dbEvent = new Event(trackEventData.toString(), eventId, 0,
                                System.currentTimeMillis(), serverTime, TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT.getKey(), 100);
                        EventDbManager.getInstance().insertTrackEvent(dbEvent);
                        TorleLia.getInstance().reportEventImmediately();
                    }
                }
            } catch (Exception exp) {
                SdkGlobal.getInstance().getLogger().error(exp);
            }
        }
    }

    /**
     * Works on a JSON copy parsed from adEvent.toString(), so the AdEvent object is not changed,
     * and the result is only saved to preferences, not sent. startTime must be a
     * SystemClock.elapsedRealtime() reading, because _duration subtracts it from the current one.
     * For example, a start of 10000 and a current reading of 70000 give a _duration of 60000 ms.
     */
    public static void composeAppEndEvent(long startTime, AdEvent adEvent, boolean _is_first_time, boolean _is_first_day) {
        if (CheckUtils.isNull(adEvent)) {
            return;
        }
        Context context = SdkGlobal.getInstance().getContext();
        String jsonString = adEvent.toString();
        if (CheckUtils.isNotEmpty(jsonString)) {
            try {
                JSONObject rootJson = new JSONObject(jsonString);
                JSONObject trackEventData = rootJson.optJSONObject("trackEventData");
                if (CheckUtils.isNotNull(trackEventData)) {
                    trackEventData.put("_account_id", SdkGlobal.getInstance().getUserManager().getAccountId());
                    trackEventData.put("_visitor_id", SdkGlobal.getInstance().getUserManager().getVisitorId());
                    trackEventData.put("_gaid", SdkGlobal.getInstance().getDeviceIdInfo().getGaid());
                    trackEventData.put("_oaid", SdkGlobal.getInstance().getDeviceIdInfo().getOaid());
                    // _out is wall-clock time at compose time, while _duration below uses the
                    // monotonic clock.
                    trackEventData.put("_out", System.currentTimeMillis());

                    JSONObject propertyJSON = trackEventData.optJSONObject("properties");
                    // Device and session fields are added only when the event already carries a
                    // "properties" object; none is created here.
                    if (CheckUtils.isNotNull(propertyJSON)) {
                        propertyJSON.put("_time_zone", OsUtil.getTimeZone());
                        propertyJSON.put("_language", OsUtil.getLanguage());
                        propertyJSON.put("_locale", OsUtil.getLocale());
                        // With no context, _network_type is left out, but the other fields are
                        // still written.
                        if (CheckUtils.isNotNull(context)) {
                            propertyJSON.put("_network_type", NetworkUtils.getNetworkStatus(context));
                        }

                        propertyJSON.put("_log_count", SdkGlobal.getInstance().getLogCount());
                        String channel = SdkGlobal.getInstance().getUserManager().getChannel();
                        // Falls back to a channel value from the app's manifest meta-data when the
                        // user manager has none.
                        if (CheckUtils.isEmpty(channel)) {
                            channel = OsUtil.getMetaDataString(context, "UMENG_CHANNEL");
                        }
                        propertyJSON.put("_channel", channel);
                        propertyJSON.put("_duration", SystemClock.elapsedRealtime() - startTime);
                        propertyJSON.put("_is_first_time", _is_first_time);
                        propertyJSON.put("_is_first_day", _is_first_day);
                        trackEventData.put("properties", propertyJSON);
                    }

                    JSONObject customPropertyJSON = trackEventData.optJSONObject("custom_properties");
                    // custom_properties is filled only if it already exists. The order matters:
                    // limit states come first, then the cached AppEnd preset properties are
                    // merged. User properties come last, and because addUserProperties overwrites,
                    // they win over any earlier key with the same name.
                    if (CheckUtils.isNotNull(customPropertyJSON)) {
                        customPropertyJSON.put("gaidLimitTorleLiaState", SdkGlobal.getInstance().getDeviceIdInfo().getGaidLimitState());
                        customPropertyJSON.put("oaidLimitTorleLiaState", SdkGlobal.getInstance().getDeviceIdInfo().getOaidLimitState());

                        PresetPropertyUtil.mergeInto(EventJsonCache.getInstance().getEventJson(PresetEventType.AppEnd), customPropertyJSON);

                        addUserProperties(customPropertyJSON);

                        trackEventData.put("custom_properties", customPropertyJSON);
                    }
                    rootJson.put("trackEventData", trackEventData);
                    if (CheckUtils.isNotNull(rootJson.toString())) {
                        PrefsManager.getInstance().putString("se_appEnd_data", rootJson.toString());
                    }
                }
            } catch (JSONException exp) {
                SdkGlobal.getInstance().getLogger().error(exp);
            }
        }
    }
}
