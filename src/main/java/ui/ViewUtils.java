package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.ref.WeakReference;

import torlelia.sdk.SdkGlobal;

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
     * After a layout pass of a shown page, SdkGlobal's activity reference points at that page:
     * the one on screen.
     */
    public static void handleLayout(Activity activity, ViewGroup rootView) {
        if (activity == null || rootView == null || !rootView.isShown()) {
            return;
        }
        WeakReference current = SdkGlobal.getInstance().activityRef;
        if (current == null || current.get() != activity) {
            SdkGlobal.getInstance().activityRef = new WeakReference<>(activity);
        }
    }
}
