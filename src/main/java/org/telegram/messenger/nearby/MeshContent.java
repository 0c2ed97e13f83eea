/*
 * Converts message text to and from JSON content objects and checks received content. Text with
 * the tg2: prefix is parsed as JSON; any other text, or prefixed text that does not parse, becomes
 * a plain text object, so read returns an object for any non-null string. validate enforces
 * per-kind field rules and size limits by throwing. tally counts poll votes from a message list,
 * keeping one vote per sender.
 */
package org.telegram.messenger.nearby;

import java.util.Collections;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MeshContent {
    /**
     * Six fixed reaction strings in an unmodifiable list; the reaction check in validate accepts
     * the same six plus the empty string.
     */
    public static final List REACTIONS = Collections.unmodifiableList(Arrays.asList("\ud83d\udc4d",
            "\u2764\ufe0f", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\udd25"));

    /**
     * Prefixed text whose JSON fails to parse falls through and becomes literal text, prefix
     * included.
     */
    public static JSONObject read(String text) {
        try {
            if (text.startsWith("tg2:")) return new JSONObject(text.substring(4));
        } catch (JSONException ignored) {
        }
        try {
            return new JSONObject().put("kind", "text").put("text", text);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Counterpart of read: the object's JSON text after the prefix, which read parses back into
     * the same fields.
     */
    public static String encode(JSONObject content) {
        return "tg2:" + content;
    }

    /**
     * Starts a content object with its kind and the login currently returned by NearbySettings.
     */
    public static JSONObject of(String kind) {
        try {
            return new JSONObject().put("kind", kind).put("login", NearbySettings.login());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Missing kind reads as the empty string, so the result is false.
     */
    public static boolean media(JSONObject content) {
        return "media".equals(content.optString("kind"));
    }

/**
 * Throws on the first broken rule. Plain Exceptions and JSONExceptions from getJSONArray or getInt
 * all escape through rethrow although only JSONException is declared, so a caller must catch
 * Exception to handle every rejection.
 */
public static void validate(JSONObject content) throws JSONException {
    try {
        if (content.has("_votes") || content.has("_checks")) throw new Exception("projection on wire");
        String kind = content.optString("kind");
        // Entities are checked only by calling NearbyRichText.read; its result is discarded.
        if (content.has("entities")) NearbyRichText.read(content);
        // Missing fields read as empty strings or 0 and pass; only long names or a negative date
        // fail.
        if (content.optString("forward_name").length() > 128
                || content.optString("reply_name").length() > 128
                || content.optLong("forward_date", 0) < 0) {
            throw new Exception("attribution size");
        }
        if (content.optString("login").length() > 48) throw new Exception("login size");
        // Missing kind reads as the empty string and ends in the unsupported default.
        switch (kind) {
            case "geo":
                // A missing coordinate reads as NaN and is rejected; so is any location flagged
                // live.
                double latitude = content.optDouble("lat");
                double longitude = content.optDouble("lon");
                if (Double.isNaN(latitude) || Double.isNaN(longitude)
                        || Math.abs(latitude) > 90 || Math.abs(longitude) > 180
                        || content.optBoolean("live")) {
                    throw new Exception("geo");
                }
                break;
            case "call":
                // Requires exactly 36 characters drawn from lowercase hex digits and hyphens.
                if (!content.optString("call").matches("[a-f0-9-]{36}")) throw new Exception("call");
                break;
            case "contact":
                if (content.optString("first").length() > 128 || content.optString("last").length() > 128
                        || content.optString("phone").length() > 64 || content.optString("vcard").length() > 3000
                        || (content.optString("first") + content.optString("last") + content.optString("phone")).trim().isEmpty()) {
                    throw new Exception("contact");
                }
                break;
            case "stream":
                if (!content.optString("call").matches("s:[a-f0-9-]{36}")) throw new Exception("stream");
                break;
            case "text":
                if (content.optString("text").trim().isEmpty()) throw new Exception("text");
                break;
            case "poll":
                // getJSONArray throws if options is missing or is not an array.
                JSONArray options = content.getJSONArray("options");
                if (content.optString("question").trim().isEmpty() || content.optString("question").length() > 240
                        || options.length() < 2 || options.length() > 10) throw new Exception("poll");
                Set<String> labels = new HashSet<>();
                for (int i = 0; i < options.length(); i++) {
                    String label = options.getString(i).trim();
                    // Labels are trimmed before the duplicate test, so "Yes" and " Yes " clash.
                    if (label.isEmpty() || label.length() > 100 || !labels.add(label)) throw new Exception("option");
                }
                break;
            case "todo":
                JSONArray tasks = content.getJSONArray("items");
                Set<Integer> ids = new HashSet<>();
                if (content.optString("title").trim().isEmpty() || content.optString("title").length() > 240
                        || tasks.length() < 1 || tasks.length() > 30) throw new Exception("todo");
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject item = tasks.getJSONObject(i);
                    int id = item.getInt("id");
                    // Task ids must be unique and within 1 to 30; getInt throws if an id is
                    // missing.
                    if (id < 1 || id > 30 || !ids.add(id)
                            || item.optString("text").trim().isEmpty() || item.optString("text").length() > 100) {
                        throw new Exception("task");
                    }
                }
                break;
            case "vote":
                // Option must be 0 to 9, matching the ten-option limit on polls; a missing option
                // reads as -1 and fails.
                if (!content.optString("poll").matches("[a-f0-9]{64}")
                        || content.optInt("option", -1) < 0 || content.optInt("option") > 9) {
                    throw new Exception("vote");
                }
                break;
            case "media":
                // Any album key triggers the full album check. A missing album_index reads as 0,
                // so only index 0 may carry caption text.
                if (content.has("album") || content.has("album_index") || content.has("album_count")
                        || content.has("album_at") || content.has("album_caption")) {
                    if (!NearbyMediaAlbum.valid(content)) throw new Exception("album metadata");
                    if (content.optInt("album_index") != 0 && !content.optString("text").isEmpty()) {
                        throw new Exception("album caption");
                    }
                }
                if (content.has("chunk_root") && !content.optString("chunk_root").matches("[a-f0-9]{64}")) {
                    throw new Exception("chunk index");
                }
                // Needs a 64-character lowercase hex hash, a size accepted by MeshMedia.validSize
                // and a media type from the fixed list.
                if (!content.optString("hash").matches("[a-f0-9]{64}")
                        || !MeshMedia.validSize(content.optLong("size"))
                        || !Arrays.asList("image", "voice", "video", "round", "file", "audio", "sticker", "gif", "emoji").contains(content.optString("media"))) {
                    throw new Exception("media");
                }
                if ("sticker".equals(content.optString("media"))
                        && (content.optString("alt").length() > 32
                        || !Arrays.asList("image/webp", "application/x-tgsticker", "video/webm").contains(content.optString("mime")))) {
                    throw new Exception("sticker");
                }
                if ("emoji".equals(content.optString("media"))
                        && (content.optString("text").isEmpty()
                        || !"application/x-nearby-emoji".equals(content.optString("mime")))) {
                    throw new Exception("emoji");
                }
                if ("gif".equals(content.optString("media"))
                        && !Arrays.asList("image/gif", "video/mp4").contains(content.optString("mime"))) {
                    throw new Exception("gif");
                }
                break;
            case "message_action":
                // Target must be a 64-character lowercase hex id, and the action one of the five
                // listed.
                if (!content.optString("target").matches("[a-f0-9]{64}")
                        || !Arrays.asList("edit", "delete", "reaction", "vote", "todo").contains(content.optString("action"))) {
                    throw new Exception("action");
                }
                if ("edit".equals(content.optString("action"))
                        && (content.optString("text").trim().isEmpty() || content.optString("text").length() > 900)) {
                    throw new Exception("edit");
                }
                // The emoji must be one of the six reactions or the empty string.
                if ("reaction".equals(content.optString("action"))
                        && !Arrays.asList("", "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22",
                        "\ud83d\udd25").contains(content.optString("emoji"))) {
                    throw new Exception("reaction");
                }
                // Actions that NearbyAttachments marks as collaborative get its extra text check.
                if (NearbyAttachments.collaborative(content.optString("action"))) {
                    NearbyAttachments.validateAction(content.optString("action"), content.optString("text"));
                }
                break;
            default:
                throw new Exception("unsupported content");
        }
    } catch (Throwable error) {
        throw rethrow(error);
    }
}

    /**
     * Returns one count per poll option, or an empty array if the poll has no options. A vote
     * counts only if it names poll.id, has an in-range option and is not older than the poll. For
     * each sender the latest vote wins, and on equal times the larger id wins. If sender A votes
     * option 1 at time 5 and option 2 at time 7, only option 2 gains one. Elements of the raw list
     * are cast to MeshMessage.
     */
    public static int[] tally(MeshMessage poll, List messages) {
        JSONObject content = read(poll.text);
        JSONArray options = content.optJSONArray("options");
        int[] result = new int[options == null ? 0 : options.length()];
        // Latest vote per sender wins; ties are broken by message id.
        Map<Object, MeshMessage> winners = new HashMap<>();
        for (Object value : messages) {
            MeshMessage message = (MeshMessage) value;
            JSONObject item = read(message.text);
            int option = item.optInt("option", -1);
            if ("vote".equals(item.optString("kind")) && poll.id.equals(item.optString("poll"))
                    && option >= 0 && option < result.length && message.created >= poll.created) {
                MeshMessage previous = winners.get(message.sender);
                if (previous == null || previous.created < message.created
                        || previous.created == message.created && previous.id.compareTo(message.id) < 0) {
                    winners.put(message.sender, message);
                }
            }
        }
        // Each sender's winning vote adds exactly one; its option was already range-checked above.
        for (MeshMessage vote : winners.values())
            result[read(vote.text).optInt("option")]++;
        return result;
    }

    /** Throws a checked exception from a method that does not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
