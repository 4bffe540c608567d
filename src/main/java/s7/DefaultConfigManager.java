package s7;

import app.store.ExperimentParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The remote config defaults an app sets with RemoteConfigManager.setRemoteDefaultConfig, kept in
 * memory. Each item of the array is an object with the keys of a server param: "name", "value"
 * and optionally "type".
 */
public class DefaultConfigManager {

    /**
     * Replaced as a whole on each set and never changed afterwards, so readers can iterate it
     * without locking.
     */
    private volatile List<ExperimentParam> defaultConfigs = new ArrayList<>();

    private DefaultConfigManager() {
    }

    public abstract static class ManagerHolder {
        public static final DefaultConfigManager INSTANCE = new DefaultConfigManager();

        public static DefaultConfigManager getInstance() {
            return INSTANCE;
        }
    }

    public static DefaultConfigManager getInstance() {
        return ManagerHolder.getInstance();
    }

    /**
     * Replaces the defaults with the items of the array; items that are not objects are skipped.
     */
    public void setDefaultConfig(JSONArray defaultConfig) {
        List<ExperimentParam> configs = new ArrayList<>();
        for (int i = 0; i < defaultConfig.length(); i++) {
            JSONObject object = defaultConfig.optJSONObject(i);
            if (object == null) {
                continue;
            }
            ExperimentParam param = new ExperimentParam();
            param.name = object.optString("name");
            param.type = object.optInt("type");
            param.value = object.opt("value");
            // Defaults are local values: dataStatus 1 keeps them from being reported as exposure.
            param.dataStatus = 1;
            configs.add(param);
        }
        defaultConfigs = configs;
    }

    /**
     * @return the defaults in the order they were given; an empty list when none are set
     */
    public List<ExperimentParam> getDefaultConfigs() {
        return defaultConfigs;
    }

    /**
     * @return the first default with this key, or null
     */
    public ExperimentParam findDefaultConfig(String paramKey) {
        for (ExperimentParam param : defaultConfigs) {
            if (paramKey.equals(param.name)) {
                return param;
            }
        }
        return null;
    }
}
