/*
 * Starts the SDK and installs a StrictMode policy that records the messages of leaked SQLite
 * objects. It then runs the install-event lookup and saves one remote config twice, and forces
 * garbage collection so that any unclosed cursor is reported. Only messages naming these two
 * queries are kept, so leaks from elsewhere do not fail the test.
 */
package app.store;

import static org.junit.Assert.assertEquals;

import android.os.StrictMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkTestSupport;

/** The store's lookups close their cursors: none is left for the garbage collector to find open. */
@RunWith(RobolectricTestRunner.class)
public class EventDbManagerCursorTest {

    @Test
    public void installLookupAndRemoteConfigSaveCloseTheirCursors() throws Exception {
        SdkTestSupport.start();
        List<String> leaked = new CopyOnWriteArrayList<>();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, violation -> leaked.add(String.valueOf(violation.getMessage()))).build());
        EventDbManager store = EventDbManager.getInstance();
        store.hasAppInstallEvent();
        ExperimentParam param = new ExperimentParam();
        param.name = "cursor_key";
        param.value = "v";
        store.saveRemoteConfig(param);
        // The config is saved twice, so the lookup by name runs both before and after a row with
        // that name exists.
        store.saveRemoteConfig(param);

        // Leaked cursors are reported when they are collected, so several rounds of GC and
        // finalization with pauses give that time to happen.
        for (int i = 0; i < 20; i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(100);
        }
        leaked.removeIf(message -> !message.contains("where trackEventName = ?")
                && !message.contains("from se_remote_config where name = ?"));
        assertEquals(List.of(), leaked);
    }
}
