package app.http;

/**
 * Result of an {@link HttpClient} request. Both methods run on the client's worker thread.
 */
public interface HttpCallback {
    /**
     * A 2xx reply; the response carries the body that was read.
     */
    void onResponse(HttpRequest request, HttpResponse response);

    /**
     * A non-2xx reply or a transport failure (negative status code, see {@link HttpResponse}).
     */
    void onFailure(HttpRequest request, HttpResponse response);
}
