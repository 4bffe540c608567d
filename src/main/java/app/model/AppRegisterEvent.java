/*
 * Carries a registration's type and status strings. The constructor fixes the event name to the
 * application-register type key, and both fields stay null until set.
 */
package app.model;

import app.event.TrackEventType;

/**
 * A first-time registration, sent once per check id.
 */
public class AppRegisterEvent extends BaseEvent {
    private String registerType;
    private String status;

    public AppRegisterEvent() {
        super(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER.getKey());
    }

    public String getRegisterType() {
        return registerType;
    }

    public void setRegisterType(String registerType) {
        this.registerType = registerType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
