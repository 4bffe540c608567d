package page;

import android.app.Activity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Switches of the automatic page tracking (AppLifecycleTracker): tracking as a whole, the layout
 * listener attached on activity start, the page view on resume, and the activities left out.
 * Everything is on and no page is left out unless changed here.
 */
public final class PageTracker {
    private static final PageTracker INSTANCE = new PageTracker();

    private volatile boolean trackingEnabled = true;
    private volatile boolean startTrackEnabled = true;
    private volatile boolean pageTrackEnabled = true;
    private final Set<String> ignoredPages = Collections.synchronizedSet(new HashSet<String>());

    private PageTracker() {
    }

    public static PageTracker getInstance() {
        return INSTANCE;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isStartTrackEnabled() {
        return startTrackEnabled;
    }

    public boolean isPageTrackEnabled() {
        return pageTrackEnabled;
    }

    /** Whether the activity's class is one of the pages left out. */
    public boolean isIgnoredPage(Activity activity) {
        return activity != null && ignoredPages.contains(activity.getClass().getName());
    }
}
