package torlelia.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilDebugTest {
    @Test
    public void dbg() throws Exception {
        ShadowLog.stream = System.out;
        testsupport.SdkTestSupport.start();
        Thread.sleep(5000);
        Context c = SdkGlobal.getInstance().getContext();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        System.out.println("DBG callbacks " + shadowOf(cm).getNetworkCallbacks());
        // try the SDK's init steps directly
        try {
            java.lang.reflect.Method m = DataCollationManager.class.getDeclaredMethod("registerNetworkListener");
            m.setAccessible(true); m.invoke(DataCollationManager.getInstance());
            Thread.sleep(1000);
            System.out.println("DBG callbacks after " + shadowOf(cm).getNetworkCallbacks());
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
