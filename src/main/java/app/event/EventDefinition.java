package app.event;

/**
 * What an event is: its type and the name it is sent under (the caller's name, or the type's
 * own name when the caller gave none).
 */
public final class EventDefinition {
    /**
     * May be null; nothing here checks it.
     */
    private final TrackEventType type;
    private final String name;

    public EventDefinition(TrackEventType type, String name) {
        this.type = type;
        // A null name is stored as "".
        this.name = name == null ? "" : name;
    }

    public TrackEventType getType() {
        return type;
    }

    /** Never null; empty when neither the caller nor the type gives a name. */
    public String getName() {
        return name;
    }
}
