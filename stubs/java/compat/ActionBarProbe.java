// Stand-in for the support library's action-bar activity (AppCompatActivity), which can't be had here.
package compat;

import android.app.Activity;

/**
 * Extends Activity directly, unlike AppCompatActivity, which extends FragmentActivity and adds
 * getSupportActionBar.
 */
public class ActionBarProbe extends Activity {
    /** Probe field read to see whether the class is present. */
    public static int MARKER = 1;
}
