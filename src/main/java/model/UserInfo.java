package model;

import app.tracking.CommonProperties;
import app.tracking.PrefUtils;

import torlelia.sdk.SdkGlobal;

/**
 * The user's identity sent with every event: channel, account id (login/logout) and visitor id.
 * Each value is kept in preferences, so it survives restarts; the getters return "" when unset.
 */
public final class UserInfo {
    private volatile String channel;
    private volatile String accountId;
    private volatile String visitorId;

    public UserInfo() {
        this.channel = PrefUtils.getString("channel", "");
        this.accountId = PrefUtils.getString("account_id", "");
        this.visitorId = PrefUtils.getString("visitor_id", "");
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel == null ? "" : channel;
        PrefUtils.putString("channel", this.channel);
    }

    public String getAccountId() {
        return accountId;
    }

    public void login(String accountId) {
        this.accountId = accountId == null ? "" : accountId;
        PrefUtils.putString("account_id", this.accountId);
    }

    public void logout() {
        this.accountId = "";
        PrefUtils.putString("account_id", "");
    }

    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId == null ? "" : visitorId;
        PrefUtils.putString("visitor_id", this.visitorId);
    }

    /** The device's advertising id: the in-memory one, else the stored "adid". */
    public String getGaid() {
        return CommonProperties.getGaid(SdkGlobal.getInstance().getDeviceIdInfo());
    }
}
