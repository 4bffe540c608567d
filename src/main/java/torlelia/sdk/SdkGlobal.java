/*
 * Process-wide holder of SDK state, reached through a singleton created by a holder class.
 * initialize checks the context, the pre-init flag, the app key and then the custom domain, in
 * that order. On failure it reports code 103, 101, 102 or 110 to the callback and disables
 * TorleLia. On success it builds the session, queues, caches and device and user objects,
 * registers lifecycle callbacks, opens the event database, enables TorleLia and starts
 * DataCollationManager on a one-shot background thread. Several getters create their object on
 * first use, so they work before initialize.
 */
package torlelia.sdk;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.bootstrap.Bootstrap;
import app.channel.ChannelInfo;
import app.config.CacheManager;
import app.config.DomainConfig;
import app.config.DomainSettings;
import app.log.Logger;
import app.log.LoggerImpl;
import app.model.DeviceIdInfo;
import app.model.DeviceSource;
import app.model.PageRecord;
import app.model.RecordHelper;
import app.model.SdkSettings;
import app.queue.HttpQueue;
import app.remote.EventReporter2;
import app.store.EventDbManager;
import app.tracking.OsUtil;
import app.tracking.PrefUtils;
import app.util.CheckUtils;
import app.util.DeviceHelper;
import model.UserInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SdkGlobal {
    public boolean isRunning = true;
    public boolean isActive = true;
    public boolean isPaused = false;
    public DeepLinkCallback deepLinkCallback;
    public AttributionCallback delayDeepLinkCallback;
    public Timer timer;
    public NetworkCheckTask networkCheckTask;
    /**
     * Stored and returned by the setter and getter; nothing in this class changes it otherwise.
     */
    public int logCount;
    public Logger logger;
    public long initDuration;
    public SdkSource sdkSource;
    public String sessionId;
    public JsAppInterface jsAppInterface;
    public CodeCallback errorCallback;
    public InitOptions config;
    public DeviceHelper deviceHelper;
    public ChannelInfo channel;
    /**
     * volatile, so a value written on one thread is visible to readers on other threads.
     */
    public volatile DeviceIdInfo deviceIdInfo;
    public DeviceSource deviceSource;
    public HttpQueue httpQueue;
    public CacheManager cacheManager;
    public AppLifecycleTracker lifecycleCallbacks;
    /**
     * Holds the context passed to initialize, which may be an Activity, weakly so that it can
     * still be garbage-collected.
     */
    public WeakReference activityRef;
    /**
     * Stays null when the app's files directory is missing.
     */
    public String cachePath;
    public Context appContext;
    public RecordHelper recorder;
    public PageRecord pageRecord;
    public UserInfo sessionData;
    public TrackDirector taskQueue;
    public DomainConfig domainConfig;
    public PrefUtils storage;
    public String appId;
    public String token;
    /**
     * Shared SdkSettings. ConfigRequester reads its tcpSwitch, and applyCustomDomain writes
     * tcpSwitch and domainSwitch.
     */
    public SdkSettings launchRecord;
    public boolean isOverseas;
    /**
     * Set only when applyCustomDomain accepts an enabled custom domain that has a receiver domain.
     */
    public DomainSettings domainSettings;

    public SdkGlobal(){}

    public abstract static class SdkGlobalHolder {
        public static final SdkGlobal INSTANCE = new SdkGlobal();

        public static SdkGlobal getInstance() {
            return INSTANCE;
        }
    }

    /**
     * With a null callback the result code is dropped.
     */
    private void notifyResult(final CodeCallback callback, final int code){
        if (CheckUtils.isNotNull(callback)) {
            callback.onCode(code);
        }
    }

    public static SdkGlobal getInstance() {
        return SdkGlobalHolder.getInstance();
    }

    /**
     * Created on first use, so TCP switches can be read or set before initialize; initialize keeps
     * an existing instance.
     */
    public SdkSettings getSdkSettings() {
        if (CheckUtils.isNull(launchRecord)) {
            launchRecord = new SdkSettings();
        }
        return this.launchRecord;
    }

    /**
     * When no tracker was registered, each call returns a new AppLifecycleTracker that is neither
     * cached nor registered.
     */
    public AppLifecycleTracker getAppLifecycleTracker() {
        if (CheckUtils.isNotNull(this.lifecycleCallbacks)) {
            return this.lifecycleCallbacks;
        }
        return new AppLifecycleTracker();
    }

    public PageRecord getFirstDayStore() {
        if (CheckUtils.isNull(pageRecord)) {
            pageRecord = new PageRecord();
        }
        return this.pageRecord;
    }

    /**
     * The user's identity (channel, account id, visitor id), kept in the session data slot;
     * created on first use, so login and channel work before initialize.
     */
    public UserInfo getUserManager() {
        if (CheckUtils.isNull(sessionData)) {
            sessionData = new UserInfo();
        }
        return this.sessionData;
    }

    public RecordHelper getStatsRecorder() {
        if (CheckUtils.isNull(recorder)) {
            recorder = new RecordHelper();
        }
        return this.recorder;
    }

    public void initialize(final Context context, final String appKey, final String userId, final InitOptions config, final CodeCallback callback) {
        long startTime = SystemClock.elapsedRealtime();
        // A null callback leaves any previously stored error callback in place.
        if (CheckUtils.isNotNull(callback)) {
            errorCallback = callback;
        }
        if (CheckUtils.isNull(context)) {
            Log.e("TorleLiaSDK.Global", "context can not be null");
            TorleLia.getInstance().enabled = false;
            notifyResult(callback, 103);
            return;
        }
        // Preferences must be ready before the pre-init flag can be read; an existing store is
        // reused.
        if (CheckUtils.isNull(storage)) {
            storage = PrefUtils.init(context);
        }
        boolean isPreInit = PrefUtils.getBoolean("is_pre_init", false);
        if (!isPreInit) {
            Log.e("TorleLiaSDK.Global", "please preInit first !");
            TorleLia.getInstance().enabled = false;
            notifyResult(callback, 101);
            return;
        }
        // Only appKey is checked, so userId may be null or empty and is stored as token as given.
        if (CheckUtils.isEmpty(appKey)) {
            Log.e("TorleLiaSDK.Global", "advertiserID appID userId or token can not be empty");
            TorleLia.getInstance().enabled = false;
            notifyResult(callback, 102);
            return;
        }
        this.token = userId;
        this.appId = appKey;
        this.config = config;
        isOverseas = config.isSuperPropertiesEnabled();
        // Rebuilds the logger with the flag just read, replacing any logger getLogger created
        // earlier.
        logger = new LoggerImpl(isOverseas);
        // A null or disabled custom domain is accepted, and only an enabled one without a receiver
        // domain fails with 110. It runs before appContext and most other state exist, so it
        // relies only on config and the logger.
        Boolean domainAccepted= applyCustomDomain(config.getSdkListener());
        if (!domainAccepted) {
            Log.e("TorleLiaSDK.Global", "Customdoamin with receiverDomain not found");
            TorleLia.getInstance().enabled = false;
            notifyResult(callback, 110);
            return;
        }
        domainConfig = config.getEventListener();
        appContext = context;
        // Each initialize call generates a new session id.
        sessionId = OsUtil.generateUuid();
        httpQueue = new HttpQueue();
        // An Application is kept as it is; any other context is replaced by its application
        // context, so appContext never holds an Activity.
        if (context instanceof Application) {
            appContext = context;
        } else {
            appContext = context.getApplicationContext();
        }
        final File file = context.getFilesDir();
        if (CheckUtils.isNotNull(file) && file.exists()) {
            // Only the path string is built here; no directory is created.
            cachePath = context.getFilesDir().getAbsolutePath() + "/solar_engine_cache";
        }
        Bootstrap.init();
        cacheManager = new CacheManager(this.config.getHeaders());
        deviceHelper = new DeviceHelper();
        channel = config.getReporterType();
        // Device id info and user info are replaced on every call, which discards values set
        // earlier through getDeviceIdInfo or getUserManager. The recorder, page record, JS
        // interface and settings below are kept when already present.
        deviceIdInfo = new DeviceIdInfo();
        sessionData = new UserInfo();
        if (CheckUtils.isNull(recorder)) {
            recorder = new RecordHelper();
        }
        if (CheckUtils.isNull(pageRecord)) {
            pageRecord = new PageRecord();
        }
        if (CheckUtils.isNull(jsAppInterface)) {
            jsAppInterface = new JsAppInterface();
        }
        if (CheckUtils.isNull(launchRecord)) {
            launchRecord = new SdkSettings();
        }
        taskQueue = new TrackDirector();
        activityRef = new WeakReference<>(context);
        // The application context is cast to Application. Each initialize call registers one more
        // new tracker.
        final Application ctx = (Application)context.getApplicationContext();
        if (CheckUtils.isNotNull(ctx)) {
            lifecycleCallbacks = new AppLifecycleTracker();
            ctx.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        EventDbManager.getInstance().initialize(context);
        // TorleLia is enabled only after every earlier step has completed without returning.
        TorleLia.getInstance().enabled = true;
        // The measured duration covers the synchronous steps only, not the background
        // DataCollationManager work.
        setInitDuration(SystemClock.elapsedRealtime() - startTime);
        // A single-thread executor runs the one task; shutdown lets that task finish and then ends
        // the thread, without blocking initialize.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                DataCollationManager.getInstance().init();
            }
        });
        executor.shutdown();
    }

    public boolean isRunning() {
        return isRunning;
    }
    public boolean isActive() {
        return isActive;
    }
    public boolean isOverseas(){
        return isOverseas;
    }
    public void setRunning(boolean running) {
        isRunning = running;
    }
    public void setActive(boolean active) {
        isActive = active;
    }
    public void setDeepLinkCallback(DeepLinkCallback listener) {
        deepLinkCallback = listener;
    }
    public void setDelayDeepLinkCallback(AttributionCallback callback) {
        delayDeepLinkCallback = callback;
    }
    public void setTimer(Timer timer) {
        this.timer = timer;
    }
    public void setNetworkCheckTask(NetworkCheckTask task) {
        networkCheckTask = task;
    }
    public void setLogCount(int count) {
        logCount = count;
    }
    public void setInitDuration(long duration) {
        initDuration = duration;
    }
    public void setSdkSource(SdkSource info) {
        sdkSource = info;
    }
    public void setSessionId(String value) {
        sessionId = value;
    }

    /**
     * Returns false only when the settings are enabled but have no receiver domain; null or
     * disabled settings return true and change no state. On acceptance it stores the settings and
     * sets domainSwitch to 0 before the TCP checks, which write the shared SdkSettings and
     * singletons.
     */
    public Boolean applyCustomDomain(DomainSettings domainSettings) {
        if (CheckUtils.isNull(domainSettings)) {
            return true;
        }
        if(!domainSettings.isEnabled()) {
            SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.Global", "TorleLiaSDK Version:1.2.9.3,customDomain getEnable is false");
            return true;
        }

        if (CheckUtils.isEmpty(domainSettings.getReceiverDomain())) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.Global", "TorleLiaSDK Version:1.2.9.3,receiverDomain not found !");
            return false;
        }
        this.domainSettings = domainSettings;
        getInstance().getSdkSettings().domainSwitch = 0;

        // no TCP domain at all: turn TCP mode off
        if (CheckUtils.isEmpty(domainSettings.getTcpReceiverDomain()) && CheckUtils.isEmpty(domainSettings.getTcpRuleDomain()) && CheckUtils.isEmpty(domainSettings.getTcpGatewayDomain())) {
            getInstance().getSdkSettings().tcpSwitch = 0;
        } else {
            // no TCP receiver domain: stop TCP attribution requests
            if (CheckUtils.isEmpty(domainSettings.getTcpReceiverDomain())) {
                TcpRequestManager.getInstance().attributionEnabled = false;
                // getConfig returns the config that initialize assigned before calling this
                // method.
                if (getInstance().getConfig().isReportingEnabled()) {
                    EventReporter2.getInstance().disable();
                }
            }

            // no TCP gateway domain: disable the event reporter
            if (CheckUtils.isEmpty(domainSettings.getTcpGatewayDomain())) {
                EventReporter2.getInstance().disable();
            }
            CheckUtils.isEmpty(domainSettings.getTcpRuleDomain());
        }

        // The log lists all five domains, each on its own line; a null value prints as "null".
        String customDomain= "";
        customDomain += "\nreceiverDomain: " +domainSettings.getReceiverDomain();
        customDomain += "\nruleDomain: " +domainSettings.getRuleDomain();
        customDomain += "\ntcpReceiverDomain: " +domainSettings.getTcpReceiverDomain();
        customDomain += "\ntcpRuleDomain: " +domainSettings.getTcpRuleDomain();
        customDomain += "\ntcpGatewayDomain: " +domainSettings.getTcpGatewayDomain();
        getInstance().getLogger().info("TorleLiaSDK.Global","TorleLiaSDK Version:1.2.9.3,CustomDomain: " +customDomain);
        return true;
    }

    /**
     * False while domainSettings is null, which it stays unless applyCustomDomain accepted an
     * enabled setting.
     */
    public boolean isCustomDomainEnabled() {
        if (CheckUtils.isNull(domainSettings)) {
            return false;
        }
        return domainSettings.isEnabled();
    }

    public String getAppId() {
        return this.appId;
    }
    public InitOptions getConfig() {
        return this.config;
    }
    public Context getContext() {
        return this.appContext;
    }
    public DomainSettings getDomainSettings() {
        return domainSettings;
    }

    public DeepLinkCallback getDeepLinkCallback() {
        return this.deepLinkCallback;
    }
    public AttributionCallback getDelayDeepLinkCallback() {
        return this.delayDeepLinkCallback;
    }
    public DeviceIdInfo getDeviceIdInfo() {
        if (CheckUtils.isNull(deviceIdInfo)) {
            deviceIdInfo = new DeviceIdInfo();
        }
        return this.deviceIdInfo;
    }
    public TrackDirector getTaskQueue() {
        return this.taskQueue;
    }
    public DeviceHelper getDeviceHelper() {
        return this.deviceHelper;
    }
    public Timer getTimer() {
        return this.timer;
    }
    public NetworkCheckTask getNetworkCheckTask() {
        return this.networkCheckTask;
    }
    public int getLogCount() {
        return this.logCount;
    }
    /**
     * Creates the logger from the current isOverseas value when none exists; before initialize
     * that value is false.
     */
    public Logger getLogger() {
        if (CheckUtils.isNull(logger)) {
            logger = new LoggerImpl(isOverseas);
        }
        return this.logger;
    }
    public CodeCallback getErrorCallback() {
        return this.errorCallback;
    }
    public String getCachePath() {
        return this.cachePath;
    }
    /**
     * Built once, from the first non-null context; until then a null context returns null.
     */
    public DeviceSource getSuperProperties(final Context context) {
        if (CheckUtils.isNull(deviceSource) && CheckUtils.isNotNull(context)) {
            deviceSource = new DeviceSource(context);
        }
        return deviceSource;
    }
    public DomainConfig getCustomDomain() {
        return this.domainConfig;
    }
    public HttpQueue getHttpQueue() {
        return this.httpQueue;
    }
    public ChannelInfo getChannel() {
        return this.channel;
    }
    public long getInitDuration() {
        return this.initDuration;
    }
    public JsAppInterface getJsAppInterface() {
        return this.jsAppInterface;
    }
    public SdkSource getSdkSource() {
        return this.sdkSource;
    }
    /**
     * Returns sessionId, the UUID generated in initialize.
     */
    public String getSessionId() {
        return this.sessionId;
    }
}
