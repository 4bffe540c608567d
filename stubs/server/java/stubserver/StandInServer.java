// Stand-in for the SDK's collection server (event receiver, settings, remote config, attribution and deep links), which can't be had here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on loopback only: HTTP (POST, JSON bodies) and TCP (4-byte big-endian length + UTF-8
 * JSON envelope {"URI","Method","Data","Header"}, replied in the same framing). Both route by the
 * request's path to the same handlers. Answers come only from what it was given (settings, remote
 * config, attribution and deep-link records) or received (events).
 */
public final class StandInServer {
    public static final String RECEIVE = "/datareceiver/receive/v1/api";
    public static final String RECEIVE_DEBUG = "/datareceiver/receive/v1/debugApi";
    public static final String SETTINGS = "/rule/config/global/info";
    public static final String REMOTE_CONFIG = "/rule/config/get";
    public static final String ATTRIBUTION = "/receiver/api/sdk/attr/v3";
    public static final String DEEPLINK = "/receiver/api/sdk/deeplink";

    /** Request keys that identify a device, looked up in this order for attribution and deep links. */
    private static final String[] ID_KEYS = {"_distinct_id", "_gaid", "_oaid", "_android_id", "_imei", "_imei2", "_uuid"};

    private final Object lock = new Object();
    private JSONObject settings;
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, List<String>> requests = new HashMap<>();
    private final Map<String, Integer> tcpRequests = new HashMap<>();
    private final Map<String, Map<String, String>> lastHeaders = new HashMap<>();
    private final Map<String, JSONObject> remoteConfigs = new HashMap<>();
    private final Map<String, JSONObject> attributions = new HashMap<>();
    private final Map<String, JSONObject> deepLinks = new HashMap<>();
    private final Map<String, String> rawReplies = new HashMap<>();

    private HttpServer http;
    private ServerSocket tcp;
    private ExecutorService workers;
    private PrintStream log;

    public StandInServer() {
        this(new JSONObject());
    }

    /** @param settings the {@code data} object answered on the settings path */
    public StandInServer(JSONObject settings) {
        this.settings = settings;
    }

    /** Prints one line per request to {@code out} (null: quiet). */
    public StandInServer logTo(PrintStream out) {
        this.log = out;
        return this;
    }

    /**
     * @param httpPort HTTP port, 0 for any free one
     * @param tcpPort  TCP port, 0 for any free one, negative for no TCP listener
     */
    public synchronized StandInServer start(int httpPort, int tcpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.setExecutor(workers);
        http.start();
        if (tcpPort >= 0) {
            try {
                tcp = new ServerSocket();
                tcp.setReuseAddress(true);
                tcp.bind(new InetSocketAddress(loopback, tcpPort));
            } catch (IOException e) {
                stop();
                throw e;
            }
            workers.execute(this::acceptTcp);
        }
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException ignored) {
            }
            tcp = null;
        }
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** The TCP port, or -1 when there is no TCP listener. */
    public int tcpPort() {
        return tcp == null ? -1 : tcp.getLocalPort();
    }

    /** e.g. {@code http://127.0.0.1:18080}, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    public void setSettings(JSONObject settings) {
        synchronized (lock) {
            this.settings = settings;
        }
    }

    public void putRemoteConfig(String appKey, JSONArray params, String combinationId) {
        JSONObject data = new JSONObject();
        try {
            data.put("_combination_id", combinationId);
            data.put("params", params);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (lock) {
            remoteConfigs.put(appKey, data);
        }
    }

    /** The combination id is derived from the params, so it changes when they change. */
    public void putRemoteConfig(String appKey, JSONArray params) {
        putRemoteConfig(appKey, params, Integer.toHexString(params.toString().hashCode()));
    }

    /** {@code data} is what the attribution answer carries, e.g. {"ua_data":{"user_data":{...}}}. */
    public void putAttribution(String id, JSONObject data) {
        synchronized (lock) {
            attributions.put(id, data);
        }
    }

    public void putDeepLink(String id, JSONObject data) {
        synchronized (lock) {
            deepLinks.put(id, data);
        }
    }

    /**
     * Answers every request on {@code path}, HTTP and TCP, with {@code body} as it is (HTTP 200),
     * until called with a null body: a server that replies badly.
     */
    public void replyRaw(String path, String body) {
        synchronized (lock) {
            if (body == null) {
                rawReplies.remove(path);
            } else {
                rawReplies.put(path, body);
            }
        }
    }

    /** Every event received on the receive paths, in arrival order (a copy). */
    public List<JSONObject> receivedEvents() {
        synchronized (lock) {
            return new ArrayList<>(events);
        }
    }

    /** Waits up to {@code timeoutMs} for an event whose {@code _event_name} is {@code name}; null if none came. */
    public JSONObject waitForEvent(String name, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (true) {
                for (JSONObject event : events) {
                    if (name.equals(event.optString("_event_name"))) {
                        return event;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lock.wait(left);
            }
        }
    }

    /** Waits up to {@code timeoutMs} until {@code path} has had at least {@code count} requests. */
    public boolean waitForRequests(String path, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (requestCount(path) < count) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                lock.wait(left);
            }
            return true;
        }
    }

    /** The body of the last request on {@code path} (HTTP or TCP), or null. */
    public String lastRequest(String path) {
        synchronized (lock) {
            List<String> bodies = requests.get(path);
            return bodies == null || bodies.isEmpty() ? null : bodies.get(bodies.size() - 1);
        }
    }

    /** Requests on {@code path}, HTTP and TCP together. */
    public int requestCount(String path) {
        synchronized (lock) {
            List<String> bodies = requests.get(path);
            return bodies == null ? 0 : bodies.size();
        }
    }

    /** Requests on {@code path} that came over TCP. */
    public int tcpRequestCount(String path) {
        synchronized (lock) {
            return tcpRequests.getOrDefault(path, 0);
        }
    }

    /** The headers of the last request on {@code path} (HTTP headers or the TCP envelope's Header; names lower-case). */
    public Map<String, String> lastHeaders(String path) {
        synchronized (lock) {
            return new HashMap<>(lastHeaders.getOrDefault(path, new HashMap<>()));
        }
    }

    private void keepHeaders(String path, Map<String, String> headers) {
        synchronized (lock) {
            lastHeaders.put(path.replaceAll("/{2,}", "/"), headers);
        }
    }

    /** Answers one request: returns {HTTP status, JSON body}. */
    private Object[] handle(String path, String body, boolean overTcp) {
        path = path.replaceAll("/{2,}", "/");
        synchronized (lock) {
            requests.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
            if (overTcp) {
                tcpRequests.merge(path, 1, Integer::sum);
            }
            lock.notifyAll();
            if (rawReplies.containsKey(path)) {
                return new Object[] {200, rawReplies.get(path)};
            }
        }
        if (log != null) {
            log.println("[stand-in] " + (overTcp ? "TCP " : "HTTP ") + path + " " + body);
        }
        try {
            switch (path) {
                case RECEIVE:
                case RECEIVE_DEBUG:
                    return receive(body);
                case SETTINGS:
                    synchronized (lock) {
                        return answer(200, new JSONObject().put("status", 0).put("data", settings));
                    }
                case REMOTE_CONFIG:
                    return remoteConfig(new JSONObject(body));
                case ATTRIBUTION:
                    JSONObject attribution = lookUp(attributions, new JSONObject(body));
                    if (attribution == null) {
                        // status 1xx/2xx: not ready yet, the SDK polls again
                        return answer(200, new JSONObject().put("status", 100).put("msg", "attribution not ready"));
                    }
                    return answer(200, new JSONObject().put("status", 0).put("data", attribution));
                case DEEPLINK:
                    JSONObject deepLink = lookUp(deepLinks, new JSONObject(body));
                    if (deepLink == null) {
                        // status 0 with sedp_status other than "true": no deferred deep link
                        return answer(200, new JSONObject().put("status", 0).put("sedp_status", "false"));
                    }
                    return answer(200, new JSONObject().put("status", 0).put("sedp_status", "true").put("data", deepLink));
                default:
                    return answer(404, new JSONObject().put("status", 404).put("msg", "no such path: " + path));
            }
        } catch (JSONException e) {
            return new Object[] {400, "{\"status\":400,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"};
        }
    }

    private Object[] receive(String body) throws JSONException {
        JSONArray batch = new JSONArray(body);
        synchronized (lock) {
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
            lock.notifyAll();
        }
        return answer(200, new JSONObject().put("status", 0).put("received", batch.length()));
    }

    private Object[] remoteConfig(JSONObject request) throws JSONException {
        JSONObject data;
        synchronized (lock) {
            data = remoteConfigs.get(request.optString("_appkey"));
        }
        if (data == null) {
            // nothing given for this app key: no combination, no params
            data = new JSONObject().put("params", new JSONArray());
        }
        return answer(200, new JSONObject().put("status", 0).put("data", data));
    }

    private JSONObject lookUp(Map<String, JSONObject> records, JSONObject request) {
        synchronized (lock) {
            for (String key : ID_KEYS) {
                String id = request.optString(key).trim();
                if (!id.isEmpty() && records.containsKey(id)) {
                    return records.get(id);
                }
            }
            return null;
        }
    }

    private static Object[] answer(int code, JSONObject body) {
        return new Object[] {code, body.toString()};
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        try (exchange) {
            Object[] reply;
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reply = new Object[] {405, "{\"status\":405,\"msg\":\"POST only\"}"};
            } else {
                InputStream in = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                String body = new String(readAll(in), StandardCharsets.UTF_8);
                Map<String, String> headers = new HashMap<>();
                exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
                keepHeaders(exchange.getRequestURI().getPath(), headers);
                reply = handle(exchange.getRequestURI().getPath(), body, false);
            }
            byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private void acceptTcp() {
        ServerSocket server = tcp;
        while (server != null && !server.isClosed()) {
            try {
                Socket socket = server.accept();
                workers.execute(() -> serveTcp(socket));
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }

    /** Serves framed requests on one connection until the client closes it. */
    private void serveTcp(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                String reply;
                try {
                    JSONObject envelope = new JSONObject(new String(frame, StandardCharsets.UTF_8));
                    String uri = envelope.optString("URI");
                    String path = uri.contains("://") ? URI.create(uri).getPath() : uri;
                    Map<String, String> headers = new HashMap<>();
                    JSONObject header = envelope.optJSONObject("Header");
                    for (Iterator<String> names = header == null ? null : header.keys(); names != null && names.hasNext(); ) {
                        String name = names.next();
                        headers.put(name.toLowerCase(), header.optString(name));
                    }
                    keepHeaders(path, headers);
                    reply = (String) handle(path, envelope.optString("Data"), true)[1];
                } catch (JSONException | IllegalArgumentException e) {
                    reply = "{\"status\":400,\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        } catch (IOException ignored) {
            // client went away
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** Args: [settings JSON file (default stubs/server/settings.json)] [HTTP port (18080)] [TCP port (80; -1 none)]. */
    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/server/settings.json";
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        int tcpPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        StandInServer server = new StandInServer(settings).logTo(System.out).start(httpPort, tcpPort);
        System.out.println("[stand-in] HTTP " + server.baseUrl() + ", TCP port " + server.tcpPort() + ", settings from " + file);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
