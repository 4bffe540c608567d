/*
 * Turns an ApiReportRecord into a request-cost JSON record and passes it to ErrorLogger, parses a
 * "params" JSON array into ExperimentParam objects (which CommonParamsBuilder uses for
 * experiment_history), and removes duplicates from a list in place. report calls toJson and
 * forwards the result only when toJson returns a non-null object.
 */
package app.report;

import app.store.ExperimentParam;

import app.util.CheckUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import app.tracking.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlelia.sdk.SdkGlobal;

import stats.ApiReportRecord;

public abstract class ReportUtil {

  public static JSONObject toJson(ApiReportRecord apiReportRecord) {
    // Stays null for an empty record, so callers must check the result.
    JSONObject jsonObject = null;
    try {
      if (CheckUtils.isNotEmpty(apiReportRecord)) {
        jsonObject = new JSONObject();
        jsonObject.put("user_appkey", apiReportRecord.userAppKey);
        // record_type is the same fixed value for every record.
        jsonObject.put("record_type", 20027);
        jsonObject.put("request_type", apiReportRecord.requestType);
        jsonObject.put("user_domain", apiReportRecord.userDomain);

        jsonObject.put("code", apiReportRecord.code);
        jsonObject.put("error_message", apiReportRecord.errorMessage);
        jsonObject.put("retry_count", apiReportRecord.retryCount);
        jsonObject.put("build_request_body_duration", apiReportRecord.buildRequestBodyDuration);
        jsonObject.put("api_request_duration", apiReportRecord.apiRequestDuration);
        jsonObject.put("data_process_duration", apiReportRecord.dataProcessDuration);
        jsonObject.put("api_total_duration", apiReportRecord.apiTotalDuration);
        jsonObject.put("dns_duration", apiReportRecord.dnsDuration);
        jsonObject.put("param_key", apiReportRecord.paramKey);
        jsonObject.put("value", apiReportRecord.value);
      }
    } catch (JSONException ignored) {
    }
    // If a put throws, the partly filled object is still returned.
    return jsonObject;
  }

  public static List<ExperimentParam> parseParams(JSONObject jsonObject) {
    List<ExperimentParam> experimentParams = new ArrayList();

    // An empty input or a missing "params" array gives an empty list rather than null.
    if (CheckUtils.isEmpty(jsonObject)) {
      return experimentParams;
    }

    // optJSONArray yields null both when the key is missing and when its value is not an array.
    JSONArray paramsArr = jsonObject.optJSONArray("params");
    if (CheckUtils.isEmpty(paramsArr)) {
      return experimentParams;
    }

    for (int i = 0; i < paramsArr.length(); i++) {
      ExperimentParam param = new ExperimentParam();
      try {
        JSONObject object = (JSONObject) paramsArr.get(i);
        if (CheckUtils.isNotEmpty(object)) {
          param.subjectName = object.optString("subject_name");
          param.subjectValue = object.optString("subject_value");
          param.name = object.optString("name");
          param.type = object.optInt("type");
          // Every parsed entry is marked with dataStatus 2, whatever the input says.
          param.dataStatus = 2;
          param.value = object.optString("value");
          // Missing keys give defaults: optInt gives 0 and optString gives "", so an entry without
          // "from" has source 0.
          param.source = object.optInt("from");
          param.groupId = object.optString("group_id");
          param.entityId = object.optString("entity_id");
          param.status = object.optInt("status");
          experimentParams.add(param);
        }
      } catch (JSONException e) {
        // A failing entry is logged and skipped, and the loop goes on with the next index.
        SdkGlobal.getInstance().getLogger().error(e);
      }
    }

    return experimentParams;
  }

  /**
   * Deduplicates in place, keeping first-occurrence order; equality depends on the elements'
   * equals and hashCode. Returns null, not the list, when the list is null or empty.
   */
  public static <T> List<T> removeDuplicates(List<T> lists) {
    if (CheckUtils.isNotEmpty(lists) && lists.size() > 0) {
      // Example: [b, a, b] becomes [b, a].
      LinkedHashSet<T> set = new LinkedHashSet<>();
      set.addAll(lists);
      // The caller's list is changed in place, so it must support clear and addAll.
      lists.clear();
      lists.addAll(set);
      return lists;
    }

    return null;
  }

  public static void report(ApiReportRecord apiReportRecord) {
    if (CheckUtils.isEmpty(apiReportRecord)) {
      return;
    }
    JSONObject jsonObj = null;
    jsonObj = toJson(apiReportRecord);
    // Nothing is recorded when toJson returned null.
    if (CheckUtils.isNotEmpty(jsonObj)) {
      ErrorLogger.recordRequestCost(jsonObj);
    }
  }
}
