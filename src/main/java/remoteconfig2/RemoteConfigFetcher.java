/*
 * Resolves remote-config values by key: a cached remote ExperimentParam from EventDbManager is
 * tried first, then the matching default from DefaultConfigManager, and the entry's value is
 * returned. Reading a non-null value through extractValue or extractValueOrDefault triggers an
 * exposure check, which may send an A/B testing event and record it in EventDbManager.
 * getAllConfigs and getMergedConfigs build one JSONObject in which a remote entry wins over a
 * default entry with the same name. fastFetch and getAllConfigs also send an ApiReportRecord
 * carrying the elapsed time; fetch and fetchOrDefault send none.
 */
package remoteconfig2;

import app.store.EventDbManager;

import app.store.ExperimentParam;

import app.report.ReportUtil;

import app.util.CheckUtils;

import s7.DefaultConfigManager;

import stats.ApiReportRecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.TorleLia;
import torlelia.sdk.SdkGlobal;

/**
 * The constructor is private, so the only instance is the one held by FetcherHolder and returned
 * by getInstance.
 */
public class RemoteConfigFetcher {

    private RemoteConfigFetcher() {
    }


    public abstract static class FetcherHolder {
        /**
         * Created when FetcherHolder is first initialized, which happens on the first getInstance
         * call.
         */
        public static final RemoteConfigFetcher INSTANCE = new RemoteConfigFetcher();

        public static RemoteConfigFetcher getInstance() {
            return INSTANCE;
        }
    }

    public static RemoteConfigFetcher getInstance() {
        return FetcherHolder.getInstance();
    }

    /**
     * Sends a timing record for a local read: code and retryCount are -1, and the request-building
     * and network durations are 0. Both remaining durations are milliseconds since startTime,
     * taken from two separate clock reads, so they can differ by one. paramKey is null when the
     * whole config set is reported.
     */
    private void reportFetchEvent(long startTime, String paramKey, Object remoteValue) {
        ApiReportRecord apiReportRecord = new ApiReportRecord();
        apiReportRecord.code = -1;
        apiReportRecord.errorMessage = "";
        apiReportRecord.userAppKey = SdkInstance.getInstance().getAppKey();
        apiReportRecord.retryCount = -1;
        apiReportRecord.buildRequestBodyDuration = 0;
        apiReportRecord.apiRequestDuration = 0;
        apiReportRecord.dataProcessDuration = System.currentTimeMillis() - startTime;
        apiReportRecord.apiTotalDuration = System.currentTimeMillis() - startTime;
        apiReportRecord.paramKey = paramKey;
        apiReportRecord.value = remoteValue;
        ReportUtil.report(apiReportRecord);
    }

    private void reportConfigExposure(ExperimentParam param) {
        if (CheckUtils.isNull(param)) {
            return;
        }
        int processFlag = param.dataStatus;
        int reportType = param.source;
        String paramKey = param.name;
        String shuntKey = param.groupId;
        String shuntReason = param.entityId;
        int configVersionId = param.status;
        String appKey = SdkInstance.getInstance().getAppKey();
        boolean isShuntExist = false;
        // existsShunt is queried only when all four strings are non-empty; otherwise the exposure
        // counts as not yet recorded.
        if (CheckUtils.isNotEmpty(paramKey)
                && CheckUtils.isNotEmpty(shuntKey)
                && CheckUtils.isNotEmpty(shuntReason)
                && CheckUtils.isNotEmpty(appKey)) {

            isShuntExist = EventDbManager.getInstance().existsShunt(param.name, param.groupId, param.entityId, SdkInstance.getInstance().getAppKey());
        }

        // No event is sent when dataStatus is 1 or when this combination of name, group id, entity
        // id and app key is already stored.
        if (processFlag == 1 || isShuntExist) return;

        // Only entries whose source is 2 send an A/B testing event.
        if (reportType == 2) {
            TorleLia.getInstance().trackAbTesting(shuntKey, shuntReason, configVersionId);
            // The combination is stored only when all four strings are non-empty. For those
            // entries the next exposure stops at the existsShunt check, so the event goes out
            // once. An entry with an empty field is tracked again on every read.
            if (CheckUtils.isNotEmpty(paramKey)
                    && CheckUtils.isNotEmpty(shuntKey)
                    && CheckUtils.isNotEmpty(shuntReason)
                    && CheckUtils.isNotEmpty(appKey)) {
                EventDbManager.getInstance().insertShunt(paramKey, shuntKey, shuntReason, appKey);
            }
        }

    }


    /**
     * Performs the same merge as getAllConfigs but sends no report and does not read
     * defaultConfig. Example: remote a=1 with defaults a=0 and b=2 gives {a:1, b:2}.
     */
    public Object getMergedConfigs(Object defaultConfig) {

        List<ExperimentParam> cacheData;
        cacheData = EventDbManager.getInstance().getAllRemoteConfigs();
        JSONObject resultJson = new JSONObject();
        // A null or empty remote list adds nothing, and the result then comes from defaults alone.
        if (CheckUtils.isNotNull(cacheData)) {
            if (cacheData.size() > 0) {
                for (ExperimentParam item : cacheData) {
                    if (CheckUtils.isNotNull(item)) {
                        try {
                            if (CheckUtils.isNotEmpty(item.name)) {
                                // A remote item with a null value is skipped, so a default with
                                // the same name can still fill that slot.
                                if (CheckUtils.isNotNull(item.value)) {
                                    resultJson.put(item.name, item.value);
                                }

                            }

                        } catch (JSONException e) {
                            // A failed put is logged, and the loop continues with the next item.
                            SdkGlobal.getInstance().getLogger().error(e);
                        }
                    }
                }
            }

        }


        cacheData = DefaultConfigManager.getInstance().getDefaultConfigs();
        if (cacheData.size() > 0) {
            for (ExperimentParam item : cacheData) {
                if (CheckUtils.isNotNull(item)) {
                    try {
                        if (CheckUtils.isNotEmpty(item.name)) {
                            // The has check keeps remote precedence: a default is added only for
                            // names still absent.
                            if (!resultJson.has(item.name)) {
                                if (CheckUtils.isNotNull(item.value)) {
                                    resultJson.put(item.name, item.value);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        SdkGlobal.getInstance().getLogger().error(e);
                    }
                }
            }
        }

        return resultJson;
    }

    /**
     * Builds the remote-first merged map and reports it as a single fetch with a null key.
     */
    public JSONObject getAllConfigs() {
        long startTime = System.currentTimeMillis();

        List<ExperimentParam> cacheData;
        cacheData = EventDbManager.getInstance().getAllRemoteConfigs();
        JSONObject resultJson = new JSONObject();

        if (CheckUtils.isNotNull(cacheData)) {
            if (cacheData.size() > 0) {
                for (ExperimentParam item : cacheData) {
                    if (CheckUtils.isNotNull(item)) {
                        try {
                            if (CheckUtils.isNotEmpty(item.name)) {
                                if (CheckUtils.isNotNull(item.value)) {
                                    resultJson.put(item.name, item.value);
                                }
                            }

                        } catch (JSONException e) {
                            SdkGlobal.getInstance().getLogger().error(e);
                        }
                    }
                }
            }

        }


        cacheData = DefaultConfigManager.getInstance().getDefaultConfigs();
        if (cacheData.size() > 0) {
            for (ExperimentParam item : cacheData) {
                if (CheckUtils.isNotNull(item)) {
                    try {
                        if (CheckUtils.isNotEmpty(item.name)) {
                            if (!resultJson.has(item.name)) {
                                if (CheckUtils.isNotNull(item.value)) {
                                    resultJson.put(item.name, item.value);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        SdkGlobal.getInstance().getLogger().error(e);
                    }
                }
            }
        }
        reportFetchEvent(startTime, null, resultJson);
        return resultJson;
    }


    /**
     * An empty key returns null before any report. A key found in neither source is reported with
     * a null value.
     */
    public Object fastFetch(String paramKey) {
        long startTime = System.currentTimeMillis();
        if (CheckUtils.isEmpty(paramKey)) {
            return null;
        }

        ExperimentParam experimentParam = null;
        experimentParam = EventDbManager.getInstance().findRemoteConfig(paramKey);

        // Default config is consulted only when no cached remote entry exists for the key.
        if (CheckUtils.isNull(experimentParam)) {
            experimentParam = DefaultConfigManager.getInstance().findDefaultConfig(paramKey);
        }

        if (CheckUtils.isNull(experimentParam)) {
            reportFetchEvent(startTime, paramKey, null);
            return null;
        }
        // extractValue may send an exposure event before the fetch itself is reported.
        Object value = extractValue(experimentParam);
        reportFetchEvent(startTime, paramKey, value);
        return CheckUtils.isNull(value) ? null : value;
    }

    /**
     * Follows the same lookup order as fastFetch, without a timing report.
     */
    public Object fetch(String paramKey) {
        if (CheckUtils.isEmpty(paramKey)) {
            return null;
        }
        ExperimentParam experimentParam = null;
        experimentParam = EventDbManager.getInstance().findRemoteConfig(paramKey);

        if (CheckUtils.isNull(experimentParam)) {
            experimentParam = DefaultConfigManager.getInstance().findDefaultConfig(paramKey);
        }
        if (CheckUtils.isNull(experimentParam)) {
            return null;
        }
        Object value = extractValue(experimentParam);
        return CheckUtils.isNull(value) ? null : value;
    }

    /**
     * Returns defaultValue for an empty key, for a key found in neither source, and for an entry
     * whose value is null.
     */
    public Object fetchOrDefault(String paramKey, Object defaultValue) {
        if (CheckUtils.isEmpty(paramKey)) {
            return defaultValue;
        }
        ExperimentParam experimentParam;
        experimentParam = EventDbManager.getInstance().findRemoteConfig(paramKey);

        if (CheckUtils.isNull(experimentParam)) {
            experimentParam = DefaultConfigManager.getInstance().findDefaultConfig(paramKey);
        }

        if (CheckUtils.isNull(experimentParam)) {
            return defaultValue;
        }
        Object remoteValue = extractValueOrDefault(experimentParam, defaultValue);
        return CheckUtils.isNull(remoteValue) ? defaultValue : remoteValue;
    }

    /**
     * @param param model object
     * @return configuration object
     */
    public Object extractValue(ExperimentParam param) {
        // A null param returns null without reporting anything.
        if (CheckUtils.isNull(param)) {
            return null;
        }
        Object value = param.value;
        // Exposure is reported only when there is a value to hand back.
        if (CheckUtils.isNotNull(value)) {
            reportConfigExposure(param);
        }
        return value;
    }

    /**
     * @param param model object
     * @return configuration object
     */
    public Object extractValueOrDefault(ExperimentParam param, Object defaultValue) {
        // Has the same exposure rule as extractValue, but substitutes defaultValue when the param
        // or its value is null.
        if (CheckUtils.isNull(param)) {
            return defaultValue;
        }
        Object remoteValue = param.value;
        if (CheckUtils.isNotNull(remoteValue)) {
            reportConfigExposure(param);
        }
        try {
            return CheckUtils.isNull(remoteValue) ? defaultValue : remoteValue;
        } catch (Exception error) {

        }
        return defaultValue;
    }
}
