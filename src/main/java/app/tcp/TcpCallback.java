package app.tcp;

/**
 * Result of a {@link TcpClient} exchange; both methods run on the client's worker thread.
 */
public interface TcpCallback {
    /**
     * The reply frame was read; its text is in {@link TcpResponse#data}.
     */
    void onSuccess(TcpResponse response);

    /**
     * No reply could be read; never called with null.
     */
    void onError(TcpError error);
}
