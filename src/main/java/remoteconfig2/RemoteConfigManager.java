/*
 * Public entry points for remote config. Each fetch method first checks remoteConfigEnabled on
 * SdkInstance; when it is off, the method logs a warning and returns without a result, which is
 * null for the synchronous calls. Asynchronous fetches create a new RemoteConfigService per call
 * and hand it the caller's callback. Synchronous fetches read cached and default values through
 * RemoteConfigFetcher. The setters are not gated by the flag: they store event and user properties
 * on SdkInstance, and defaults in DefaultConfigManager, after a JsonChecks test. Every public
 * method is synchronized on the single instance, so calls from different threads run one at a
 * time.
 */
package remoteconfig2;

import org.json.JSONArray;
import org.json.JSONObject;

import app.report.JsonChecks;

import remoteconfig.RemoteConfigService;

import s7.DefaultConfigManager;

import torlelia.sdk.SdkGlobal;

public class RemoteConfigManager {

    private RemoteConfigManager() {
    }


    public abstract static class ManagerHolder {
        /**
         * Created when ManagerHolder is first initialized; the private constructor leaves this as
         * the only instance.
         */
        public static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

        public static RemoteConfigManager getInstance() {
            return INSTANCE;
        }
    }

    public static RemoteConfigManager getInstance() {
        return ManagerHolder.getInstance();
    }

    /**
     * 根据 key 异步拉取配置信息并返回
     *
     * @param paramKey key 不能为空且必须与实验中配置的一致
     * @param callBack 异步回调，执行结果将返回给 callBack
     */
    public synchronized void fetchRemoteConfigAsync(String paramKey, RemoteConfigCallback callBack) {
        // remoteConfigEnabled starts false on SdkInstance, so this returns early until something
        // sets the flag.
        if (!SdkInstance.getInstance().remoteConfigEnabled) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,not support remote config!");
            return;
        }
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,asyncFetchRemoteConfig:paramKey = " + paramKey);
        // No service is reused between calls; delivery of the result depends entirely on
        // RemoteConfigService and the callback.
        RemoteConfigService remoteConfigService = new RemoteConfigService();
        remoteConfigService.fetchRemoteConfigAsync(paramKey, callBack);
    }

    /**
     * 异步拉取所有配置信息并返回
     *
     * @param callBack 异步回调，执行结果将返回给 callBack
     */
    public synchronized void fetchAllRemoteConfigAsync(AllRemoteConfigCallback callBack) {
        if (!SdkInstance.getInstance().remoteConfigEnabled) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,not support remote config!");
            return;
        }
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,asyncFetchRemoteConfig:callBack = " + callBack);
        RemoteConfigService remoteConfigService = new RemoteConfigService();
        // Fetch-all is a value-based fetch that passes a fixed key and an empty JSONObject, with
        // the all-config callback.
        remoteConfigService.fetchRemoteConfigWithValueAsync("se_param_key_fetch_all", new JSONObject(), callBack);
    }


    /**
     * 同步根据 key 获取当前缓存的配置信息并返回
     *
     * @param paramKey key 不能为空且必须与实验中配置的一致
     * @return 配置信息
     */
    public synchronized Object fastFetchRemoteConfig(String paramKey) {
        if (!SdkInstance.getInstance().remoteConfigEnabled) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,not support remote config!");
            return null;
        }
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,fastFetchRemoteConfig:paramKey = " + paramKey);
        // fastFetch also sends a timing record and may send an exposure event.
        return RemoteConfigFetcher.getInstance().fastFetch(paramKey);
    }

    /**
     * 同步获取所有当前缓存的配置信息并返回
     *
     * @return 配置信息
     */
    public synchronized JSONObject fastFetchAllRemoteConfig() {
        if (!SdkInstance.getInstance().remoteConfigEnabled) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,not support remote config!");
            return null;
        }
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,fastFetchRemoteConfig\uff01");
        // The result is the remote-first merge of cached and default configs.
        return RemoteConfigFetcher.getInstance().getAllConfigs();
    }


    /**
     * 设置拉取远程配置时的事件属性
     *
     * @param eventProperties 事件属性
     */
    public synchronized void setRemoteConfigEventProperties(JSONObject eventProperties) {
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,setRemoteConfigEventProperties:eventProperties = " + eventProperties);
        // Input failing the check is ignored, and the previous properties stay in place.
        if (JsonChecks.isValidJson(eventProperties)) {
            SdkInstance.getInstance().setEventProperties(eventProperties);
        }
    }

    /**
     * 设置拉取远程配置时的用户属性
     *
     * @param userProperties 用户属性
     */
    public synchronized void setRemoteConfigUserProperties(JSONObject userProperties) {
        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,setRemoteConfigUserProperties:userProperties = " + userProperties);
        if (JsonChecks.isValidJsonObject(userProperties)) {
            SdkInstance.getInstance().setUserProperties(userProperties);
        }

    }


    /**
     * 设置远程配置的参数默认值，在没有缓存或实验配置时将返回默认值
     *
     * @param defaultConfig 远程配置默认值
     */
    public synchronized void setRemoteDefaultConfig(JSONArray defaultConfig) {

        SdkGlobal.getInstance().getLogger().debug("TorleLiaSDK.RemoteConfigManager", "TorleLiaSDK Version:1.2.9.3,setRemoteDefaultConfig:defaultConfig = " + defaultConfig);

        // A null, empty or invalid array leaves the existing defaults unchanged.
        if (JsonChecks.isNonEmptyArray(defaultConfig)) {
            DefaultConfigManager.getInstance().setDefaultConfig(defaultConfig);
        }
    }
}
