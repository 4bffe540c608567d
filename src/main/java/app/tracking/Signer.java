package app.tracking;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request and event text (the "_si" property and the "Sig" header): HMAC-SHA256 of the
 * text under the SDK's signing key, as lowercase hex.
 */
public abstract class Signer {
    private static final String SIGN_KEY = "SDK_SIGN_KEY_PLACEHOLDER";

    public static String getSignKey() {
        return SIGN_KEY;
    }

    /** Returns "" when the text or key is missing or signing fails. */
    public static String sign(String text, String key) {
        // Missing text or key yields "" instead of an exception, so callers always get a string.
        if (text == null || key == null || key.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Gives 64 lowercase hex digits, the 32 bytes of HMAC-SHA256 through HashUtil.toHex.
            return HashUtil.toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }
}
