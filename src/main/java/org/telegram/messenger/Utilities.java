/*
 * Static helpers: two named DispatchQueue instances, an MD5 hex digest, conversions between byte
 * arrays and hex text, and a four-argument callback interface; no state is kept besides the digit
 * table.
 */
package org.telegram.messenger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Shared background queues, hashing and hex helpers, and small callback interfaces.
 */
public class Utilities {
    public static final DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    /**
     * Upper-case digits used only by bytesToHex; MD5 writes lower-case digits through
     * Character.forDigit, so the two give different cases for the same bytes.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Lower-case hex MD5 of the UTF-8 bytes of {@code text}, or null for null input. */
    public static String MD5(String text) {
        if (text == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            // Each byte becomes two digits, high nibble first; masking after the shift drops the
            // sign bits, so byte -1 gives "ff".
            for (byte b : digest) out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            return out.toString();
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null) return null;
        int len = hex.length();
        // An odd-length string yields len / 2 bytes and its last character is ignored; "ABC" gives
        // one byte from "AB".
        byte[] out = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    public interface Callback4<T, T2, T3, T4> {
        void run(T arg, T2 arg2, T3 arg3, T4 arg4);
    }
}
