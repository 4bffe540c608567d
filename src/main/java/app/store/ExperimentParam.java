package app.store;

import java.util.Objects;

/**
 * One remote config parameter, a row of se_remote_config: from the rule server's "params", from
 * the stored table, or an app default.
 */
public class ExperimentParam {
    /** The parameter key. */
    public String name;
    public int type;
    public Object value;
    /** The server's "from": 2 marks an experiment, whose use is reported as an A/B exposure. */
    public int source;
    /** 2 for params from the server, 1 for app defaults (never reported as exposure). */
    public int dataStatus;
    public String subjectName;
    public String subjectValue;
    /** Experiment group; together with name, entityId and app key it marks one exposure. */
    public String groupId;
    public String entityId;
    public int status;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExperimentParam that = (ExperimentParam) o;
        return type == that.type
                && source == that.source
                && dataStatus == that.dataStatus
                && status == that.status
                && Objects.equals(name, that.name)
                && Objects.equals(value, that.value)
                && Objects.equals(subjectName, that.subjectName)
                && Objects.equals(subjectValue, that.subjectValue)
                && Objects.equals(groupId, that.groupId)
                && Objects.equals(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, value, source, dataStatus, subjectName, subjectValue,
                groupId, entityId, status);
    }
}
