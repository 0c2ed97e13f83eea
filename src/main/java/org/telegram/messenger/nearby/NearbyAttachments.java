package org.telegram.messenger.nearby;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

/** Pure JSON attachment model, aggregation, and bounded shared actions. */
public abstract class NearbyAttachments {
    /**
     * Only these six kinds count as message content; a missing kind reads as an empty string and
     * is rejected.
     */
    public static boolean content(JSONObject object) {
        return Arrays.asList("text", "media", "poll", "todo", "contact", "geo").contains(object.optString("kind"));
    }

    public static JSONObject forwardCopy(JSONObject source) throws JSONException {
        if (!content(source)) {
            throw new IllegalArgumentException("unsupported message");
        }
        JSONObject out = MeshContent.of(source.getString("kind"));
        // Forwarded locations are always static and stamped with the forwarding time.
        if ("geo".equals(source.getString("kind"))) {
            out.put("live", false).put("at", System.currentTimeMillis());
        }
        // Per-kind whitelist of copied fields; anything else on the source, including _votes and
        // _checks, is left behind.
        String fields = switch (source.getString("kind")) {
            case "media" -> "media,hash,size,text,entities,duration,w,h,mime,waveform,name,title,artist,alt";
            case "poll" -> "question,options";
            case "todo" -> "title,items,complete";
            case "contact" -> "first,last,phone,vcard";
            case "geo" -> "lat,lon";
            default -> "text,entities";
        };
        for (String field : fields.split(",")) {
            if (source.has(field)) {
                out.put(field, source.get(field));
            }
        }
        // An existing forward_name is kept so a re-forward credits the first sender, otherwise
        // login is used; forward_date likewise keeps the earlier date or takes now.
        String sender = source.optString("forward_name", source.optString("login"));
        if (!sender.isEmpty()) {
            out.put("forward_name", sender)
                    .put("forward_date", source.optLong("forward_date", System.currentTimeMillis()));
        }
        // Reparsing the serialized copy gives a result that shares no nested arrays or objects
        // with source.
        JSONObject result = new JSONObject(out.toString());
        MeshContent.validate(result);
        return result;
    }

    public static JSONObject fromPoll(TLRPC.MessageMedia media) throws JSONException {
        if (media instanceof TLRPC.TL_messageMediaToDo box) {
            TLRPC.TodoList todo = box.todo;
            JSONArray items = new JSONArray();
            for (TLRPC.TodoItem item : todo.list) {
                items.put(new JSONObject().put("id", item.id).put("text", item.title.text));
            }
            return MeshContent.of("todo").put("title", todo.title.text).put("items", items)
                    .put("complete", todo.others_can_complete);
        }
        TLRPC.Poll poll = ((TLRPC.TL_messageMediaPoll) media).poll;
        JSONArray options = new JSONArray();
        for (TLRPC.PollAnswer answer : poll.answers) {
            options.put(answer.text.text);
        }
        return MeshContent.of("poll").put("question", poll.question.text).put("options", options);
    }

    public static JSONObject fromContact(TLRPC.User user) throws JSONException {
        // The vcard is taken from the text of the first restriction_reason entry; null names and
        // phone become empty strings.
        String vcard = user.restriction_reason == null || user.restriction_reason.isEmpty() ? ""
                : user.restriction_reason.get(0).text;
        return MeshContent.of("contact").put("first", user.first_name == null ? "" : user.first_name)
                .put("last", user.last_name == null ? "" : user.last_name)
                .put("phone", user.phone == null ? "" : user.phone).put("vcard", vcard == null ? "" : vcard);
    }

    public static String summary(JSONObject content) {
        return switch (content.optString("kind")) {
            case "poll" -> content.optString("question");
            case "todo" -> content.optString("title");
            case "contact" -> (content.optString("first") + " " + content.optString("last")).trim();
            case "geo" -> "\uD83D\uDCCD";
            // Media without a caption falls back to its file name, then to a fixed symbol.
            default -> content.optString("text").isEmpty() ? content.optString("name", "\uD83D\uDCCE") : content.optString("text");
        };
    }

    public static boolean collaborative(String kind) {
        return kind.equals("vote") || kind.equals("todo");
    }

    public static void validateAction(String action, String body) throws Exception {
        if (body.length() > 128) {
            throw new Exception("action size");
        }
        JSONObject value = new JSONObject(body);
        if (action.equals("vote")) {
            if (value.getInt("option") < 0 || value.getInt("option") > 9) {
                throw new Exception("vote");
            }
        }
        if (action.equals("todo")) {
            if (value.getInt("id") < 1 || value.getInt("id") > 30 || !(value.get("checked") instanceof Boolean)) {
                throw new Exception("task");
            }
        }
    }

    public static boolean allowed(JSONObject content, boolean completeGranted, String action, String body) {
        try {
            validateAction(action, body);
            JSONObject value = new JSONObject(body);
            if (action.equals("vote")) {
                return content.optString("kind").equals("poll")
                        && value.getInt("option") < content.getJSONArray("options").length();
            }
            if (!content.optString("kind").equals("todo") || !completeGranted && !content.optBoolean("complete")) {
                return false;
            }
            JSONArray items = content.getJSONArray("items");
            for (int item = 0; item < items.length(); ++item) {
                if (items.getJSONObject(item).getInt("id") == value.getInt("id")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void apply(JSONObject content, String actor, boolean completeGranted, String action, String body,
                             long serverAt) throws JSONException {
        if (!allowed(content, completeGranted, action, body)) {
            return;
        }
        JSONObject value = new JSONObject(body);
        if (action.equals("vote")) {
            JSONObject votes = content.optJSONObject("_votes");
            if (votes == null) {
                votes = new JSONObject();
                content.put("_votes", votes);
            }
            // Keyed by actor, so a second vote from the same actor replaces the first.
            votes.put(actor, value.getInt("option"));
            return;
        }
        JSONObject checks = content.optJSONObject("_checks");
        if (checks == null) {
            checks = new JSONObject();
            content.put("_checks", checks);
        }
        // Item ids become string keys; a later toggle of the same item overwrites the earlier one
        // along with its actor and server time.
        checks.put("" + value.getInt("id"), new JSONObject().put("checked", value.getBoolean("checked"))
                .put("actor", actor).put("at", serverAt));
    }

    public static void stripProjection(JSONObject content) {
        content.remove("_votes");
        content.remove("_checks");
    }

    /**
     * Any exception is swallowed, so malformed content leaves message with whatever media was set
     * before the failure.
     */
    public static void project(TLRPC.TL_message message, JSONObject content, String self) {
        try {
            if (content.optString("kind").equals("contact")) {
                TLRPC.TL_messageMediaContact contact = new TLRPC.TL_messageMediaContact();
                contact.first_name = content.optString("first");
                contact.last_name = content.optString("last");
                contact.phone_number = content.optString("phone");
                contact.vcard = content.optString("vcard");
                contact.user_id = 0;
                message.media = contact;
            } else if (content.optString("kind").equals("todo")) {
                TLRPC.TL_messageMediaToDo box = new TLRPC.TL_messageMediaToDo();
                box.todo = new TLRPC.TodoList();
                box.todo.title = text(content.optString("title"));
                box.todo.others_can_complete = content.optBoolean("complete");
                JSONArray items = content.getJSONArray("items");
                JSONObject checks = content.optJSONObject("_checks");
                for (int item = 0; item < items.length(); ++item) {
                    JSONObject raw = items.getJSONObject(item);
                    TLRPC.TodoItem parsed = new TLRPC.TodoItem();
                    parsed.id = raw.getInt("id");
                    parsed.title = text(raw.getString("text"));
                    box.todo.list.add(parsed);
                    JSONObject state = checks == null ? null : checks.optJSONObject("" + parsed.id);
                    if (state != null && state.optBoolean("checked")) {
                        TLRPC.TL_todoCompletion complete = new TLRPC.TL_todoCompletion();
                        complete.id = parsed.id;
                        // The stored time is in milliseconds and is converted to seconds here.
                        complete.date = (int) (state.optLong("at") / 1000);
                        complete.completed_by = new TLRPC.TL_peerUser();
                        // Actors have no Telegram user, so an id is derived from the actor
                        // string's hash taken as unsigned 32 bits plus 8_100_000_000_000; a hash
                        // of -1 gives 8_100_004_294_967_295.
                        complete.completed_by.user_id = 8_100_000_000_000L + (state.optString("actor").hashCode() & 0xffffffffL);
                        box.completions.add(complete);
                        // Bit 0 is set once any completion has been added.
                        box.flags |= 1;
                    }
                }
                message.media = box;
            } else if (content.optString("kind").equals("poll") && content.has("_votes")) {
                // Expects message.media to already be the poll for this content; counts are
                // appended to its existing results.
                TLRPC.TL_messageMediaPoll media = (TLRPC.TL_messageMediaPoll) message.media;
                JSONObject votes = content.getJSONObject("_votes");
                int[] counts = new int[media.poll.answers.size()];
                Iterator<String> keys = votes.keys();
                while (keys.hasNext()) {
                    int option = votes.optInt(keys.next(), -1);
                    // Out-of-range or non-numeric votes are skipped rather than counted.
                    if (option >= 0 && option < counts.length) {
                        ++counts[option];
                    }
                }
                for (int answer = 0; answer < counts.length; ++answer) {
                    TLRPC.TL_pollAnswerVoters voters = new TLRPC.TL_pollAnswerVoters();
                    voters.option = new byte[]{(byte) answer};
                    voters.voters = counts[answer];
                    // An entry under the literal key self takes precedence over the caller's own
                    // actor key when marking the chosen answer.
                    voters.chosen = votes.optInt("self", votes.optInt(self, -1)) == answer;
                    media.results.results.add(voters);
                    media.results.total_voters += counts[answer];
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets only the text field, adding no entities.
     */
    private static TLRPC.TL_textWithEntities text(String value) {
        TLRPC.TL_textWithEntities result = new TLRPC.TL_textWithEntities();
        result.text = value;
        return result;
    }
}
