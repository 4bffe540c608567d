/*
 * Null-and-empty checks for org.json values; the two object checks have identical bodies,
 * rejecting what CheckUtils.isEmpty flags before deferring to JsonUtils.isValid.
 */
package app.report;

import app.util.CheckUtils;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonChecks {

  /** 不是空JSONArray */
  public static boolean isNonEmptyArray(JSONArray jsonArray) {
    // True exactly when CheckUtils.isEmpty reports false.
    return !CheckUtils.isEmpty(jsonArray);
  }

  /** 不是空，且是有效的JSONObject */
  public static boolean isValidJson(JSONObject object) {
    if (CheckUtils.isEmpty(object)) return false;
    return JsonUtils.isValid(object);
  }

  /** 不是空JSONObject */
  public static boolean isValidJsonObject(JSONObject jsonObject) {
    if (CheckUtils.isEmpty(jsonObject)) return false;
    return JsonUtils.isValid(jsonObject);
  }
}
