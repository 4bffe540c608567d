/*
 * Walks the sign-in cache through four stored states on a single instance: nothing stored, a
 * default name with no matching entry, a readable JSON entry, and an unreadable one. It expects an
 * account only for the readable entry.
 */
package app.signin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInCacheTest {

    /** One method: the cache is a process singleton holding the first context's preferences. */
    @Test
    public void readsTheStoredDefaultAccountOrNull() {
        Context app = RuntimeEnvironment.getApplication();
        SignInCache cache = SignInCache.getInstance(app);
        SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.signin", 0);

        assertNull(cache.getDefaultSignInAccount());

        prefs.edit().putString("defaultGoogleSignInAccount", "abc").commit();
        assertNull("default names an entry that is not stored", cache.getDefaultSignInAccount());

        // The entry key is the prefix followed by the default's value, abc.
        prefs.edit().putString("googleSignInAccount:abc", "{\"id\":\"42\",\"email\":\"a@b.c\"}").commit();
        assertNotNull(cache.getDefaultSignInAccount());

        prefs.edit().putString("googleSignInAccount:abc", "not json").commit();
        assertNull("an unreadable entry gives null", cache.getDefaultSignInAccount());
    }
}
