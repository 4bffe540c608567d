package app.http;

/**
 * Outcome of one request. The status code is the HTTP status, or one of the negative codes below
 * when no reply was read.
 */
public class HttpResponse {
    /** The request could not be sent at all (no URL, bad URL). */
    public static final int ERROR_REQUEST = -1;
    /** The host could not be resolved or the connection was refused. */
    public static final int ERROR_CONNECT = -2;
    /** Reading or writing failed after connecting. */
    public static final int ERROR_IO = -3;
    /** The connect or read timeout ran out. */
    public static final int ERROR_TIMEOUT = -4;

    private final int statusCode;
    private final String errorCode;
    private final String message;
    private final ResponseBody body;

    /**
     * errorCode, message and body may each be null; describe() leaves out whatever is null.
     */
    public HttpResponse(int statusCode, String errorCode, String message, ResponseBody body) {
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.message = message;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Short error name: the failing exception's class, or "HTTP <status>"; null on success.
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * May be null; describe() checks for that before reading the text.
     */
    public ResponseBody getBody() {
        return body;
    }

    /**
     * One line for logs: status, error, message and any body text.
     */
    public static String describe(HttpResponse response) {
        // A null response still yields a line, so callers can log a result without checking it
        // first.
        if (response == null) {
            return "http response is null";
        }
        // Example: status 404, error "HTTP 404", no message and no body give "http status:404,
        // error:HTTP 404".
        StringBuilder sb = new StringBuilder("http status:").append(response.statusCode);
        if (response.errorCode != null) {
            sb.append(", error:").append(response.errorCode);
        }
        if (response.message != null) {
            sb.append(", message:").append(response.message);
        }
        // The body part is added only for non-empty text; a 200 reply with an empty body gives
        // just "http status:200".
        if (response.body != null && response.body.getText() != null && !response.body.getText().isEmpty()) {
            sb.append(", body:").append(response.body.getText());
        }
        return sb.toString();
    }
}
