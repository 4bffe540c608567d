/*
 * Tracks app sessions from activity lifecycle callbacks. It keeps a set of started activities,
 * emits a start event with a new session id when a resume follows an expired exit countdown or a
 * long pause, and reports a page view for each resumed activity on a short-lived executor. When
 * the last started activity stops, an AppExitTimer counts down and then reports the quit event
 * with the time since appStartTime. A handler thread runs messages 1001, 1002 and 1003 that
 * restore quit data stored by an earlier run, store a fresh quit event, then refresh the stored
 * exit time each second until onAppResumed removes pending 1003 messages.
 */
package torlelia.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.tracking.AppEndEventUtil;
import app.tracking.AppUtil;
import app.tracking.OsUtil;
import app.tracking.PrefUtils;

import app.event.AdEvent;
import app.event.EventMessageBuilder;
import app.event.TrackEventType;

import app.util.CheckUtils;
import app.util.PrefsManager;

import page.PageTracker;
import page.ReferrerManager;
import page.TrackPage;

import ui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Quit event built by handleAppQuit on the handler thread and passed again to
     * composeAppEndEvent on every 1003 tick.
     */
    public AdEvent appEndEvent;
    public ViewLayoutListener pageListener;
    public AppExitTimer exitTimer = null;
    /**
     * elapsedRealtime of the latest pause; it starts at -1, and 0 means an exit countdown expired,
     * which makes the next resume start a new session.
     */
    public long pausedAtMillis = -1;
    /**
     * Handed to each new AppExitTimer, which resolves it once in its constructor and keeps the
     * result as owner.
     */
    public WeakReference selfRef = null;
    public boolean trackQuitEnabled = true;
    public boolean isFirstDay = true;
    /**
     * Created minus destroyed activities; reaching zero or below cancels a pending exit countdown.
     */
    public int activityCount = 0;
    /**
     * elapsedRealtime base for quit durations; set on the first create and reset by onAppResumed.
     */
    public long appStartTime = 0;
    public Handler handler = null;
    /**
     * Holds hashCode values of activities that are started but not yet stopped; an empty set after
     * a stop starts the exit countdown.
     */
    public final Set startedActivities = new HashSet();

    public AppLifecycleTracker() {
        this.selfRef = new WeakReference(this);
        initHandler();
    }

    /**
     * One-shot countdown created when no started activity remains; a cancelled Timer cannot
     * schedule again, so onActivityStopped creates a new instance each time instead of restarting
     * one.
     */
    public static class AppExitTimer {
        public final Timer timer = new Timer();
        /**
         * Ticks left before the quit event; the first tick runs at 0 ms and 30 ticks only
         * decrement, so the event fires on the tick at about 30 s.
         */
        public int countdownSeconds = 30;
        public AppLifecycleTracker owner = null;

        /**
         * A null or cleared reference leaves owner null, so the quit event is still sent but
         * without a duration or any state reset.
         */
        public AppExitTimer(WeakReference weakRef) {
            if (CheckUtils.isNotNull(weakRef)) {
                try {
                    this.owner = (AppLifecycleTracker) weakRef.get();
                } catch (Exception unused) {
                }
            }
        }

        public void startTimer() {
            if (CheckUtils.isNull(this.timer)) {
                return;
            }
            // ticks once per second; the quit event is reported once the countdown runs out
            this.timer.schedule(new TimerTask() {
                @Override // java.util.TimerTask, java.lang.Runnable
                public void run() {
                    if (AppExitTimer.this.countdownSeconds > 0) {
                        AppExitTimer.this.countdownSeconds--;
                        return;
                    }
                    AdEvent adEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT, "", null, null, null);
                    // Duration is measured from appStartTime, e.g. a start at 5,000 ms and a
                    // firing at 125,000 ms gives 120,000 ms. Zeroing pausedAtMillis makes the next
                    // resume count as a new start, and onAppResumed stops the exit-time refresh
                    // loop.
                    if (CheckUtils.isNotNull(AppExitTimer.this.owner)) {
                        adEvent.setDuration(SystemClock.elapsedRealtime() - AppExitTimer.this.owner.appStartTime);
                        AppExitTimer.this.owner.pausedAtMillis = 0L;
                        AppExitTimer.this.owner.onAppResumed();
                    }
                    TorleLia.getInstance().trackInternal(adEvent);
                    // Cancelled after one report, so each timer sends the quit event once.
                    AppExitTimer.this.timer.cancel();
                }
            }, 0L, 1000L);
        }

        public void cancelTimer() {
            if (CheckUtils.isNotNull(this.timer)) {
                this.timer.cancel();
            }
        }
    }

    /**
     * Forwards global layout passes of one activity's root view to ViewUtils.handleLayout; the
     * activity is read from the weak reference once and then held strongly.
     */
    public static class ViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public Activity activity = null;
        public ViewGroup rootView = null;
        public final WeakReference activityRef;

        public ViewLayoutListener(WeakReference weakRef) {
            this.activityRef = weakRef;
            if (CheckUtils.isNotNull(weakRef)) {
                try {
                    this.activity = (Activity) weakRef.get();
                } catch (Exception unused) {
                }
            }
            if (CheckUtils.isNotNull(this.activity)) {
                this.rootView = ViewUtils.findRootView(this.activity, true);
            }
        }

        /**
         * Looks the root view up again before registering, so the listener attaches to the current
         * root; onActivityResumed calls this on every resume.
         */
        public void attachListener() {
            if (CheckUtils.isNotNull(this.activity)) {
                this.rootView = ViewUtils.findRootView(this.activity, true);
            }
            if (CheckUtils.isNotNull(this.rootView)) {
                this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        public void detachListener() {
            if (CheckUtils.isNotNull(this.rootView)) {
                this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }

        @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
        public void onGlobalLayout() {
            // With either the root view or the activity missing, each layout pass does nothing.
            if (CheckUtils.isNotNull(this.rootView) && CheckUtils.isNotNull(this.activity)) {
                ViewUtils.handleLayout(this.activity, this.rootView);
            }
        }
    }

    /**
     * Messages run on their own HandlerThread, so the preference reads and writes of the 1001 to
     * 1003 chain happen there rather than on the caller's thread. If setup throws, handler stays
     * null and sendDelayedMessage drops every message.
     */
    private void initHandler() {
        try {
            HandlerThread thread = new HandlerThread("SE_APPEND_DATA_THREAD ");
            thread.start();
            this.handler = new Handler(thread.getLooper()) {
                @Override // android.os.Handler
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1001:
                            AppLifecycleTracker.this.restoreFromExitState();
                            return;
                        case 1002:
                            AppLifecycleTracker.this.handleAppQuit();
                            return;
                        case 1003:
                            AppLifecycleTracker.this.recordExitTime();
                            return;
                        default:
                            return;
                    }
                }
            };
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Activities are keyed by hashCode; a key already present is left alone, so repeated starts of
     * one activity count once.
     */
    private void addStartedActivity(Activity activity) {
        if (isActivityStarted(activity) || !CheckUtils.isNotNull(this.startedActivities)) {
            return;
        }
        this.startedActivities.add(Integer.valueOf(activity.hashCode()));
    }

    private void removeStartedActivity(Activity activity) {
        if (!CheckUtils.isNotNull(this.startedActivities)) {
            return;
        }
        this.startedActivities.remove(Integer.valueOf(activity.hashCode()));
    }

    public boolean isActivityStarted(Activity activity) {
        if (CheckUtils.isNotNull(this.startedActivities) && CheckUtils.isNotNull(activity)) {
            return this.startedActivities.contains(Integer.valueOf(activity.hashCode()));
        }
        return false;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activityCount++;
        // Only the first creation sets the base; later creations leave it until onAppResumed
        // resets it.
        if (this.appStartTime == 0) {
            this.appStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        if (CheckUtils.isNull(activity)) {
            return;
        }
        // The activity is recorded before any tracking check, so the exit countdown works even
        // with page tracking switched off.
        addStartedActivity(activity);
        if (!PageTracker.getInstance().isTrackingEnabled()) {
            return;
        }
        if (!PageTracker.getInstance().isStartTrackEnabled()) {
            return;
        }
        // Activities carrying the TrackPage annotation get no layout listener.
        if (!CheckUtils.isNull(activity.getClass().getAnnotation(TrackPage.class))) {
            return;
        }
        WeakReference activityRef = new WeakReference(activity);
        // Only one listener exists at a time; the previous one is detached before being replaced,
        // and the new one is attached on resume, not here.
        if (CheckUtils.isNotNull(this.pageListener)) {
            this.pageListener.detachListener();
        }
        this.pageListener = new ViewLayoutListener(activityRef);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(final Activity activity) {
        if (CheckUtils.isNull(activity)) {
            return;
        }
        // Resuming during the countdown cancels the pending quit report.
        if (CheckUtils.isNotNull(this.exitTimer)) {
            this.exitTimer.cancelTimer();
        }
        long now = SystemClock.elapsedRealtime();
        long pausedAt = this.pausedAtMillis;
        // A new session starts when an expired countdown set pausedAtMillis to 0, or when at least
        // 30,000 ms passed since the pause while an exit timer exists. E.g. paused at 100,000 and
        // resumed at 135,000 gives 35,000, so a start is tracked; the initial -1 with no timer
        // tracks nothing.
        if (pausedAt == 0 || (now - pausedAt >= 30000 && CheckUtils.isNotNull(this.exitTimer))) {
            trackAppStart();
            scheduleRestore();
        }
        if (CheckUtils.isNotNull(this.pageListener)) {
            this.pageListener.attachListener();
        }
        // A fresh single-thread executor per resume runs the page view off the callback thread;
        // shutdown lets the submitted task finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                AppLifecycleTracker.this.trackPageView(activity);
            }
        });
        executor.shutdown();
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        if (CheckUtils.isNull(activity)) {
            return;
        }
        // Only the stopped page's listener goes; onActivityResumed attaches it again.
        if (CheckUtils.isNotNull(this.pageListener) && this.pageListener.activity == activity) {
            this.pageListener.detachListener();
        }
        if (isActivityStarted(activity)) {
            removeStartedActivity(activity);
            // The countdown starts only when the set is empty and the stop is not part of a
            // configuration change such as rotation.
            if (!CheckUtils.isNotNull(this.startedActivities) || this.startedActivities.size() > 0 || activity.isChangingConfigurations()) {
                return;
            }
            this.exitTimer = new AppExitTimer(this.selfRef);
            this.exitTimer.startTimer();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        // Set on every pause; onActivityResumed compares it with the resume time.
        this.pausedAtMillis = SystemClock.elapsedRealtime();
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        this.activityCount--;
        // Once every created activity is destroyed, a pending quit report is cancelled.
        if (this.activityCount <= 0 && CheckUtils.isNotNull(this.exitTimer)) {
            this.exitTimer.cancelTimer();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPostStarted(Activity activity) {
        Application.ActivityLifecycleCallbacks.super.onActivityPostStarted(activity);
    }

    private void trackAppStart() {
        // The fresh UUID becomes the session id before the start event reaches trackInternal.
        SdkGlobal.getInstance().setSessionId(OsUtil.generateUuid());
        AdEvent adEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_START, "", null, null, null);
        TorleLia.getInstance().trackInternal(adEvent);
    }

    /**
     * Runs on the executor from onActivityResumed and returns without an event when the activity
     * is null, the SDK is disabled, page tracking is off, or the page is ignored or annotated with
     * TrackPage.
     */
    private void trackPageView(Activity activity) {
        if (CheckUtils.isNull(activity)) {
            return;
        }
        if (!TorleLia.getInstance().enabled) {
            return;
        }
        if (!PageTracker.getInstance().isTrackingEnabled()) {
            return;
        }
        if (!PageTracker.getInstance().isPageTrackEnabled()) {
            return;
        }
        if (PageTracker.getInstance().isIgnoredPage(activity)) {
            return;
        }
        if (!CheckUtils.isNull(activity.getClass().getAnnotation(TrackPage.class))) {
            return;
        }
        JSONObject properties = null;
        try {
            properties = new JSONObject();
            String title = AppUtil.getPageTitle(activity);
            if (!CheckUtils.isEmpty(title)) {
                properties.put("_page_title", title);
            }
            String className = activity.getClass().getCanonicalName();
            if (!CheckUtils.isEmpty(className)) {
                properties.put("_page_name", className);
            }
            // The referrer is the previous page view's title: B viewed after A gets A's title as
            // _referrer_title, and B's title is stored for the next view.
            String referrerTitle = ReferrerManager.getInstance().getReferrerTitle();
            if (CheckUtils.isNotEmpty(referrerTitle)) {
                properties.put("_referrer_title", referrerTitle);
            }
            ReferrerManager.getInstance().setReferrerTitle(title);
            String referrerName = ReferrerManager.getInstance().getReferrerName();
            if (CheckUtils.isNotEmpty(referrerName)) {
                properties.put("_referrer_name", referrerName);
            }
            // The referrer name applies to one event only and is then cleared.
            ReferrerManager.getInstance().setReferrerName("");
        } catch (JSONException e) {
            // On a JSON error the properties keep whatever was added before it, and the event is
            // still sent.
            SdkGlobal.getInstance().getLogger().error(e);
        }
        AdEvent adEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN, "", null, properties, null);
        TorleLia.getInstance().trackInternal(adEvent);
    }

    /**
     * Starts the handler chain: 1001 restores, 1002 builds, then 1003 repeats.
     */
    public void scheduleRestore() {
        sendDelayedMessage(1001, 0L);
    }

    /**
     * A positive stored exit_app_time means an earlier chain stored quit data; both keys are
     * removed before the data reaches handleAppQuitData, so it is handled at most once. 1002
     * follows whether or not data was found, but not after an exception.
     */
    private void restoreFromExitState() {
        try {
            if (PrefsManager.getInstance().getLong("exit_app_time", 0L) > 0) {
                PrefsManager.getInstance().remove("exit_app_time");
                String appEndData = PrefsManager.getInstance().getString("se_appEnd_data", "");
                PrefsManager.getInstance().remove("se_appEnd_data");
                if (CheckUtils.isNotEmpty(appEndData)) {
                    AppEndEventUtil.handleAppQuitData(appEndData);
                }
            }
            sendDelayedMessage(1002, 0L);
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Reads the quit-tracking and first-day flags, builds the quit event through
     * EventMessageBuilder and stores its string form; the 1003 loop starts only when that string
     * is non-empty.
     */
    private void handleAppQuit() {
        this.trackQuitEnabled = PrefUtils.getBoolean(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT.getKey(), true);
        this.isFirstDay = PrefUtils.getBoolean("is_frist_day", true);
        AdEvent adEvent = new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT, "", null, null, null, true);
        this.appEndEvent = new EventMessageBuilder(adEvent.getEventInfo().getType(), true).build(adEvent);
        if (CheckUtils.isNotNull(this.appEndEvent) && CheckUtils.isNotEmpty(this.appEndEvent.toString())) {
            PrefsManager.getInstance().putString("se_appEnd_data", this.appEndEvent.toString());
            sendDelayedMessage(1003, 0L);
        }
    }

    /**
     * Stores the current elapsedRealtime and recomposes the quit event, then schedules itself
     * again 1000 ms later, so the stored values trail the present by about a second until
     * onAppResumed removes the pending message.
     */
    private void recordExitTime() {
        PrefsManager.getInstance().putLong("exit_app_time", SystemClock.elapsedRealtime());
        AppEndEventUtil.composeAppEndEvent(this.appStartTime, this.appEndEvent, this.trackQuitEnabled, this.isFirstDay);
        sendDelayedMessage(1003, 1000L);
    }

    /**
     * Called from the expired AppExitTimer: it stops the 1003 loop, deletes both stored keys so a
     * later restore finds nothing, and restarts the duration base. With a null handler nothing is
     * cleared.
     */
    private void onAppResumed() {
        if (!CheckUtils.isNotNull(this.handler)) {
            return;
        }
        this.handler.removeMessages(1003);
        PrefsManager.getInstance().remove("exit_app_time");
        PrefsManager.getInstance().remove("se_appEnd_data");
        this.appStartTime = SystemClock.elapsedRealtime();
    }

    private void sendDelayedMessage(int what, long delay) {
        if (CheckUtils.isNull(this.handler)) {
            return;
        }
        Message msg = this.handler.obtainMessage();
        msg.what = what;
        // A delay of zero or less sends at once; otherwise the message waits that many
        // milliseconds.
        if (delay > 0) {
            this.handler.sendMessageDelayed(msg, delay);
        } else {
            this.handler.sendMessage(msg);
        }
    }
}
