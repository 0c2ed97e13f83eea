/*
 * Recognizes image or video mesh content that belongs to an album, and derives string keys and a
 * numeric group id from it. valid gates every other helper: the album id must match the lowercase
 * UUID pattern, album_count must exceed 1, album_index must lie in 0..count-1 and album_at must be
 * positive. Content that fails gets the fallback time, an empty key or group id 0.
 */
package org.telegram.messenger.nearby;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class NearbyMediaAlbum {
    private static final Pattern ID = Pattern.compile("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");

    public static boolean valid(JSONObject content) {
        return MeshContent.media(content) && ("image".equals(content.optString("media")) || "video".equals(content.optString("media"))) && ID.matcher(content.optString("album")).matches() && content.optInt("album_count") > 1 && content.optInt("album_index", -1) >= 0 && content.optInt("album_index") < content.optInt("album_count") && content.optLong("album_at") > 0;
    }

    // Uses the album's timestamp only if it is within a week of the given one.
    public static long at(JSONObject content, long fallback) {
        long albumAt = content.optLong("album_at", fallback);
        // For example, a fallback of 1000000000000 with album_at ten days later is more than
        // 604800000 ms apart, so the fallback is returned.
        if (!valid(content) || Math.abs(albumAt - fallback) > 604800000) {
            return fallback;
        }
        return albumAt;
    }

    public static String key(String sender, JSONObject content) {
        if (valid(content)) {
            return sender + ":" + content.optString("album");
        }
        // An empty key marks non-album content. partKey still appends ":" and the index after it.
        return "";
    }

    public static String partKey(String sender, JSONObject content) {
        return key(sender, content) + ":" + content.optInt("album_index");
    }

    public static long groupId(String sender, JSONObject content) {
        String key = key(sender, content);
        if (key.isEmpty()) {
            return 0L;
        }
        try {
            // Takes the first eight bytes of the SHA-256 of the key, read big-endian.
            long hash = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))).getLong();
            // Zero is returned only for non-album content, so a zero hash is mapped to 1.
            return hash == 0 ? 1L : hash;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
