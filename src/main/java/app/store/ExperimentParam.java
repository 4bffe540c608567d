package app.store;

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
    /**
     * Fields map to the snake_case columns of se_remote_config, e.g. dataStatus to data_status and
     * subjectName to subject_name.
     */
    public String subjectName;
    public String subjectValue;
    /** Experiment group; together with name, entityId and app key it marks one exposure. */
    public String groupId;
    public String entityId;
    public int status;
}
