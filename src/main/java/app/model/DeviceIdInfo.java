/*
 * Keeps each id in a volatile field, so a value written on one thread, such as the OAID
 * observer's, is visible to readers on other threads without locking. Each field is read and
 * written on its own, with no snapshot of the whole set, so a reader can see a new value in one
 * field next to an old value in another. Some fields have only a setter and some only a getter.
 */
package app.model;

/**
 * In-memory copy of the device's ids for the running process (SdkGlobal's event queue slot):
 * distinct id and type, uuid, advertising ids and their limit states, hardware ids, user agent and
 * the install flags. Filled by OsUtil, DeviceInfoInitializer and the OAID observer; the stored
 * copies live in preferences.
 */
public final class DeviceIdInfo {
    private volatile String distinctId;
    /**
     * An int code that is 0 until set.
     */
    private volatile int distinctIdType;
    private volatile String uuid;
    private volatile String gaid;
    private volatile String gaidLimitState;
    private volatile String oaid;
    private volatile String oaidLimitState;
    private volatile int oaidDuration;
    private volatile int oaidAttempt;
    private volatile String imei;
    private volatile String imei2;
    private volatile String androidId;
    private volatile String userAgent;
    private volatile String manufacturer;
    private volatile String osVersion;
    private volatile String deviceModel;
    private volatile String turlId;
    private volatile boolean installRefresh;
    private volatile boolean installResend;
    private volatile boolean installReset;

    /**
     * Leaves every field at its default: null, 0 or false.
     */
    public DeviceIdInfo() {
    }

    public String getDistinctId() {
        return distinctId;
    }

    /**
     * A plain assignment, like every setter here; null is accepted and clears the value.
     */
    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }

    public int getDistinctIdType() {
        return distinctIdType;
    }

    public void setDistinctIdType(int distinctIdType) {
        this.distinctIdType = distinctIdType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGaid() {
        return gaid;
    }

    public String getGaidLimitState() {
        return gaidLimitState;
    }

    public String getOaid() {
        return oaid;
    }

    /**
     * This write is separate from setOaidLimitState, so a reader between the two calls sees the
     * new OAID together with the old limit state.
     */
    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getOaidLimitState() {
        return oaidLimitState;
    }

    /**
     * Stored as text, not as a boolean, so it holds whatever string the caller passes.
     */
    public void setOaidLimitState(String oaidLimitState) {
        this.oaidLimitState = oaidLimitState;
    }

    /** Milliseconds the successful OAID request took. */
    public void setOaidDuration(int oaidDuration) {
        this.oaidDuration = oaidDuration;
    }

    /** The attempt (1-based) that got the OAID. */
    public void setOaidAttempt(int oaidAttempt) {
        this.oaidAttempt = oaidAttempt;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImei2() {
        return imei2;
    }

    public void setImei2(String imei2) {
        this.imei2 = imei2;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /** The deferred deep link's turl_id. */
    public void saveTurlId(String turlId) {
        // Despite the name, this only assigns the field; nothing is written to storage here.
        this.turlId = turlId;
    }

    public void setInstallRefresh(boolean installRefresh) {
        this.installRefresh = installRefresh;
    }

    public void setInstallResend(boolean installResend) {
        this.installResend = installResend;
    }

    public void setInstallReset(boolean installReset) {
        this.installReset = installReset;
    }
}
