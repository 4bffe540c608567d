package app.event;

/**
 * The kinds of event the SDK tracks. Each has its wire name (its key), which also names the
 * preference flag that marks whether an event of the type was already sent once, and its number,
 * sent as {@code _event_type}. Custom, timer and user events have no fixed name: they carry their
 * own.
 */
public enum TrackEventType {
    /**
     * Each code is sent as _event_type, and each key is the preference name of the type's
     * first-time flag. Renaming a key makes the new flag read true again. Types with an empty key
     * have no first-time flag.
     */
    TRACK_EVENT_TYPE_CUSTOM_EVENT("", 1),
    TRACK_EVENT_TYPE_TIMER_EVENT("", 2),
    TRACK_EVENT_TYPE_USER_SET("", 3),
    TRACK_EVENT_TYPE_APPLICATION_INSTALL("_appInstall", 4),
    TRACK_EVENT_TYPE_APPLICATION_START("_appStart", 5),
    TRACK_EVENT_TYPE_APPLICATION_START_SINGLE("_appStartSingle", 6),
    TRACK_EVENT_TYPE_APPLICATION_QUIT("_appEnd", 7),
    TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN("_appViewScreen", 8),
    TRACK_EVENT_TYPE_APPLICATION_IMPRESSION("_appImp", 9),
    TRACK_EVENT_TYPE_AD_CLICK("_appClick", 10),
    TRACK_EVENT_TYPE_APPLICATION_ORDER("_appOrder", 11),
    TRACK_EVENT_TYPE_APPLICATION_PURCHASE("_appPur", 12),
    TRACK_EVENT_TYPE_APPLICATION_REGISTER("_appReg", 13),
    TRACK_EVENT_TYPE_APPLICATION_LOGIN("_appLogin", 14),
    TRACK_EVENT_TYPE_APP_ATTR("_appAttr", 15),
    TRACK_EVENT_TYPE_APP_RE_ENGAGEMENT("_appReEngagement", 16),
    TRACK_EVENT_TYPE_ABTESTING_SHUNT("_abtesting_shunt", 17),
    TRACK_EVENT_TYPE_DELETE("_delete", 18);

    private final String key;
    private final int code;

    TrackEventType(String key, int code) {
        this.key = key;
        this.code = code;
    }

    /** The wire name of the type's events; empty for the types whose events carry their own. */
    public String getKey() {
        return key;
    }

    /** The number sent as {@code _event_type}. */
    public int getCode() {
        return code;
    }
}
