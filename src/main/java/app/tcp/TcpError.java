package app.tcp;

/**
 * Why an exchange failed. Codes follow the gateway style: 400 bad request, 502 connection or
 * I/O failure, 504 timeout.
 */
public class TcpError {
    public static final int BAD_REQUEST = 400;
    public static final int CONNECT_FAILED = 502;
    public static final int TIMEOUT = 504;

    /**
     * TcpClient only ever sets one of the three constants above.
     */
    public int code;
    public String message;

    public TcpError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
