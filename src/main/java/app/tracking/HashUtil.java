package app.tracking;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hashing for the distinct id: hash gives the MD5 of the text as 32 hex digits, encode lays those
 * digits out as a UUID (8-4-4-4-12).
 */
public abstract class HashUtil {

    /** Returns "" when the text is null or hashing fails. */
    public static String hash(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // E.g. "abc" hashes to 900150983cd24fb0d6963f7d28e17f72, which encode turns into
            // 90015098-3cd2-4fb0-d696-3f7d28e17f72.
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** A 32-digit hash becomes 8-4-4-4-12; any other text is returned unchanged. */
    public static String encode(String hash) {
        if (hash == null || hash.length() != 32) {
            return hash;
        }
        return hash.substring(0, 8) + "-" + hash.substring(8, 12) + "-" + hash.substring(12, 16) + "-"
                + hash.substring(16, 20) + "-" + hash.substring(20);
    }

    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lowercase digits per byte, high nibble first. The & 0xF drops the sign extension
            // of negative bytes, so 0xFF gives "ff".
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
