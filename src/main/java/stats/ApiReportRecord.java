package stats;

/**
 * One remote config API record (record type 20027); ReportUtil.toJson sends the fields under their
 * wire keys.
 */
public class ApiReportRecord {
    public String userAppKey;
    /** "https" or "tcp". */
    public String requestType;
    public String userDomain;
    public int code;
    public String errorMessage;
    public int retryCount;
    public long buildRequestBodyDuration;
    public long apiRequestDuration;
    public long dataProcessDuration;
    public long apiTotalDuration;
    public long dnsDuration;
    public String paramKey;
    public Object value;
}
