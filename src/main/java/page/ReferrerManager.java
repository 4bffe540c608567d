package page;

/**
 * The page a page view came from: the title and name the previous page view left behind.
 */
public final class ReferrerManager {
    private static final ReferrerManager INSTANCE = new ReferrerManager();

    private volatile String referrerTitle;
    private volatile String referrerName;

    private ReferrerManager() {
    }

    public static ReferrerManager getInstance() {
        return INSTANCE;
    }

    public String getReferrerTitle() {
        return referrerTitle;
    }

    public void setReferrerTitle(String referrerTitle) {
        this.referrerTitle = referrerTitle;
    }

    public String getReferrerName() {
        return referrerName;
    }

    public void setReferrerName(String referrerName) {
        this.referrerName = referrerName;
    }
}
