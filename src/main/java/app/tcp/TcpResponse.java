package app.tcp;

/**
 * The reply of one exchange: the UTF-8 JSON text of the reply frame.
 */
public class TcpResponse {
    /**
     * Never null on success; a zero-length reply frame gives the empty string.
     */
    public String data;

    public TcpResponse(String data) {
        this.data = data;
    }
}
