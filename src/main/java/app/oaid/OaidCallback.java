package app.oaid;

/**
 * The result of one OAID request.
 */
public interface OaidCallback {
    void onSuccess(OaidInfo info);

    /**
     * Either the provider's message or the thrown exception's text.
     */
    void onFailed(String errorMessage);
}
