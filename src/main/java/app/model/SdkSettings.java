package app.model;

/**
 * The parsed settings reply (prefs {@code setting_data}, see {@code SettingsCache}). Each field is
 * read from the settings JSON key of the same name; 0, null or false means "not configured", and
 * the readers then use their built-in defaults. Timeouts are in seconds.
 */
public final class SdkSettings {
    /** 1 sends events, settings, attribution and remote config over TCP. */
    public int tcpSwitch;
    /** Domain switching; a custom receiver domain turns it off. */
    public int domainSwitch;
    /** TCP host for event reports and remote config. */
    public String tcpHost;
    /** TCP host for debug-mode event reports. */
    public String debugTcpHost;
    /** TCP host for the settings request. */
    public String tcpSettingHost;
    /** TCP host for the attribution request. */
    public String tcpAttributionHost;
    /**
     * Like every timeout here it is in seconds, and 0 means the reader's default.
     */
    public int tcpTimeout;
    /** Receiver base URL (events, record logs, attribution), without a trailing "/". */
    public String receiverDomain;
    /** Rule base URL (settings, remote config), without a trailing "/". */
    public String baseUrl;
    public int httpTimeout;
    public int attributionTimeout;
    public int attributionPollLimit;
    public int attributionWindowDays;
    public int settingTimeoutSeconds;
    public int settingCacheSeconds;
    /** Record logs: 0 sends each alone, 1 stores them and sends in batches. */
    public int dbMode;
    /**
     * 0 means the reader's default, not "no retries".
     */
    public int maxRetries;
    /** Stored track events that trigger a report. */
    public int eventLimit;
    /** Period of the report timer. */
    public int pollIntervalSeconds;
    /**
     * false is also the unset value, so a missing key leaves quit reporting on.
     */
    public boolean appQuitReportDisabled;
    public int oaidTimeout;
    public int oaidRetryCount;
    /** Network mode: 0 refuses reporting over 2G. */
    public int mode;

    public SdkSettings() {
    }
}
