/*
 * Holds the settings passed to TorleLia.initialize. Builder collects values in public fields that
 * start with defaults, and build() hands the Builder to the InitOptions constructor, which copies
 * each value once, some through Builder's static getters and some by reading its fields directly.
 * After construction the final fields are fixed, but reportingEnabled, clearCache, handler and
 * customFlag can still be changed through setters. customFlag and defaultValue are Boolean so that
 * null can mean unset, and isStopped and isNewUser each read that null differently. The headers
 * map is one object shared by the Builder and every InitOptions built from it.
 */
package torlelia.sdk;

import app.channel.ChannelInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

import app.config.DomainConfig;
import app.config.DomainSettings;

/**
 * TorleLia SDK 初始化配置类：用于配置 SDK 的运行参数。
 *
 * <p>
 * 该类通过 {@link Builder} 进行构建，可设置监听器、日志开关、缓存与上报等选项，
 * 主要在 {@link TorleLia#initialize} 时传入。
 * </p>
 *
 * <p>使用示例：</p>
 * <pre>{@code
 * InitOptions options = new InitOptions.Builder()
 *     .setDebugLogging(true)
 *     .setClearCacheOption(true)
 *     .setEventListener(eventListener)
 *     .setReportingEnabledOption(true)
 *     .enableSuperProperties()
 *     .setTestMode(false)
 *     .build();
 * }</pre>
 *
 * <p>
 * 注意：所有配置项都有默认值，开发者只需按需覆盖即可。
 * </p>
 */
public final class InitOptions {

    /**
     * The constructor stores the Builder's own HashMap here, not a copy, so entries put into
     * builder.headers after build() also appear in this map, and every InitOptions built from one
     * Builder shares it. No Builder method fills it, so it stays empty unless callers add entries
     * to builder.headers directly.
     */
    public final Map<String, String>                   headers; //请求header信息
    public final boolean superPropertiesEnabled;
    /**
     * Both this field and hostnameVerifier stay null unless the caller assigns the Builder's
     * public fields, because Builder has no setter for them.
     */
    public final X509TrustManager                      trustManager;
    public final HostnameVerifier                      hostnameVerifier;
    /**
     * Starts as ChannelInfo.REPORTER_TYPE_DEFAULT, taken from the Builder's initializer, unless
     * builder.reporterType is reassigned.
     */
    public final ChannelInfo                           reporterType;
    public final DomainConfig                          eventListener;
    public final DomainSettings                        sdkListener;
    /**
     * Not final, so setReportingEnabled can change it after build(); it starts with the Builder's
     * value, which is false unless setReportingEnabledOption(true) was called.
     */
    public       boolean                               reportingEnabled;
    /**
     * The field initializer runs before the constructor body, and the constructor always
     * overwrites it with the Builder's value, so the false here never survives construction.
     */
    public       boolean                               debugLogging          = false;
    /**
     * Null unless builder.excludedEvents was assigned, since Builder has no setter for it;
     * getExcludedEvents returns this same reference, so callers must handle null.
     */
    public final List<String>                          excludedEvents;
    public       boolean                               clearCache            = false;
    public       boolean                               fastMode              = false;
    public       boolean                               autoTrack             = false;
    /**
     * Three states: null when neither builder.customFlag nor setGdprArea has set it, then true or
     * false. isStopped reads null the same as false.
     */
    public       Boolean                               customFlag            = null;
    /**
     * Only the Builder's public field sets it; neither class has a setter, so after build() it
     * changes only if this public field is written directly.
     */
    public       Boolean                               defaultValue          = null;
    /**
     * Copied from builder.appKey, which has no Builder setter, so it is null unless that field was
     * assigned.
     */
    public       String                                appKey;
    /**
     * The constructor never sets this field, because Builder has no handler field, so it stays
     * null until setHandler is called on the built options.
     */
    public       RequestCallback                       handler;
    /**
     * 测试模式开关。
     * <p>
     * 默认值：false
     * </p>
     */
    public       boolean                               testMode              = false;

    public RequestCallback getHandler() {
        return handler;
    }

    public List<String> getExcludedEvents() {
        return excludedEvents;
    }

    /**
     * Reads the Builder's current values when called. A Builder can be built again after more
     * changes, but each result shares the same headers map.
     */
    public InitOptions(Builder builder) {
        headers = Builder.getHeaders(builder);
        superPropertiesEnabled = Builder.isSuperPropertiesEnabled(builder);
        trustManager = Builder.getTrustManager(builder);
        hostnameVerifier = Builder.getHostnameVerifier(builder);
        reporterType = Builder.getReporterType(builder);
        eventListener = builder.eventListener;
        sdkListener = builder.sdkListener;
        reportingEnabled = Builder.isReportingEnabled(builder);
        debugLogging = Builder.isDebugLogging(builder);
        excludedEvents = Builder.getExcludedEvents(builder);
        clearCache = Builder.isClearCache(builder);
        fastMode = builder.fastMode;
        autoTrack = builder.autoTrack;
        customFlag = Builder.getCustomFlag(builder);
        defaultValue = Builder.getDefaultValue(builder);
        appKey = builder.appKey;
        testMode = builder.testMode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public DomainSettings getSdkListener() {
        return sdkListener;
    }

    public DomainConfig getEventListener() {
        return eventListener;
    }

    public ChannelInfo getReporterType() {
        return reporterType;
    }

    public boolean isSuperPropertiesEnabled() {
        return superPropertiesEnabled;
    }


    public boolean isReportingEnabled() {
        return reportingEnabled;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setReportingEnabled(boolean reportingEnabled) {
        this.reportingEnabled = reportingEnabled;
    }

    public void setClearCache(boolean clearCache) {
        this.clearCache = clearCache;
    }

    public void setHandler(RequestCallback handler) {
        this.handler = handler;
    }

    /**
     * Kept in customFlag; null until set.
     */
    public void setGdprArea(boolean gdprArea) {
        // Autoboxing stores Boolean.TRUE or Boolean.FALSE, so once this is called customFlag is
        // never null through this path again.
        this.customFlag = gdprArea;
    }

    /**
     * True only inside the GDPR area (customFlag set true); the SDK's record logs are not sent
     * then.
     */
    public boolean isStopped() {
        return Boolean.TRUE.equals(customFlag);
    }

    /**
     * defaultValue marks the user as new (true) or existing (false); unset (null) counts as new,
     * so the deferred deep link is asked for on the first start.
     */
    public boolean isNewUser() {
        return !Boolean.FALSE.equals(defaultValue);
    }

    /**
     * InitOptions Builder，用于构造 InitOptions 实例。
     * <p>
     * 该 Builder 使用流式 API，可依次调用配置方法后构建最终 InitOptions。
     * </p>
     */
    public static final class Builder {

        /**
         * All Builder fields are public and mutable. trustManager, hostnameVerifier,
         * excludedEvents, fastMode, autoTrack, customFlag, defaultValue and appKey have no setter
         * here and are set only by assigning the field.
         */
        public boolean superPropertiesEnabled = false;
        public final Map<String, String> headers = new HashMap<>();
        public X509TrustManager trustManager;
        public HostnameVerifier                 hostnameVerifier;
        /**
         * This default is what InitOptions.reporterType gets when the caller never touches the
         * field.
         */
        public ChannelInfo                      reporterType          = ChannelInfo.REPORTER_TYPE_DEFAULT;
        public DomainConfig                     eventListener;
        public DomainSettings                   sdkListener;
        public boolean                          reportingEnabled      = false;
        public boolean                          debugLogging          = false;
        public List<String>                     excludedEvents;
        public boolean                          clearCache            = false;
        public boolean                          fastMode              = false;
        public boolean                          autoTrack             = false;
        public Boolean                          customFlag            = null;
        public Boolean                          defaultValue          = null;
        public String                           appKey;
        public boolean                          testMode              = false;

        /**
         * 构造一个 Builder。
         *
         * 调用方以 {@code new InitOptions.Builder()} 的方式创建实例，
         * 并按需链式配置后调用 {@link #build()}。
         */
        public Builder() {
        }

        /**
         * 开启或关闭调试日志输出。
         *
         * @param debugLogging {@code true} 开启调试日志，{@code false} 关闭
         * @return 当前 {@code Builder}，用于链式调用
         */
        public Builder setDebugLogging(boolean debugLogging) {
            this.debugLogging = debugLogging;
            return this;
        }

        /**
         * 设置是否开启测试模式。
         * <p>
         * 默认值：false
         * </p>
         *
         * @param testMode 是否开启测试模式
         * @return 当前 {@code Builder}，用于链式调用
         */
        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        /**
         * 设置是否启用上报
         *
         * @param reportingEnabled true：上报 false：不上报
         * @return Builder
         */
        public Builder setReportingEnabledOption(boolean reportingEnabled) {
            this.reportingEnabled = reportingEnabled;
            return this;
        }

        /**
         * 设置是否清除本地缓存
         *
         * @param clearCache true：清理缓存 false：不清理
         * @return Builder
         */
        public Builder setClearCacheOption(boolean clearCache) {
            this.clearCache = clearCache;
            return this;
        }

        /**
         * 开启超级属性设置，默认关闭
         *
         * @return Builder
         */
        public Builder enableSuperProperties() {
            // One-way switch: no Builder method turns it back off, so undoing it means writing
            // false to the public field.
            this.superPropertiesEnabled = true;
            return this;
        }

        /**
         * 设置 {@link DomainSettings}
         *
         * @param sdkListener 监听器
         * @return Builder
         */
        public Builder setSdkListener(DomainSettings sdkListener) {
            this.sdkListener = sdkListener;
            return this;
        }


        /**
         * 设置自定义网址
         */
        public Builder setEventListener(DomainConfig eventListener) {
            this.eventListener = eventListener;
            return this;
        }



        /**
         * 创建并返回配置好的 {@link InitOptions} 实例。
         *
         * @return 构建完成的 {@code InitOptions}
         */
        public InitOptions build() {
            // Each call creates a new InitOptions from the Builder's values at that moment;
            // earlier results keep their copied scalars but see later changes to the shared
            // headers map.
            return new InitOptions(this);
        }


        /**
         * These static helpers return the given Builder's fields unchanged; the InitOptions
         * constructor uses them in place of direct field reads. This one returns the live map, not
         * a copy.
         */
        public static Map<String, String> getHeaders(Builder builder) {
            return builder.headers;
        }


        public static boolean isSuperPropertiesEnabled(Builder builder) {
            return builder.superPropertiesEnabled;
        }


        public static Boolean getDefaultValue(Builder builder) {
            return builder.defaultValue;
        }

        public static X509TrustManager getTrustManager(Builder builder) {
            return builder.trustManager;
        }

        public static HostnameVerifier getHostnameVerifier(Builder builder) {
            return builder.hostnameVerifier;
        }

        public static ChannelInfo getReporterType(Builder builder) {
            return builder.reporterType;
        }

        public static boolean isReportingEnabled(Builder builder) {
            return builder.reportingEnabled;
        }

        public static boolean isDebugLogging(Builder builder) {
            return builder.debugLogging;
        }

        /**
         * Returns the Builder's list reference, which is null when the field was never assigned.
         */
        public static List<String> getExcludedEvents(Builder builder) {
            return builder.excludedEvents;
        }

        public static boolean isClearCache(Builder builder) {
            return builder.clearCache;
        }

        public static Boolean getCustomFlag(Builder builder) {
            return builder.customFlag;
        }
    }
}
