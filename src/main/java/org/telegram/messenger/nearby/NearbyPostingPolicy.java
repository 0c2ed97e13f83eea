/*
 * Decides which posted items count and derives a duplicate key from an item's normalized summary
 * text.
 */
package org.telegram.messenger.nearby;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

public abstract class NearbyPostingPolicy {
    public static boolean counted(JSONObject item) {
        String kind = item.optString("kind");
        // Each listed kind counts; message_action counts only with action edit, since && binds
        // tighter than ||.
        return kind.equals("text") || kind.equals("media") || kind.equals("poll") || kind.equals("todo") || kind.equals("contact") || kind.equals("geo") || kind.equals("stream") || kind.equals("message_action") && item.optString("action").equals("edit");
    }

    public static String duplicate(JSONObject item) {
        String text = Normalizer.normalize(NearbyAttachments.summary(item), Normalizer.Form.NFKC).replaceAll("[\\p{Cf}]", "").trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        // Text of 15 code points or fewer gets an empty key; longer text gets a 64-character
        // SHA-256 hex digest, so case, spacing and invisible format characters do not tell texts
        // apart.
        if (text.codePointCount(0, text.length()) <= 15) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte part : digest) hex.append(String.format(Locale.ROOT, "%02x", part & 255));
            return hex.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }
}
