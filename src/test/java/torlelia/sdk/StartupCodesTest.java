package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.config.DomainSettings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.SdkTestSupport;

/**
 * The start-up callback codes: these need an SDK that was never initialized, so they live in a
 * class (and JVM) of their own. TorleLia refuses every initialize after the first, whatever its
 * result, so each refused case re-opens that gate before the next attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupCodesTest {
    private final TorleLia sdk = TorleLia.getInstance();
    /**
     * Holds at most 10 codes, and add throws once it is full. More callbacks than that in one test
     * would fail inside the callback.
     */
    private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(10);

    /**
     * Re-opens the gate so each call runs a full attempt. -1 means no code came within 10 s.
     */
    private int initialize(Context context, String appKey, InitOptions options) throws Exception {
        sdk.initialized.set(false);
        sdk.initializeWithCallback(context, appKey, options, codes::add);
        Integer code = codes.poll(10, TimeUnit.SECONDS);
        return code == null ? -1 : code;
    }

    @Test
    public void failedStartsReportTheirCodeThenSuccessReportsZeroAndASecondInitializeIsRefused()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InitOptions plain = new InitOptions.Builder().build();

        // The order matters. A null context gives 103. A context without preInit gives 101. After
        // preInit, an empty key gives 102.
        assertEquals(103, initialize(null, SdkTestSupport.APP_KEY, plain));
        assertEquals(101, initialize(app, SdkTestSupport.APP_KEY, plain));
        sdk.preInit(app, SdkTestSupport.APP_KEY);
        assertEquals(102, initialize(app, "", plain));
        InitOptions noReceiver = new InitOptions.Builder()
                .setSdkListener(new DomainSettings(true, "", "", "", "", ""))
                .build();
        // A DomainSettings of true and empty strings gives 110 and leaves the SDK disabled.
        assertEquals(110, initialize(app, SdkTestSupport.APP_KEY, noReceiver));
        assertFalse(sdk.enabled);

        // Success: the support starts the stand-in and initializes against it (code 0 or it throws).
        sdk.initialized.set(false);
        SdkTestSupport.start();
        assertTrue(sdk.enabled);
        assertEquals(SdkTestSupport.APP_KEY, SdkGlobal.getInstance().getAppId());

        // After the success the gate stays closed. No code comes within 2 s and the app id is
        // unchanged.
        sdk.initializeWithCallback(app, "another-key", plain, codes::add);
        assertNull("a second initialize must not run", codes.poll(2, TimeUnit.SECONDS));
        assertEquals(SdkTestSupport.APP_KEY, SdkGlobal.getInstance().getAppId());
    }
}
