/*
 * Checks that the Glide cache keys used as image signatures change exactly when the thing they
 * stand for changes: the wrapped object, the app version of a package, or the night bit of the UI
 * mode. Each test builds keys in pairs that should match and pairs that should differ, then
 * compares them by equals, hashCode and the SHA-256 bytes each key writes. Robolectric supplies
 * the application, its package manager and its configurations.
 */
package signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.load.Key;

@RunWith(RobolectricTestRunner.class)
public class SignatureKeysTest {

    /**
     * Feeds the key into a fresh SHA-256 digest, so two keys write the same bytes to the disk
     * cache exactly when the returned arrays are equal.
     */
    private static byte[] digest(Key key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        key.updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void objectKeysFollowTheWrappedObject() throws Exception {
        Key a = new ObjectKey("v1");
        Key same = new ObjectKey("v1");
        Key other = new ObjectKey("v2");
        assertEquals(a, same);
        assertEquals(a.hashCode(), same.hashCode());
        // Equal keys must also write equal disk-cache bytes, or cached images would miss after a
        // restart.
        assertArrayEquals(digest(a), digest(same));
        assertNotEquals(a, other);
        assertFalse(Arrays.equals(digest(a), digest(other)));
        // The empty signature adds nothing to a digest.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest(EmptySignature.getInstance()));
    }

    @Test
    public void appVersionKeysFollowTheVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "other.app";
        // Adding 7 to the app's own version code makes the two packages' versions always differ;
        // if the app reports version 1, other.app is installed with 8.
        info.versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 7;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only the package name is overridden, so the lookup goes through the same shadow package
        // manager but finds the installed other.app.
        Context otherApp = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "other.app";
            }
        };

        Key key = AppVersionSignatures.getAppVersionSignature(app);
        // A second call for the same context must return the very same instance, so signatures are
        // cached per package.
        assertSame(key, AppVersionSignatures.getAppVersionSignature(app));
        Key otherKey = AppVersionSignatures.getAppVersionSignature(otherApp);
        assertNotEquals(key, otherKey);
        assertFalse(Arrays.equals(digest(key), digest(otherKey)));
    }

    @Test
    public void uiModeKeysFollowNightMode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Configuration night = new Configuration(app.getResources().getConfiguration());
        // ANDing with the complement of the night mask clears only the night bits and keeps the UI
        // type bits; ORing then sets night. For a uiMode of 0x11 (normal type, night no) this
        // gives 0x01, then 0x21.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        // The day configuration is copied from night so the two differ only in the night bits.
        Configuration day = new Configuration(night);
        day.uiMode = (day.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
        Context nightContext = app.createConfigurationContext(night);
        Context dayContext = app.createConfigurationContext(day);

        // Two keys made from the same context must be equal but separate objects, unlike the
        // cached app-version keys.
        Key dayKey = UiModeSignature.create(dayContext);
        Key sameDay = UiModeSignature.create(dayContext);
        Key nightKey = UiModeSignature.create(nightContext);
        assertEquals(dayKey, sameDay);
        assertEquals(dayKey.hashCode(), sameDay.hashCode());
        assertArrayEquals(digest(dayKey), digest(sameDay));
        assertNotEquals(dayKey, nightKey);
        assertFalse(Arrays.equals(digest(dayKey), digest(nightKey)));
    }
}
