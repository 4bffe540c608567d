package app.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.DeviceSource;
import app.model.PresetEventType;
import app.tracking.CommonProperties;
import app.tracking.ComposeEventDataUtil;
import app.tracking.NetworkUtils;
import app.tracking.PrefUtils;
import app.tracking.PresetPropertyUtil;
import app.util.CheckUtils;
import torlelia.sdk.DataCollationManager;
import torlelia.sdk.EventJsonCache;
import torlelia.sdk.SdkGlobal;
import util.EventTimer;

/**
 * Builds the wire event of a tracked event: the envelope (ComposeEventDataUtil), then
 * {@code properties} (the common properties, the event's own properties and the per-event
 * values) and {@code custom_properties} (super properties, the preset properties set for the
 * install, start and end events, then the event's custom properties). User-property events carry
 * only what the app gave.
 */
public final class EventMessageBuilder {
    private final TrackEventType type;
    /** True for an event built ahead of time and kept: the daily log count and first-time flags stay as they are. */
    private final boolean cached;

    public EventMessageBuilder(TrackEventType type) {
        this(type, false);
    }

    public EventMessageBuilder(TrackEventType type, boolean cached) {
        this.type = type;
        this.cached = cached;
    }

    /**
     * Fills the event's {@code trackEventData} and returns the event. An event already built is
     * returned as it is; an event without a name (or type) gives null and is not sent.
     */
    public AdEvent build(AdEvent event) {
        if (CheckUtils.isNull(event)) {
            return null;
        }
        // An already built event keeps its _out, _log_count and flags from the first build.
        if (CheckUtils.isNotNull(event.trackEventData)) {
            return event;
        }
        // The builder's own type wins; the event's type is used only when the builder was given
        // none.
        TrackEventType eventType = CheckUtils.isNotNull(this.type) ? this.type : event.getEventType();
        String eventName = event.getEventName();
        // Checking for a null type here also keeps presetTypeOf's switch from meeting a null,
        // which would throw.
        if (CheckUtils.isNull(eventType) || !CheckUtils.isValidEventName(eventName)) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.EventMessageBuilder", "event name is empty, event dropped");
            return null;
        }
        // The event is kept if either the builder or the event itself is marked cached.
        boolean keep = this.cached || event.cached;
        try {
            JSONObject data = new JSONObject();
            event.outTime = System.currentTimeMillis();
            ComposeEventDataUtil.fillEventData(data, event);
            // These keys are put after fillEventData, so they replace any keys of the same name it
            // wrote.
            data.put("_event_id", event.getEventId());
            data.put("_event_name", eventName);
            data.put("_event_type", eventType.getCode());
            data.put("_ts", event.getTrackTime());
            // User-property events carry only the app's properties: no common properties, network
            // type, log count, first-time flags or super properties.
            if (eventType == TrackEventType.TRACK_EVENT_TYPE_USER_SET) {
                JSONObject userProperties = new JSONObject();
                PresetPropertyUtil.mergeInto(event.properties, userProperties);
                JSONObject customProperties = new JSONObject();
                PresetPropertyUtil.mergeInto(event.customProperties, customProperties);
                data.put("properties", userProperties);
                data.put("custom_properties", customProperties);
            } else {
                data.put("properties", buildProperties(event, eventType, eventName, keep));
                data.put("custom_properties", buildCustomProperties(event, eventType));
            }
            // trackEventData is set only on success. A failed build leaves the event unbuilt, and
            // a later build tries again.
            event.setTrackEventData(data);
            return event;
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.EventMessageBuilder", "build event failed", e);
            return null;
        }
    }

    private JSONObject buildProperties(AdEvent event, TrackEventType eventType, String eventName, boolean keep)
            throws JSONException {
        JSONObject properties = CommonProperties.getCommonProperties();
        if (CheckUtils.isNull(properties)) {
            properties = new JSONObject();
        }
        // Merged after the common properties. The values put below are written last and replace
        // any same-named keys from either.
        PresetPropertyUtil.mergeInto(event.properties, properties);

        Context context = SdkGlobal.getInstance().getContext();
        if (CheckUtils.isNotNull(context)) {
            properties.put("_network_type", NetworkUtils.getNetworkStatus(context));
        }
        // An event kept for later reads the current count; its _log_count is set again when it is sent.
        properties.put("_log_count", keep ? SdkGlobal.getInstance().getLogCount()
                : DataCollationManager.getInstance().nextDailyLogIndex(eventType));
        // "is_frist_day" reads as true until something stores it.
        properties.put("_is_first_day", PrefUtils.getBoolean("is_frist_day", true));
        String key = eventType.getKey();
        if (CheckUtils.isNotEmpty(key)) {
            // One flag per type, true until the type's first event has been built for sending.
            boolean firstTime = PrefUtils.getBoolean(key, true);
            properties.put("_is_first_time", firstTime);
            // A kept event reports the flag but leaves it set. Example: an app-end event built
            // ahead while the flag is true reports true, and the next non-kept build of that type
            // reports true again before clearing it.
            if (firstTime && !keep) {
                PrefUtils.putBoolean(key, false);
            }
        }
        // Timer events always take _duration from EventTimer.end under the event's name, even when
        // a duration was set on the event.
        if (eventType == TrackEventType.TRACK_EVENT_TYPE_TIMER_EVENT) {
            properties.put("_duration", EventTimer.end(eventName));
        } else if (event.duration > 0) {
            properties.put("_duration", event.duration);
        }
        return properties;
    }

    private JSONObject buildCustomProperties(AdEvent event, TrackEventType eventType) throws JSONException {
        JSONObject customProperties = new JSONObject();
        Context context = SdkGlobal.getInstance().getContext();
        // Merged in the order super properties, preset properties, then the event's own custom
        // properties.
        DeviceSource superProperties = SdkGlobal.getInstance().getSuperProperties(context);
        if (CheckUtils.isNotNull(superProperties)) {
            PresetPropertyUtil.mergeInto(superProperties.getProperties(), customProperties);
        }
        PresetEventType presetType = presetTypeOf(eventType);
        if (CheckUtils.isNotNull(presetType)) {
            PresetPropertyUtil.mergeInto(EventJsonCache.getInstance().getEventJson(presetType), customProperties);
        }
        PresetPropertyUtil.mergeInto(event.customProperties, customProperties);
        return customProperties;
    }

    /** The preset event type whose properties the app may set (setPresetEventProperties), or null. */
    private static PresetEventType presetTypeOf(TrackEventType eventType) {
        // TRACK_EVENT_TYPE_APPLICATION_START_SINGLE has no preset type, so it gets no preset
        // properties.
        switch (eventType) {
            case TRACK_EVENT_TYPE_APPLICATION_INSTALL:
                return PresetEventType.AppInstall;
            case TRACK_EVENT_TYPE_APPLICATION_START:
                return PresetEventType.AppStart;
            case TRACK_EVENT_TYPE_APPLICATION_QUIT:
                return PresetEventType.AppEnd;
            default:
                return null;
        }
    }
}
