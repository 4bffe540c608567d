package app.oaid;

/**
 * An OAID answer from the device vendor's service.
 */
public final class OaidInfo {
    private final String oaid;

    /**
     * Kept as given, possibly null or empty; OaidManager tells observers only about non-empty
     * values.
     */
    public OaidInfo(String oaid) {
        this.oaid = oaid;
    }

    public String getOaid() {
        return oaid;
    }
}
