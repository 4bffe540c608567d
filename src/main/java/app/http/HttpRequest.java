package app.http;

import model.AppInfo;

/**
 * A POST of a JSON body, built fluently as {@code HttpRequest.builder().url(..)}; each step returns
 * the request itself.
 */
public class HttpRequest {
    /**
     * builder() returns the request itself, and every step mutates it. The worker thread reads
     * these fields, so a request should not be changed after it is passed to send.
     */
    private String url;
    private int timeout;
    private String body;
    private String sign;
    private long startTime;
    private AppInfo appInfo;

    public static HttpRequest builder() {
        return new HttpRequest();
    }

    /**
     * A null or empty URL gives an ERROR_REQUEST failure without any connection being made.
     */
    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Connect and read timeout in milliseconds; zero or below keeps the client's default.
     */
    public HttpRequest timeout(int timeoutMillis) {
        this.timeout = timeoutMillis;
        return this;
    }

    /**
     * A null body is sent as an empty body.
     */
    public HttpRequest body(String body) {
        this.body = body;
        return this;
    }

    /**
     * Signature of the body, sent as the "Sig" header.
     */
    public HttpRequest sign(String sign) {
        // A null or empty signature sends no Sig header.
        this.sign = sign;
        return this;
    }

    /**
     * The caller's start time (elapsedRealtime), kept for measuring the request.
     */
    public HttpRequest startTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * SDK identity sent as headers (_appkey, _sdk_type, _sub_lib_version, _lib_version).
     */
    public HttpRequest headers(AppInfo appInfo) {
        // Null sends none of these headers, and each null or empty field is skipped.
        this.appInfo = appInfo;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getBody() {
        return body;
    }

    public String getSign() {
        return sign;
    }

    public long getStartTime() {
        return startTime;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }
}
