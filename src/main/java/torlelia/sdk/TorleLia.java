/*
 * Public entry point of the SDK: one shared instance, reached through getInstance, logs each call
 * and forwards it to SdkGlobal's subsystems such as the user manager, super properties, logger and
 * task queue. initialize has to run first, and only its first call takes effect; an AtomicBoolean
 * turns every later call into an error log. Most reporting methods check their input, wrap it in
 * an AdEvent tagged with a TrackEventType, and pass it to trackInternal, which checks the enabled
 * flag before handing the event to the task queue. Getters and many setters return null or do
 * nothing when that check fails, while others such as login, setChannel and the callback setters
 * skip it.
 */
package torlelia.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.tracking.AppUtil;
import app.tracking.CommonProperties;
import app.tracking.NetworkRequestUtil;
import app.tracking.ReportEnabler;

import app.event.AdEvent;
import app.event.TrackEventType;
import event.UserDeleteType;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import model.AdClickEventModel;
import model.AdImpEventModel;
import model.CustomEventModel;
import app.model.BaseEvent;
import model.LoginEventModel;
import model.OrderEventModel;
import app.model.PresetEventType;
import model.PurchaseEventModel;
import model.RegisterEventModel;

import org.json.JSONArray;
import org.json.JSONObject;

import app.remote.EventReporter2;

import app.util.CheckUtils;
import util.EventTimer;
import util.JsonUtils;

public final class TorleLia {

    /**
     * Flipped to true once by compareAndSet in initialize. No method here resets it, so if
     * SdkGlobal's initialize fails after the flip, later initialize calls are still refused.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false); //防止重新初始化
    /**
     * Every gated method passes this through JsonUtils.isEnabled. It is volatile, so a write from
     * another thread is seen by the next read, including by methods that are not synchronized. No
     * method in this class assigns it.
     */
    public volatile boolean            enabled             = false;

    /**
     * The constructor is public, so new TorleLia() creates a separate object with its own flags;
     * the shared instance is the one from getInstance.
     */
    public TorleLia() {
    }

    /**
     * Holder idiom: the JVM initializes this class on first access, so the shared instance is
     * created on the first getInstance call, and class initialization makes that creation
     * thread-safe. Being abstract, the holder itself is never instantiated.
     */
    public abstract static class InstanceHolder {
        public static final TorleLia instance = new TorleLia();

        public static TorleLia getInstance() {
            return instance;
        }
    }

    public static TorleLia getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 初始化 SDK
     *
     * @param context               上下文对象
     * @param appKey                Solar Engine后台注册应用后得到的唯一标识appKey
     * @param userId                用户ID
     * @param initOptions           初始化配置信息，详见{@link InitOptions}（可不填，默认为{@code new
     *                              InitOptions.Builder().build();}）
     */
    public synchronized void initialize(Context context, String appKey,
                                        String userId,
                                        InitOptions initOptions) {
        // Delegates with a null callback, so the caller gets no result notice.
        this.initialize(context, appKey, userId, initOptions, null);
    }

    /**
     * 初始化 SDK
     *
     * @param context               上下文对象
     * @param appKey                Solar Engine后台注册应用后得到的唯一标识appKey
     * @param userId                用户ID
     * @param initOptions           初始化配置信息，详见{@link InitOptions}（可不填，默认为{@code new
     *                              InitOptions.Builder().build();}）
     * @param torleLiaCallback   SDK初始化结果回调
     */
    public synchronized void initialize(Context context, String appKey,
                                        String userId,
                                        InitOptions initOptions,
                                        CodeCallback torleLiaCallback) {

        Log.d("TorleLiaSDK.TorleLia",
                "TorleLiaSDK Version:1.2.9.3,initialize: appKey = " + appKey + ",userId = " + userId);

        // The first call moves the flag from false to true and goes on; a second call sees true,
        // logs the error and ignores its arguments, including a different appKey or InitOptions.
        if (initialized.compareAndSet(false, true)) {
            // A null options object is replaced by a fresh Builder's defaults, so SdkGlobal always
            // receives non-null options.
            initOptions =
                    CheckUtils.isNull(initOptions) ? new InitOptions.Builder().build() : initOptions;
            SdkGlobal.getInstance().initialize(context, appKey, userId, initOptions,
                    torleLiaCallback);
        } else {
            Log.e("TorleLiaSDK.TorleLia", "Please do not call init repeatedly");
        }
    }

    /**
     * Passes an empty string as userId to mean there is no user; this goes through the same
     * once-only guard as initialize.
     */
    public synchronized void initializeWithoutUser(Context context, String appKey,
                                                   InitOptions initOptions) {
        //传入空字符串表示无用户id
        this.initialize(context, appKey, "", initOptions, null);
    }

    public synchronized void initializeWithCallback(Context context, String appKey,
                                                    InitOptions initOptions,
                                                    CodeCallback torleLiaCallback) {
        //传入空字符串表示无用户id
        this.initialize(context, appKey, "", initOptions, torleLiaCallback);
    }

    /**
     * 预初始化
     * @param context   上下文对象
     * @param appKey    Solar Engine后台注册应用后得到的唯一标识appKey
     */
    public synchronized void preInit(Context context, String appKey) {
        Log.d("TorleLiaSDK.TorleLia",
                "TorleLiaSDK Version:1.2.9.3,preInit: appkey = " + appKey);
        // Checks neither the initialized flag nor enabled, and builds a new PreInitializer on
        // every call, so repeated calls each run preInit again.
        new PreInitializer(context, appKey).preInit();
    }

    /**
     * 设置渠道
     *
     * @param channel 渠道
     */
    public void setChannel(String channel) {
        // An invalid channel is dropped silently: nothing is logged and the user manager is not
        // called.
        if (JsonUtils.isValidString(channel)) {
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,setChannel: channel = " + channel);
            SdkGlobal.getInstance().getUserManager().setChannel(channel);
        }
    }

    /**
     * 使用 account id 登录
     *
     * @param accountId 账号ID
     */
    public void login(String accountId) {
        Log.d("TorleLiaSDK.TorleLia",
                "TorleLiaSDK Version:1.2.9.3,login: accountID = " + accountId);
        // Unlike logout, this has no enabled check, so the account ID reaches the user manager
        // whatever the flag says.
        SdkGlobal.getInstance().getUserManager().login(accountId);
    }

    /**
     * 退出登录（用于账号退出登录或切换）
     */
    public void logout() {
        // When the flag check fails, logout returns before logging, so the call leaves no trace.
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        Log.d("TorleLiaSDK.TorleLia", "TorleLiaSDK Version:1.2.9.3,logout");
        SdkGlobal.getInstance().getUserManager().logout();
    }

    /**
     * 设置访客id
     *
     * @param visitorId 访客ID
     */
    public void setVisitorId(String visitorId) {
        Log.d("TorleLiaSDK.TorleLia",
                "TorleLiaSDK Version:1.2.9.3,setVisitorID: visitorID = " + visitorId);
        // Also ungated; the getter below returns null when disabled even after a visitor ID has
        // been set.
        SdkGlobal.getInstance().getUserManager().setVisitorId(visitorId);
    }

    /**
     * 获取访客ID
     *
     * @return String 访客ID
     */
    public String getVisitorId() {
        Log.d("TorleLiaSDK.TorleLia", "TorleLiaSDK Version:1.2.9.3,getVisitorID");
        // The log line is written even when disabled; only the returned value falls back to null.
        return JsonUtils.isEnabled(enabled) ? SdkGlobal.getInstance().getUserManager()
                .getVisitorId() : null;
    }

    /**
     * 获取account id
     *
     * @return String 账号ID
     */
    public String getAccountId() {
        Log.d("TorleLiaSDK.TorleLia", "TorleLiaSDK Version:1.2.9.3,getAccountID");
        return JsonUtils.isEnabled(enabled) ? SdkGlobal.getInstance().getUserManager()
                .getAccountId() : null;
    }

    /**
     * 设置预置事件
     *
     * @param properties 自定义属性
     */
    public synchronized void setPresetEventProperties(PresetEventType presetEventType,
                                                      JSONObject properties) {
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setPresetEventProperties: presetEventType = "
                                + presetEventType + ",customProperties:" + properties);
        // Stored with no enabled check, keyed by the preset event type, so a later call for the
        // same type goes to the same key.
        EventJsonCache.getInstance().putEventJson(presetEventType, properties);
    }

    /**
     * 设置公共属性
     *
     * @param properties 自定义属性
     */
    public void setSuperString(Context context, String key, String properties) {
        // All the setSuper* methods follow this order: an invalid context returns before anything
        // is logged; the key and value are then logged even if the key later fails isValidKey;
        // only a valid key reaches the super-properties store. None of them checks enabled.
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setSuperProperties: key = " + key
                                + ",value:" + properties);
        if (JsonUtils.isValidKey(key)) {
            // Each typed setter calls the matching typed method (setString, setInt, setLong and so
            // on) on the store obtained for this context.
            SdkGlobal.getInstance().getSuperProperties(context).setString(key, properties);
        }
    }

    /**
     * 设置公共属性 Int类型值
     *
     * @param properties 自定义属性
     */
    public void setSuperInt(Context context, String key, int properties) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setSuperProperties: key = " + key
                                + ",value:" + properties);
        if (JsonUtils.isValidKey(key)) {
            SdkGlobal.getInstance().getSuperProperties(context).setInt(key, properties);
        }
    }

    /**
     * 设置公共属性 Long类型值
     *
     * @param properties 自定义属性
     */
    public void setSuperLong(Context context, String key, long properties) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setSuperProperties: key = " + key
                                + ",value:" + properties);
        if (JsonUtils.isValidKey(key)) {
            SdkGlobal.getInstance().getSuperProperties(context).setLong(key, properties);
        }
    }

    /**
     * 设置公共属性 Float类型值
     *
     * @param properties 自定义属性
     */
    public void setSuperFloat(Context context, String key, float properties) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setSuperProperties: key = " + key
                                + ",value:" + properties);
        if (JsonUtils.isValidKey(key)) {
            SdkGlobal.getInstance().getSuperProperties(context).setFloat(key, properties);
        }
    }

    /**
     * 设置公共属性 Double类型值
     *
     * @param properties 自定义属性
     */
    public void setSuperDouble(Context context, String key, double properties) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setSuperProperties: key = " + key
                                + ",value:" + properties);
        if (JsonUtils.isValidKey(key)) {
            SdkGlobal.getInstance().getSuperProperties(context).setDouble(key, properties);
        }
    }

    /**
     * 设置公共属性 JSONArray类型值
     *
     * @param properties 自定义属性
     */
    public void setSuperArray(Context context, String key, JSONArray properties) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setSuperProperties: key = " + key
                                + ",value:" + properties);
        if (JsonUtils.isValidKey(key)) {
            SdkGlobal.getInstance().getSuperProperties(context).setArray(key, properties);
        }
    }

    /**
     * 设置公共属性 JSONObject类型值
     *
     * @param properties 自定义属性
     */
    public void setSuperObject(Context context, String key, JSONObject properties) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setSuperProperties: key = " + key
                                + ",value:" + properties);
        if (JsonUtils.isValidKey(key)) {
            SdkGlobal.getInstance().getSuperProperties(context).setObject(key, properties);
        }
    }

    /**
     * 设置公共属性 Boolean类型值
     *
     * @param properties 自定义属性
     */
    public void setSuperBoolean(Context context, String key, boolean properties) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setSuperProperties: key = " + key
                                + ",value:" + properties);
        if (JsonUtils.isValidKey(key)) {
            SdkGlobal.getInstance().getSuperProperties(context).setBoolean(key, properties);
        }
    }

    /**
     * 删除指定的超级属性
     *
     * @param key 属性名
     */
    public void unsetSuperProperty(Context context, String key) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,unsetSuperProperty: key = " + key);
        // Unlike the setters, this passes the key on without isValidKey, so whatever key is given
        // goes to unsetProperty.
        SdkGlobal.getInstance().getSuperProperties(context).unsetProperty(key);
    }

    /**
     * 清理本地超级属性
     */
    public void clearSuperProperties(Context context) {
        if (!JsonUtils.isValidContext(context)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,clearSuperProperties!");
        // Removes every stored super property at once.
        SdkGlobal.getInstance().getSuperProperties(context).clearAll();
    }

    /**
     * 自定义事件时长统计（事件自定义）
     *
     * @param eventName 事件名称
     */
    public synchronized void eventStart(String eventName) {
        // The name is checked before the enabled flag, so an invalid name returns without the flag
        // ever being read, and neither case is logged.
        if (CheckUtils.isValidEventName(eventName)) {
            if (!JsonUtils.isEnabled(enabled)) {
                return;
            }
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,eventStart: eventName = " + eventName);
            // Starts a timer under this name; eventFinish with the same name sends the timer
            // event.
            EventTimer.start(eventName);
        }
    }

    /**
     * 自定义事件时长统计（事件自定义）
     *
     * @param eventName        事件名称
     * @param customProperties 自定义属性
     */

    public synchronized void eventFinish(String eventName, JSONObject customProperties) {
        // No local gate here. Logging always happens, and trackInternal's isEnabled check decides
        // whether the event is queued.
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,eventFinish: eventName = " + eventName
                                + ",customProperties:" + customProperties);
        // The event goes out as a TIMER_EVENT whose name is the timer name; its custom properties
        // go in the last constructor slot and the other two slots are null.
        this.trackInternal(
                new AdEvent(TrackEventType.TRACK_EVENT_TYPE_TIMER_EVENT, eventName, null, null,
                        customProperties));
    }

    /**
     * 自定义事件上报
     *
     * @param seCustomEventModel 自定义事件信息
     */
    public synchronized void track(CustomEventModel seCustomEventModel) {
        // A model that fails isValidModel is dropped with no log and no event.
        if (JsonUtils.isValidModel(seCustomEventModel)) {
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,track: seCustomEventModel = "
                                    + seCustomEventModel.toString());
            // For a custom event the model supplies the name, its properties take the fourth slot
            // and its custom properties the fifth.
            trackInternal(
                    new AdEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT,
                            seCustomEventModel.getEventName(), null,
                            seCustomEventModel.getProperties(),
                            seCustomEventModel.getCustomProperties()
                    ));
        }
    }

    /**
     * app内部购买上报
     *
     * @param seOrderEventModel 订单信息
     */
    public synchronized void trackOrder(OrderEventModel seOrderEventModel) {
        if (JsonUtils.isValidModel(seOrderEventModel)) {
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,trackOrder: seOrderEventModel = "
                                    + seOrderEventModel.toString());
            // Preset event types pass an empty event name; their fields are packed by
            // CheckUtils.buildOrderProperties, with null for the last parameter, and the model's
            // custom properties go in separately.
            trackInternal(new AdEvent(
                    TrackEventType.TRACK_EVENT_TYPE_APPLICATION_ORDER, "",
                    null,
                    CheckUtils.buildOrderProperties(
                            seOrderEventModel.getOrderId(),
                            seOrderEventModel.getOrderAmount(),
                            seOrderEventModel.getCurrency(),
                            seOrderEventModel.getOrderStatus(),
                            seOrderEventModel.getProductName(), null
                    ),
                    seOrderEventModel.getCustomProperties()));
        }
    }

    /**
     * app内部支付上报
     *
     * @param sePurchaseEventModel 支付信息
     */
    public synchronized void trackPurchase(PurchaseEventModel sePurchaseEventModel) {
        if (JsonUtils.isValidModel(sePurchaseEventModel)) {
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,trackPurchase: sePurchaseEventModel = "
                                    + sePurchaseEventModel.toString());
            // The same pattern: purchase fields go through buildPurchaseProperties with the last
            // two parameters null.
            trackInternal(new AdEvent(
                    TrackEventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE, "",
                    null,
                    CheckUtils.buildPurchaseProperties(
                            sePurchaseEventModel.getProductId(),
                            sePurchaseEventModel.getProductName(),
                            sePurchaseEventModel.getAmount(),
                            sePurchaseEventModel.getCurrency(),
                            sePurchaseEventModel.getQuantity(),
                            sePurchaseEventModel.getPaymentMethod(),
                            sePurchaseEventModel.getOrderId(),
                            sePurchaseEventModel.getTransactionId(),
                            sePurchaseEventModel.getExtra(), null, null
                    ),
                    sePurchaseEventModel.getCustomProperties()));
        }
    }

    /**
     * 用户注册上报
     *
     * @param seRegisterEventModel 注册信息
     */
    public synchronized void trackAppRegister(RegisterEventModel seRegisterEventModel) {
        if (JsonUtils.isValidModel(seRegisterEventModel)) {
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,trackAppRegister: seRegisterEventModel = "
                                    + seRegisterEventModel.toString());
            // Registration passes null for the first two builder parameters and supplies only the
            // account ID and the model's properties.
            trackInternal(new AdEvent(
                    TrackEventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER, "",
                    null,
                    CheckUtils.buildRegisterProperties(null, null,
                            seRegisterEventModel.getAccountId(),
                            seRegisterEventModel.getProperties()),
                    seRegisterEventModel.getCustomProperties()));
        }
    }

    /**
     * 用户登录上报
     *
     * @param seLoginEventModel 登录信息
     */
    public synchronized void trackAppLogin(LoginEventModel seLoginEventModel) {
        if (JsonUtils.isValidModel(seLoginEventModel)) {
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,trackAppLogin: seLoginEventModel = "
                                    + seLoginEventModel.toString());
            // Login builds its properties the same way as registration, through
            // buildLoginProperties.
            trackInternal(new AdEvent(
                    TrackEventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN, "",
                    null,
                    CheckUtils.buildLoginProperties(null, null,
                            seLoginEventModel.getAccountId(),
                            seLoginEventModel.getProperties()),
                    seLoginEventModel.getCustomProperties()));
        }
    }

    /**
     * 上报事件
     *
     * @param event 事件
     */
    public synchronized void trackEvent(AdEvent event) {
        // Lets callers send an AdEvent they built themselves; it gets no validation beyond what
        // trackInternal does.
        trackInternal(event);
    }

    /**
     * 事件入队
     *
     * @param event 事件
     */
    public synchronized void trackInternal(AdEvent event) {
        // The single gate that every tracking method here reaches: when the flag check fails,
        // nothing is queued.
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        // A null event skips the name check but still reaches dispatch below.
        if (CheckUtils.isNotNull(event)) {
            if (event.getEventInfo().getName().equals("_appImp")) {
                // An event named _appImp gets this extra AppUtil call first and is still
                // dispatched to the queue afterwards.
                AppUtil.reportAppImpCreate(event);
            }
        }
        // The queue receives events in the order these synchronized methods release the lock.
        SdkGlobal.getInstance().getTaskQueue().dispatch(event);
    }

    /**
     * 第一次事件
     *
     * @param event 事件
     */
    public synchronized void trackSeEvent(BaseEvent event) {
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        // Checks no argument, and creates a new FirstEventManager for every event, so no state is
        // kept between calls here.
        new FirstEventManager().process(event);
    }

    /**
     * 广告展示事件上报
     *
     * @param seAdImpEventModel 广告信息
     */
    public synchronized void trackAdImpression(AdImpEventModel seAdImpEventModel) {
        if (JsonUtils.isValidModel(seAdImpEventModel)) {
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,trackAdImpression: seAdImpEventModel = "
                                    + seAdImpEventModel.toString());
            // Impression properties come from buildImpressionProperties, with the last three
            // parameters null.
            trackInternal(new AdEvent(
                    TrackEventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION, "",
                    null,
                    CheckUtils.buildImpressionProperties(
                            seAdImpEventModel.getAdPlatform(),
                            seAdImpEventModel.getAdType(),
                            seAdImpEventModel.getAdId(),
                            seAdImpEventModel.getAdName(),
                            seAdImpEventModel.getAdSource(),
                            seAdImpEventModel.getAdPrice(),
                            seAdImpEventModel.getAdCurrency(),
                            seAdImpEventModel.getAdSize(), null, null, null
                    ),
                    seAdImpEventModel.getCustomProperties()));
        }
    }

    /**
     * 广告点击事件上报
     *
     * @param seAdClickEventModel 广告信息
     */
    public synchronized void trackAdClick(AdClickEventModel seAdClickEventModel) {
        if (JsonUtils.isValidModel(seAdClickEventModel)) {
            SdkGlobal.getInstance().getLogger()
                    .log("TorleLiaSDK.TorleLia",
                            "TorleLiaSDK Version:1.2.9.3,trackAdClick: seAdClickEventModel = "
                                    + seAdClickEventModel.toString());
            // Ad click properties come from buildAdClickProperties, with the last parameter null.
            trackInternal(new AdEvent(
                    TrackEventType.TRACK_EVENT_TYPE_AD_CLICK, "",
                    null,
                    CheckUtils.buildAdClickProperties(
                            seAdClickEventModel.getAdPlatform(),
                            seAdClickEventModel.getAdType(),
                            seAdClickEventModel.getAdId(),
                            seAdClickEventModel.getAdName(), null),
                    seAdClickEventModel.getCustomProperties()));
        }
    }

    //AB测试上报
    public synchronized void trackAbTesting(String abTestId, String abTestVid, int abStrategy) {
        // The IDs and strategy are passed on without checks; only trackInternal's enabled gate
        // applies.
        trackInternal(new AdEvent(
                TrackEventType.TRACK_EVENT_TYPE_ABTESTING_SHUNT, "",
                null,
                CheckUtils.buildAbTestingProperties(abTestId, abTestVid, abStrategy),
                null));
    }

    public String getDistinctId() {
        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.TorleLia",
                "TorleLiaSDK Version:1.2.9.3,getDistinctId!");
        // Logs on every call, but returns the distinct ID only when the flag check passes,
        // otherwise null.
        return JsonUtils.isEnabled(enabled) ? SdkGlobal.getInstance().getDeviceIdInfo()
                .getDistinctId() : null;
    }

    public JSONObject getAttribution() {
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia", "TorleLiaSDK Version:1.2.9.3,getAttribution!");
        // Returns whatever NetworkRequestUtil has cached, or null when disabled; it starts no
        // request of its own.
        return JsonUtils.isEnabled(enabled) ? NetworkRequestUtil.getAttributionCache() : null;
    }

    public void setDeepLinkCallback(DeepLinkCallback deepLinkCallback) {
        // A null callback is ignored, so an earlier callback stays registered; the method has no
        // enabled check.
        if (CheckUtils.isNotNull(deepLinkCallback)) {
            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.TorleLia",
                    "TorleLiaSDK Version:1.2.9.3,setDeepLinkCallback!");
            SdkGlobal.getInstance().setDeepLinkCallback(deepLinkCallback);
        }
    }

    //设置延时deeplink的回调
    public void setDelayDeepLinkCallback(
            AttributionCallback attributionCallback) {
        if (CheckUtils.isNotNull(attributionCallback)) {
            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.TorleLia",
                    "TorleLiaSDK Version:1.2.9.3,setDelayDeepLinkCallback!");
            // Same rule as setDeepLinkCallback: null is ignored and there is no enabled gate.
            SdkGlobal.getInstance().setDelayDeepLinkCallback(attributionCallback);
        }
    }

    //deeplink跳转
    public void openDeepLink(Uri uri) {
        // Needs both the enabled flag and a non-null URI; if either is missing the link is dropped
        // without a log.
        if (JsonUtils.isEnabled(enabled) && CheckUtils.isNotNull(uri)) {
            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.TorleLia",
                    "TorleLiaSDK Version:1.2.9.3,appDeeplinkOpenURI:uri =" + uri);
            DeepLinkParser.getInstance().handleDeepLink(uri);
        }
    }

    public synchronized void userInit(JSONObject properties) {
        // All user* methods check the flag here, before logging, and trackInternal checks it
        // again; the early return keeps disabled calls out of the log.
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,userInit: properties = " + properties);
        trackInternal(
                new AdEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userInit", properties));
    }

    public synchronized void userAppend(JSONObject properties) {
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,userAppend: properties = " + properties);
        trackInternal(
                new AdEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userAppend", properties));
    }

    public synchronized void userUpdate(JSONObject properties) {
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,userUpdate: properties = " + properties);
        trackInternal(
                new AdEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userUpdate", properties));
    }

    public synchronized void userAdd(JSONObject properties) {
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,userAdd: properties = " + properties);
        trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userAdd", properties));
    }

    public synchronized void userUnset(String... keys) {
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,userUnset: keys = " + Arrays.toString(keys));
        trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userUnset",
                AppUtil.toJsonKeys(keys)));
    }

    public synchronized void userDelete(UserDeleteType seUserDeleteType) {
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,userDelete: seUserDeleteType = "
                                + seUserDeleteType);
        trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET,
                (seUserDeleteType == UserDeleteType.DELETE_BY_ACCOUNTID)
                        ? "userDeleteByAccountId"
                        : "userDeleteByVisitorId", null));
    }

    public void setGdprArea(boolean gdprArea) {
        // Gated like the tracking methods: when the flag check fails the GDPR setting is dropped
        // with no log.
        if (!JsonUtils.isEnabled(enabled)) {
            return;
        }
        SdkGlobal.getInstance().getLogger()
                .log("TorleLiaSDK.TorleLia",
                        "TorleLiaSDK Version:1.2.9.3,setGDPRArea: isGDPRArea = " + gdprArea);
        SdkGlobal.getInstance().getConfig().setGdprArea(gdprArea);
    }


    public JSONObject getPresetProperties() {
        if (!JsonUtils.isEnabled(enabled)) {
            return null;
        }
        // The properties are read before logging, so the log shows the same object that is
        // returned.
        JSONObject presetProperties = CommonProperties.getCommonProperties();
        SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.TorleLia",
                "TorleLiaSDK Version:1.2.9.3,getPresetProperties:presetProperties =" +
                        presetProperties);
        return presetProperties;
    }

    public void setSeSdkSource(SdkSource seSdkSource) {
        // A null source is ignored and leaves any earlier one in place; the method has no enabled
        // gate.
        if (CheckUtils.isNotNull(seSdkSource)) {
            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.TorleLia",
                    "TorleLiaSDK Version:1.2.9.3,setSeSdkSource:seSdkSource =" +
                            seSdkSource);
            SdkGlobal.getInstance().setSdkSource(seSdkSource);
        }
    }

    public void reportEventImmediately() {
        // Needs both this instance's enabled flag and ReportEnabler.isEnabled(); if either fails,
        // queued events wait for the normal schedule.
        if (JsonUtils.isEnabled(enabled) && ReportEnabler.isEnabled()) {
            SdkGlobal.getInstance().getLogger().log("TorleLiaSDK.TorleLia",
                    "TorleLiaSDK Version:1.2.9.3,reportEventImmediately!");
            // Asks the reporter to send what is queued right away, passing false to flush.
            EventReporter2.getInstance().flush(false);
        }
    }

}
