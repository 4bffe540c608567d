package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * An app built without androidx core or the support action bar: AppUtil, loaded where those
 * classes are missing, takes its fallbacks instead of failing with NoClassDefFoundError.
 */
public class CompatClassesAbsentTest {

    /** Loads the SDK's own classes anew and hides the two compat classes from them. */
    private static Class<?> appUtilWithoutCompatClasses() throws Exception {
        URL sdkClasses = AppUtil.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the test's own loader, so Android, org.json and other non-SDK classes
        // still load from there.
        ClassLoader loader = new URLClassLoader(new URL[] {sdkClasses}, AppUtil.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Throwing before any delegation means neither this loader nor its parent provides
                // these two classes.
                if (name.equals("androidx.core.content.a_2") || name.equals("compat.ActionBarProbe")) {
                    throw new ClassNotFoundException(name);
                }
                // Child-first loading: SDK classes are defined here again, so their references
                // resolve through this loader and reach the block above. With parent-first loading
                // the already loaded AppUtil would come back.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try {
                            loaded = findClass(name);
                        } catch (ClassNotFoundException e) {
                            // Classes outside the SDK's code location come from the parent.
                            return super.loadClass(name, resolve);
                        }
                    }
                    return loaded;
                }
            }
        };
        return loader.loadClass(AppUtil.class.getName());
    }

    @Test
    public void permissionCheckAndActionBarProbeFallBackWhenTheClassesAreMissing() throws Exception {
        Class<?> appUtil = appUtilWithoutCompatClasses();
        // A null context passes here only because the fallback answer never touches it.
        Object granted = appUtil.getMethod("checkPermission", android.content.Context.class, String.class)
                .invoke(null, null, "android.permission.INTERNET");
        assertEquals(true, granted);
        // Null means the action bar class was not found.
        assertNull(appUtil.getMethod("findActionBarClass").invoke(null));
    }
}
