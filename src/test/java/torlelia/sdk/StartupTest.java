/*
 * Starts the SDK against the StandInServer before each test and checks its start-up behavior:
 * install and start events with the common properties, page views as Robolectric activities move
 * through their lifecycle, the delayed app-end event, and fetching and caching of settings. The
 * page tests need the SDK's lifecycle tracker to see the activities of whichever Application
 * Robolectric gives the test, which setUp arranges. Layout-listener counts are read by reflection
 * from each page's view tree observer.
 */
package torlelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.await;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import app.model.PresetEventType;
import app.model.SdkSettings;


import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StandInServer;
import testsupport.SdkTestSupport;
import ui.ViewUtils;

/** Start-up jobs: the automatic events and the settings, checked at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private StandInServer server;
    private final TorleLia sdk = TorleLia.getInstance();

    /**
     * Its title must come back as _page_title, and later as the second page's _referrer_title.
     */
    public static class FirstPage extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("First page");
        }
    }

    public static class SecondPage extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Second page");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.start();
        // Robolectric gives each test its own Application; the SDK's lifecycle tracker must see the
        // activities of this one as it would in the app's single process.
        Application app = RuntimeEnvironment.getApplication();
        // Registers the tracker only when this test's application differs from the one
        // SdkTestSupport started with.
        if (app != SdkTestSupport.app()) {
            app.registerActivityLifecycleCallbacks(SdkGlobal.getInstance().getAppLifecycleTracker());
        }
    }

    /**
     * Returns an empty object instead of null, so a chained optString gives "" and does not throw.
     */
    private static JSONObject props(JSONObject event) {
        JSONObject properties = event.optJSONObject("properties");
        return properties == null ? new JSONObject() : properties;
    }

    @Test
    public void installAndStartArriveWithTheCommonProperties() throws Exception {
        // Each name waits up to 20 s. The top level carries _appkey and _distinct_id, and
        // properties repeat the distinct id and add session, library and first-time fields.
        for (String name : new String[] {"_appInstall", "_appStart"}) {
            JSONObject event = await(name, e -> true, 20000);
            assertNotNull(name + " not received", event);
            assertEquals(SdkTestSupport.APP_KEY, event.optString("_appkey"));
            assertEquals(sdk.getDistinctId(), event.optString("_distinct_id"));
            JSONObject properties = props(event);
            assertEquals(sdk.getDistinctId(), properties.optString("_distinct_id"));
            assertFalse(properties.optString("_session_id").isEmpty());
            assertEquals("1.2.9.3", properties.optString("_lib_version"));
            assertTrue(properties.has("_is_first_time"));
        }
        // Counted after both events arrived: a second install sent during the run fails here.
        long installs = server.receivedEvents().stream()
                .filter(e -> "_appInstall".equals(e.optString("_event_name"))).count();
        assertEquals("install is sent once", 1, installs);
    }

    @Test
    public void eachResumedPageIsViewedWithItsTitleNameAndReferrer() throws Exception {
        ActivityController<FirstPage> firstPage = Robolectric.buildActivity(FirstPage.class).setup();
        // Matched by _page_name, the activity's canonical class name, so views of other pages are
        // skipped.
        JSONObject first = await("_appViewScreen", e -> FirstPage.class.getCanonicalName()
                .equals(props(e).optString("_page_name")), 10000);
        assertNotNull("view of the first page not received", first);
        assertEquals("First page", props(first).optString("_page_title"));

        // One SDK layout listener while the page is on screen.
        assertEquals(1, layoutListeners(firstPage.get()));
        // Pause, start of the next page, then stop: the order Android uses when one activity
        // replaces another.
        firstPage.pause();
        ActivityController<SecondPage> secondPage = Robolectric.buildActivity(SecondPage.class).setup();
        firstPage.stop();
        // only the page on screen keeps the SDK's layout listener, once
        assertEquals(0, layoutListeners(firstPage.get()));
        assertEquals(1, layoutListeners(secondPage.get()));
        JSONObject second = await("_appViewScreen", e -> SecondPage.class.getCanonicalName()
                .equals(props(e).optString("_page_name")), 10000);
        assertNotNull("view of the second page not received", second);
        assertEquals("Second page", props(second).optString("_page_title"));
        // The referrer title is the title of the page viewed before.
        assertEquals("First page", props(second).optString("_referrer_title"));
        secondPage.pause().stop();
        assertEquals(0, layoutListeners(secondPage.get()));
    }

    /** The SDK's layout listeners on the page's view tree. */
    private static long layoutListeners(Activity page) {
        // mOnGlobalLayoutListeners is a private ViewTreeObserver field that stays null until a
        // global layout listener is first added, so null counts as 0.
        ViewTreeObserver observer = ViewUtils.findRootView(page, true).getViewTreeObserver();
        Object listeners = ReflectionHelpers.getField(observer, "mOnGlobalLayoutListeners");
        if (listeners == null) {
            return 0;
        }
        List<?> all = ReflectionHelpers.getField(listeners, "mData");
        // Only AppLifecycleTracker.ViewLayoutListener instances are counted, so listeners added by
        // the framework or other code are ignored.
        return all.stream().filter(l -> l instanceof AppLifecycleTracker.ViewLayoutListener).count();
    }

    /** The app goes to the background and stays there: _appEnd comes after the 30 s countdown. */
    @Test
    public void appEndIsReportedWithItsDurationAfterTheAppStaysInTheBackground() throws Exception {
        // Preset properties for AppEnd must show up under custom_properties of _appEnd.
        sdk.setPresetEventProperties(PresetEventType.AppEnd, new JSONObject().put("end_preset", "on-end"));
        ActivityController<FirstPage> page = Robolectric.buildActivity(FirstPage.class).setup();
        // Keeps the page in the foreground briefly so _duration can be above 0.
        Thread.sleep(300);
        page.pause().stop();

        // 45 s covers the 30 s countdown plus delivery.
        JSONObject end = await("_appEnd", e -> true, 45000);
        assertNotNull("_appEnd not received", end);
        assertTrue("duration " + props(end), props(end).optLong("_duration") > 0);
        assertEquals("on-end", end.getJSONObject("custom_properties").optString("end_preset"));
    }

    /**
     * A custom domain skips the settings at start-up; asked for later (at the rule base URL the
     * settings name), the stand-in's answer lands in SdkSettings and is cached for its lifetime.
     */
    @Test
    public void settingsFetchedOverHttpLandInSdkSettingsAndAreCached() throws Exception {
        // The server's answer holds 4, 9 and 6, which the loop and assertions below look for.
        server.setSettings(new JSONObject().put("baseUrl", server.baseUrl()).put("eventLimit", 4)
                .put("httpTimeout", 9).put("attributionPollLimit", 6).put("settingCacheSeconds", 300));
        SdkSettings settings = SdkGlobal.getInstance().getSdkSettings();
        // Points requests at the server and sets a 300 s cache locally, so the second request
        // below falls inside the cache lifetime.
        settings.baseUrl = server.baseUrl();
        settings.settingCacheSeconds = 300;

        ConfigRequester.getInstance().requestSettings();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s until eventLimit turns 4, the value only the server's
        // answer carries.
        while (settings.eventLimit != 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(4, settings.eventLimit);
        assertEquals(9, settings.httpTimeout);
        assertEquals(6, settings.attributionPollLimit);
        // Exactly one settings request so far.
        assertEquals(1, server.requestCount(StandInServer.SETTINGS));

        ConfigRequester.getInstance().requestSettings();
        // No second settings request may arrive within 1.5 s.
        assertFalse("cached settings are not asked again",
                server.waitForRequests(StandInServer.SETTINGS, 2, 1500));
    }
}
