/*
 * Carries a login's type and status strings. The constructor fixes the event name to the
 * application-login type key, and both fields stay null until they are set.
 */
package app.model;

import app.event.TrackEventType;

/**
 * A first-time login, sent once per check id.
 */
public class AppLoginEvent extends BaseEvent {
    private String loginType;
    private String status;

    public AppLoginEvent() {
        super(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN.getKey());
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
