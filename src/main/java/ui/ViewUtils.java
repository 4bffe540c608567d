package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.tracking.AppUtil;

import page.ReferrerManager;

/**
 * View helpers for the page tracking's layout listener.
 */
public abstract class ViewUtils {

    /**
     * The activity's root view: the window's decor view when {@code decor} is true, else the
     * content view (android.R.id.content); null when the activity has no window or view yet.
     */
    public static ViewGroup findRootView(Activity activity, boolean decor) {
        if (activity == null) {
            return null;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return null;
        }
        View view = decor ? window.peekDecorView() : window.findViewById(android.R.id.content);
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    /**
     * Re-reads the page title after a layout pass of the shown page, so the next page view names
     * this page's current title (e.g. set on the action bar after resume) as its referrer.
     */
    public static void handleLayout(Activity activity, ViewGroup rootView) {
        if (activity == null || rootView == null || !rootView.isShown()) {
            return;
        }
        String title = AppUtil.getPageTitle(activity);
        if (title != null && !title.isEmpty()) {
            ReferrerManager.getInstance().setReferrerTitle(title);
        }
    }
}
