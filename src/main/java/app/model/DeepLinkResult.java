package app.model;

import java.util.Map;

/**
 * What DeepLinkParser read from an opened deep link, handed to the app's DeepLinkCallback.
 */
public class DeepLinkResult {
    /** The link's {@code sedp_link} parameter. */
    private final String sedpLink;
    /** The link's {@code turl_id} parameter. */
    private final String turlId;
    /** The link's {@code se_from} parameter ("links" or "urlscheme"). */
    private final String from;
    /** Every other key=value pair of the link. */
    private final Map<String, String> customParams;

    /**
     * The map is kept by reference, not copied; getCustomParams returns that same map.
     */
    public DeepLinkResult(String sedpLink, String turlId, String from, Map<String, String> customParams) {
        this.sedpLink = sedpLink;
        this.turlId = turlId;
        this.from = from;
        this.customParams = customParams;
    }

    public String getSedpLink() {
        return sedpLink;
    }

    public String getTurlId() {
        return turlId;
    }

    /**
     * Holds exactly the link's se_from value; nothing here checks it against the two documented
     * values.
     */
    public String getFrom() {
        return from;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
