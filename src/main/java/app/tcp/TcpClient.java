/*
 * Runs one framed request-and-reply exchange per call on a shared daemon thread pool. send queues
 * a task that checks the input and calls exchange to open a new socket, optionally wrapped in TLS.
 * exchange writes one length-prefixed frame and reads one back. The task then passes either a
 * TcpResponse or a TcpError to deliver. Nothing is thrown to the caller of send: every outcome,
 * bad input included, arrives later on a worker thread.
 */
package app.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

/**
 * One request, one reply over a fresh socket. Each message, both ways, is a 4-byte big-endian
 * length followed by that many bytes of UTF-8 JSON. Runs on a worker pool; the callback runs on
 * the worker thread.
 */
public class TcpClient {
    /**
     * A cached pool makes a thread for each concurrent exchange and reuses idle ones. The threads
     * are daemons, so they don't keep the JVM alive, and they are numbered -1, -2 and so on.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TorleLiaSDK-tcp-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call; JVM
     * class initialization makes that happen once across threads.
     */
    private static class InstanceHolder {
        private static final TcpClient INSTANCE = new TcpClient();
    }

    public static TcpClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private TcpClient() {
    }

    /**
     * Connects to host:port, writes the payload frame and reads one reply frame. The timeout (ms)
     * bounds the connect and the read; {@code tls} wraps the socket in TLS.
     */
    public void send(final String host, final int port, final int timeoutMs, final String payload,
                     final boolean tls, final TcpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (host == null || host.isEmpty() || payload == null) {
                    deliver(callback, null, new TcpError(TcpError.BAD_REQUEST, "host or payload is empty"));
                    return;
                }
                String reply;
                try {
                    // SocketTimeoutException is an IOException, so its catch must come first or a
                    // timeout would be reported as 502. A RuntimeException, such as the
                    // IllegalArgumentException for a port outside 0-65535, is reported as 502 too.
                    reply = exchange(host, port, timeoutMs, payload, tls);
                } catch (SocketTimeoutException e) {
                    deliver(callback, null, new TcpError(TcpError.TIMEOUT, "timeout: " + e.getMessage()));
                    return;
                } catch (IOException | RuntimeException e) {
                    deliver(callback, null, new TcpError(TcpError.CONNECT_FAILED, e.getClass().getSimpleName() + ": " + e.getMessage()));
                    return;
                }
                deliver(callback, new TcpResponse(reply), null);
            }
        });
    }

    /**
     * A null callback drops the outcome; otherwise exactly one method is called, onError whenever
     * an error is given.
     */
    private static void deliver(TcpCallback callback, TcpResponse response, TcpError error) {
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(response);
        }
    }

    private static String exchange(String host, int port, int timeoutMs, String payload, boolean tls) throws IOException {
        // A negative timeout becomes 0, which Socket treats as no limit for both connect and
        // reads. The read limit applies to each blocking read, not to the exchange as a whole.
        int timeout = Math.max(timeoutMs, 0);
        try (Socket plain = new Socket()) {
            plain.connect(new InetSocketAddress(host, port), timeout);
            plain.setSoTimeout(timeout);
            // With autoClose true, closing the TLS socket also closes the plain one;
            // try-with-resources closes the plain socket in every case.
            Socket socket = tls ? ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true) : plain;
            try {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
                // The prefix counts UTF-8 bytes, not characters: a payload of just "é" sends
                // length 2.
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // A stream that ends before the length or the body is complete throws
                // EOFException, which is reported as 502.
                byte[] reply = new byte[in.readInt()];
                in.readFully(reply);
                return new String(reply, StandardCharsets.UTF_8);
            } finally {
                if (socket != plain) {
                    socket.close();
                }
            }
        }
    }
}
