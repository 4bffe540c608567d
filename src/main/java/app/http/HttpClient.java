/*
 * Posts each HttpRequest as a JSON body on a shared pool of daemon threads and reports the outcome
 * to the HttpCallback on that same thread. send queues the work. perform opens the connection,
 * sets timeouts and headers, writes the UTF-8 body, then reads the reply from the input or error
 * stream. Every outcome is turned into an HttpResponse: the server's status for a reply, or one of
 * HttpResponse's error codes for an exception. That lets send split results on 2xx alone. The
 * single instance is created by the holder class on the first getInstance call.
 */
package app.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import model.AppInfo;

/**
 * Sends {@link HttpRequest}s as JSON POSTs over HttpURLConnection on a worker pool; the callback
 * runs on the worker thread that made the request.
 */
public class HttpClient {
    /**
     * Used when a request's timeout is zero or below. It applies separately to connecting and to
     * each read, so a stalled server can hold a worker for 60 s per phase.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent sends never
     * queue behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new WorkerFactory());

    private static class InstanceHolder {
        private static final HttpClient INSTANCE = new HttpClient();
    }

    private static class WorkerFactory implements java.util.concurrent.ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            // The numbered names tell workers apart in thread dumps. As daemon threads, they do
            // not keep the JVM running.
            Thread thread = new Thread(r, "TorleLiaSDK-http-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }

    public static HttpClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private HttpClient() {
    }

    /**
     * Queues the request; nothing happens for a null request.
     */
    public void send(final HttpRequest request, final HttpCallback callback) {
        if (request == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // perform catches exceptions and returns a response for each of them, so the
                // callback always receives one.
                HttpResponse response = perform(request);
                if (callback == null) {
                    return;
                }
                // Only 2xx counts as success. Any other server status and any error code built by
                // perform go to onFailure.
                int status = response.getStatusCode();
                if (status >= 200 && status < 300) {
                    callback.onResponse(request, response);
                } else {
                    callback.onFailure(request, response);
                }
            }
        });
    }

    private HttpResponse perform(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            // An empty or null URL is rejected before any connection is opened.
            if (request.getUrl() == null || request.getUrl().isEmpty()) {
                return new HttpResponse(HttpResponse.ERROR_REQUEST, "NoUrl", "request url is empty", null);
            }
            int timeout = request.getTimeout() > 0 ? request.getTimeout() : DEFAULT_TIMEOUT;
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            addHeaders(connection, request);
            byte[] payload = request.getBody() == null ? new byte[0] : request.getBody().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Fixed-length mode sends a Content-Length header and streams the body unbuffered. A
            // null body is sent as zero bytes.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx, getInputStream throws, so the error stream is read instead. The
            // error stream may be null, which readText turns into an empty string.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = readText(in);
            if (status >= 200 && status < 300) {
                return new HttpResponse(status, null, connection.getResponseMessage(), new ResponseBody(text));
            }
            return new HttpResponse(status, "HTTP " + status, connection.getResponseMessage(), new ResponseBody(text));
        } catch (SocketTimeoutException e) {
            return failure(HttpResponse.ERROR_TIMEOUT, e);
        } catch (UnknownHostException | ConnectException e) {
            return failure(HttpResponse.ERROR_CONNECT, e);
        } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
            return failure(HttpResponse.ERROR_REQUEST, e);
        } catch (IOException e) {
            return failure(HttpResponse.ERROR_IO, e);
        } catch (RuntimeException e) {
            return failure(HttpResponse.ERROR_IO, e);
        } finally {
            // Runs on every path, releasing the connection after success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpResponse failure(int code, Exception e) {
        return new HttpResponse(code, e.getClass().getSimpleName(), e.getMessage(), null);
    }

    private static void addHeaders(HttpURLConnection connection, HttpRequest request) {
        // The Sig header is only added when a signature is set. Without AppInfo, none of the
        // identity headers is sent.
        if (request.getSign() != null && !request.getSign().isEmpty()) {
            connection.setRequestProperty("Sig", request.getSign());
        }
        AppInfo appInfo = request.getAppInfo();
        if (appInfo == null) {
            return;
        }
        setHeader(connection, "_appkey", appInfo.appId);
        setHeader(connection, "_sdk_type", appInfo.sdkType);
        setHeader(connection, "_sub_lib_version", appInfo.subLibVersion);
        setHeader(connection, "_lib_version", appInfo.libVersion);
    }

    private static void setHeader(HttpURLConnection connection, String name, String value) {
        // Null or empty values are skipped rather than sent as empty headers.
        if (value != null && !value.isEmpty()) {
            connection.setRequestProperty(name, value);
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // Decoding the whole buffer at once keeps multibyte UTF-8 characters intact when they
        // straddle two 4096-byte chunks. The stream is closed afterwards.
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
