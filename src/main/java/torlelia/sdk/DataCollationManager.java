/*
 * Runs the SDK's start-up sequence and keeps the per-install bookkeeping that later calls depend
 * on. init calls its setup steps in a fixed order: settings refresh, context and identifier setup,
 * tracking limits, install and first-day checks, background network work, start and heartbeat
 * work, the polling timer, remote config, and finally attribution loading. Several steps hand
 * their work to a throwaway single-thread executor, so init does not wait for them. State is
 * shared through keys kept by PrefUtils, such as install_send, attribution_cache, current_date and
 * log_count, which nextDailyLogIndex and requestAttribution read back later.
 */
package torlelia.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.util.Log;

import app.remote.DelayDeeplinkFetcher;
import app.remote.EventReporter;

import app.store.EventDbManager;

import app.tracking.ContextInitializer;
import app.tracking.DeviceInfoInitializer;
import app.tracking.ErrorLogger;
import app.tracking.OsUtil;
import app.tracking.PrefUtils;
import app.tracking.SettingsCache;

import app.event.AdEvent;
import app.event.TrackEventType;

import app.util.CheckUtils;
import app.util.ContextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.queue.HttpQueue;

import org.json.JSONException;
import org.json.JSONObject;

import remoteconfig2.SdkInstance;

public final class DataCollationManager {
    /**
     * Holds the single instance; the JVM creates it on first access to this nested class, so
     * getInstance needs no locking.
     */
    public static class InstanceHolder {
        private static final DataCollationManager INSTANCE = new DataCollationManager();

        private InstanceHolder() {
        }
    }

    public static DataCollationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DataCollationManager() {
    }

    /**
     * Needs SdkGlobal to hold a context and config already, since nearly every step reads them.
     * checkFirstDay comes after initTrackConfig, so on a fresh install the interval restored from
     * stored keys is then replaced by a new one. dispatchAttribution comes last; its worker later
     * checks the event store for the install event that checkFirstDay may have tracked earlier in
     * this call.
     */
    public void init() {
        // With a custom domain, both the cached settings refresh and the settings request are
        // skipped.
        if (!SdkGlobal.getInstance().isCustomDomainEnabled()) {
            SettingsCache.refresh();
            refreshSessionConfig();
        }
        ContextUtil.init(SdkGlobal.getInstance().getContext());
        ContextInitializer.initialize(SdkGlobal.getInstance().getContext());
        generateUuid();
        initDistinctId();
        initTrackConfig();
        sendInstallEvent();
        flushExternalQueue();
        checkFirstDay();
        startNetworkTasksAsync();
        trackAppStart();
        startHeartbeat();
        startNetworkCheckTimer();
        enableRemoteConfig();
        dispatchAttribution();
    }

    /**
     * Fetches the delayed deep link only for a new user whose install event is not yet marked as
     * sent.
     */
    private void sendInstallEvent() {
        if (SdkGlobal.getInstance().getConfig().isNewUser() && !PrefUtils.getBoolean("install_send", false)) {
            new DelayDeeplinkFetcher().fetchDeeplink();
        }
    }

    /**
     * Shuts the executor down right after submitting; shutdown still lets the queued task run, and
     * the worker thread ends once it finishes. The other async helpers here follow the same
     * pattern.
     */
    private void refreshSessionConfig() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> ConfigRequester.getInstance().requestSettings());
        executor.shutdown();
    }

    /**
     * Passes state 3 to every stored event through the event database, on its own worker thread.
     */
    private void flushPendingLogs() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> EventDbManager.getInstance().updateAllEventStates(3));
        executor.shutdown();
    }

    /**
     * Records an application-start event, then asks the lifecycle tracker to schedule its restore
     * step.
     */
    private void trackAppStart() {
        TorleLia.getInstance().trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_START, "", null, null, null));
        SdkGlobal.getInstance().getAppLifecycleTracker().scheduleRestore();
    }

    /**
     * Flushes the HTTP queue only when it exists and reports ready; otherwise nothing is sent
     * here.
     */
    private void flushExternalQueue() {
        HttpQueue httpQueue = SdkGlobal.getInstance().getHttpQueue();
        if (CheckUtils.isNotNull(httpQueue) && httpQueue.isReady()) {
            httpQueue.flush();
        }
    }

    private void dispatchAttribution() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> loadAttribution());
        executor.shutdown();
    }

    /**
     * Copies the first-day window saved by setFirstDayInterval into the in-memory store; both
     * bounds are 0 when nothing was ever saved.
     */
    private void restoreFirstDayInterval() {
        long start = PrefUtils.getLong("first_day_start_time_interval", 0);
        long end = PrefUtils.getLong("first_day_end_time_interval", 0);
        SdkGlobal.getInstance().getFirstDayStore().setStartInterval(start);
        SdkGlobal.getInstance().getFirstDayStore().setEndInterval(end);
    }

    /**
     * Runs on a worker thread. A cached result is replayed directly to the callback, if one is set.
     */
    private void loadAttribution() {
        // Takes one of three paths. A non-empty cache is replayed. If the install event is already
        // marked sent, a request goes out at once. Otherwise the worker waits 3000 ms and then
        // requests only if the event store holds no install event and the sent flag is still
        // false. A cache that is not valid JSON is logged, and nothing is requested.
        String cached = PrefUtils.getString("attribution_cache", "");
        RequestCallback callback = SdkGlobal.getInstance().getConfig().getHandler();
        if (CheckUtils.isNotEmpty(cached)) {
            try {
                if (CheckUtils.isNotNull(callback)) {
                    callback.onSuccess(new JSONObject(cached));
                }
            } catch (JSONException e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        } else if (PrefUtils.getBoolean("install_send", false)) {
            requestAttribution();
        } else {
            try {
                // The sleep blocks only this worker thread; an interrupt during it is logged and
                // skips the request.
                Thread.sleep(3000);
                boolean hasInstall = EventDbManager.getInstance().hasAppInstallEvent();
                boolean installSent = PrefUtils.getBoolean("install_send", false);
                if (!hasInstall && !installSent) {
                    requestAttribution();
                }
            } catch (InterruptedException e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        }
    }

    /**
     * Gives up once the first attribution request is older than the window; otherwise it runs the
     * events request on a worker thread. A stored first-request time of 0 means no earlier
     * request, so the window is not checked. The give-up path also needs a callback; without one,
     * the request is sent even after the window has passed.
     */
    public void requestAttribution() {
        RequestCallback callback = SdkGlobal.getInstance().getConfig().getHandler();
        long firstAttrTime = PrefUtils.getLong("first_request_attr_time", 0);
        long currentTime = System.currentTimeMillis();
        int windowDays = SdkGlobal.getInstance().getSdkSettings().attributionWindowDays;
        // The window is attributionWindowDays, or 15 days when that is 0 or less: 15 × 86,400,000
        // = 1,296,000,000 ms. Casting the day count to long first keeps the product in long
        // arithmetic; in int, 25 days (2,160,000,000) would already overflow.
        if (firstAttrTime > 0 && currentTime - firstAttrTime > ((long) (windowDays > 0 ? windowDays : 15)) * 24 * 60 * 60 * 1000 && CheckUtils.isNotNull(callback)) {
            // errorCode为1004，请求失败
            ErrorLogger.report(20009, "get attribution failed,errorCode:" + 1004, null, "TorleLiaSDK.DataCollationManager", "checkAndGetAttribution()", 0);
            callback.onFailure(1004);
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                try {
                    // Any exception is reported with code 20005 and logged; otherwise it would be
                    // held in the discarded Future and never seen.
                    ConfigRequester.getInstance().requestEvents();
                } catch (Exception e) {
                    ErrorLogger.report(20005, e.toString(), null, "TorleLiaSDK.DataCollationManager", "getAttribution()", 0);
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Collects device info, then enables tracking only while the event table has room. Test mode
     * checks the debug table and sets the active flag; otherwise the normal table decides the
     * running flag.
     */
    private void initTrackConfig() {
        initAppInfo();
        if (SdkGlobal.getInstance().getConfig().isTestMode()) {
            boolean trackAllowed = isTrackAllowed("se_debug_track_event");
            SdkGlobal.getInstance().setActive(trackAllowed);
        } else {
            boolean trackAllowed = isTrackAllowed("se_track_event");
            SdkGlobal.getInstance().setRunning(trackAllowed);
        }
        restoreFirstDayInterval();
    }

    /**
     * When no distinct id is stored, a new one is set up and the error callback is not called. An
     * existing id and its type (-1 if absent) are cached, and the callback receives 0.
     */
    private void initDistinctId() {
        CodeCallback callback = SdkGlobal.getInstance().getErrorCallback();
        String existingId = PrefUtils.getString("distinct_id");
        int existingType = PrefUtils.getInt("distinct_id_type", -1);
        if (CheckUtils.isEmpty(existingId)) {
            // 能获取到则不再初始化
            OsUtil.initDistinctId();
            return;
        }
        Log.e("TorleLiaSDK.DataCollationManager", "solar engine SDK init success!");
        OsUtil.cacheDistinctId(existingId, existingType);
        if (CheckUtils.isNotNull(callback)) {
            callback.onCode(0);
        }
    }

    /**
     * A fresh random UUID is made on every init; it is kept in memory and stored, replacing any
     * earlier one.
     */
    private void generateUuid() {
        String uuid = UUID.randomUUID().toString();
        SdkGlobal.getInstance().getDeviceIdInfo().setUuid(uuid);
        PrefUtils.putString("UUID", uuid);
    }

    /**
     * The delayed start task is created only until the install event is marked sent, and a new
     * Timer is made for it each time.
     */
    private void startHeartbeat() {
        if (!PrefUtils.getBoolean("install_send", false)) {
            new DelayedStartTask(new Timer());
        }
    }

    private void startNetworkTasksAsync() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> startNetworkTasks());
        executor.shutdown();
    }

    /**
     * Runs on the worker from startNetworkTasksAsync; each of its two steps starts its own
     * executor as well.
     */
    private void startNetworkTasks() {
        flushPendingLogs();
        registerNetworkListener();
    }

    /**
     * Keeps first-day state. On the first launch, with no stored start date, it stores today's
     * date as both the start and the current date, sets log_count to 1, sets the interval and
     * tracks the install event. On a later launch on a different calendar date, the first-day flag
     * is cleared for good. startTime is read before the first branch writes it, so both branches
     * never run in the same call.
     */
    private void checkFirstDay() {
        // Dates use the default time zone, so a new day begins at local midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        boolean isFirstDay = PrefUtils.getBoolean("is_frist_day", true);
        String startTime = PrefUtils.getString("frist_day_start_time", "");
        if (isFirstDay && CheckUtils.isEmpty(startTime)) {
            PrefUtils.putBoolean("is_frist_day", true);
            long now = System.currentTimeMillis();
            setFirstDayInterval(now);
            String dateStr = dateFormat.format(new Date(now));
            PrefUtils.putString("frist_day_start_time", dateStr);
            PrefUtils.putString("current_date", dateStr);
            PrefUtils.putInt("log_count", 1);
            TorleLia.getInstance().trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL, "", null, null, null));
        }
        if (isFirstDay && CheckUtils.isNotEmpty(startTime)) {
            String stored = PrefUtils.getString("frist_day_start_time", "");
            if (!dateFormat.format(new Date(System.currentTimeMillis())).equals(stored)) {
                PrefUtils.putBoolean("is_frist_day", false);
            }
        }
    }

    /**
     * Rounds down to the whole hour, then opens the window 24 hours before that hour and closes it
     * 25 hours after it. Example: 7,205,000 % 3,600,000 = 5,000, so truncated = 7,200,000; start =
     * 7,200,000 − 86,400,000 = −79,200,000; end = 7,200,000 + 90,000,000 = 97,200,000. Both bounds
     * go to the in-memory store and to the keys that restoreFirstDayInterval reads back.
     */
    private void setFirstDayInterval(long startMillis) {
        try {
            long truncated = startMillis - (startMillis % 3600000);
            long intervalStart = truncated - 86400000;
            long intervalEnd = truncated + 90000000;
            SdkGlobal.getInstance().getFirstDayStore().setStartInterval(intervalStart);
            SdkGlobal.getInstance().getFirstDayStore().setEndInterval(intervalEnd);
            PrefUtils.putLong("first_day_start_time_interval", intervalStart);
            PrefUtils.putLong("first_day_end_time_interval", intervalEnd);
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * True only while the size from getDatabaseSize is below 33554432 and the table has fewer than
     * 10000 rows; reaching either limit turns tracking off for this run.
     */
    private boolean isTrackAllowed(String tableName) {
        return EventDbManager.getInstance().getDatabaseSize(tableName) < 33554432 && EventDbManager.getInstance().countRows(tableName) < 10000;
    }

    /**
     * The task schedules itself on the timer in its constructor; both the task and the timer are
     * then handed to SdkGlobal.
     */
    private void startNetworkCheckTimer() {
        Timer timer = new Timer();
        NetworkCheckTask task = new NetworkCheckTask(timer);
        SdkGlobal.getInstance().setNetworkCheckTask(task);
        SdkGlobal.getInstance().setTimer(timer);
    }

    /**
     * Registers for networks matching a request built with default settings; a missing context or
     * ConnectivityManager just skips registration.
     */
    private void registerNetworkListener() {
        // 注册网络变化监听
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                Context context = SdkGlobal.getInstance().getContext();
                if (CheckUtils.isNotNull(context)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkRequest request = new NetworkRequest.Builder().build();
                    NetworkChangeListener callback = new NetworkChangeListener();
                    if (CheckUtils.isNotNull(cm) && CheckUtils.isNotNull(request)) {
                        cm.registerNetworkCallback(request, callback);
                    }
                }
            } catch (Exception e) {
                SdkGlobal.getInstance().getLogger().error(e);
            }
        });
        executor.shutdown();
    }

    /**
     * Outside test mode, the event reporter gets setDebugMode(true) and is flushed. The
     * remote-config fields are set on that instance's own executor, so they are written after any
     * tasks it already has queued.
     */
    private void enableRemoteConfig() {
        if (!SdkGlobal.getInstance().getConfig().isTestMode()) {
            EventReporter.getInstance().setDebugMode(true);
            EventReporter.getInstance().flush();
        }
        // RemoteConfigManager works only once its instance knows the context and app key.
        SdkInstance.getInstance().executor.submit(() -> {
            SdkInstance.getInstance().context = SdkGlobal.getInstance().getContext();
            SdkInstance.getInstance().appKey = SdkGlobal.getInstance().getAppId();
            SdkInstance.getInstance().remoteConfigEnabled = true;
        });
    }

    private void initAppInfo() {
        DeviceInfoInitializer.initDeviceInfo(SdkGlobal.getInstance().getContext());
    }

    /**
     * Returns the index for the next event of the day and moves the stored counter on; the method
     * is synchronized so concurrent callers cannot get the same count. Single-start and user-set
     * events get 0 and change nothing. Same day with log_count 5: it stores 6, sets SdkGlobal's
     * count to 6 and returns 5. On a new day it stores today and 2, then returns 1. With no stored
     * date nothing is written, and the stored count (1 by default) is returned.
     */
    public synchronized int nextDailyLogIndex(TrackEventType eventType) {
        if (eventType == TrackEventType.TRACK_EVENT_TYPE_APPLICATION_START_SINGLE || eventType == TrackEventType.TRACK_EVENT_TYPE_USER_SET) {
            return 0;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = dateFormat.format(new Date(System.currentTimeMillis()));
        String storedDate = PrefUtils.getString("current_date", "");
        int runningCount = PrefUtils.getInt("log_count", 1);
        if (CheckUtils.isNotEmpty(storedDate) && !today.equals(storedDate)) {
            synchronized (this) {
                PrefUtils.putString("current_date", today);
                PrefUtils.putInt("log_count", 2);
                runningCount = 1;
            }
        } else if (CheckUtils.isNotEmpty(storedDate) && today.equals(storedDate)) {
            synchronized (this) {
                PrefUtils.putInt("log_count", runningCount + 1);
            }
        }
        SdkGlobal.getInstance().setLogCount(runningCount + 1);
        return runningCount;
    }
}
