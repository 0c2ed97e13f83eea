/*
 * Answers each op in stages, each able to return at once: first the sign-in ops that need no
 * session, then the ops that need only a signed-in link, then the ops on one chat the user may
 * see, and last the ops on one message of that chat. New, edited, reacted and removed messages are
 * pushed to the chat's members through the server.
 */
package org.telegram.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxOps;

/**
 * The memory of the stand-in Max server ({@link MaxServer}), for runs and tests on this machine
 * only: users by phone, SMS codes it makes, 2FA passwords, QR tracks, sign-in tokens, dialogs
 * (Saved Messages is chat 0, a dialog's id is {@code self ^ peer}), groups (negative ids), messages with reactions,
 * contacts, stickers, a bot with buttons and a mini app, and upload slots on the media host.
 * Every method runs under the server's lock.
 */
final class MaxState {
    static final long BOT = 100;
    private static final String PHONE = "\\+[1-9][0-9]{6,14}";

    private final MaxServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<String, String> codes = new HashMap<>();
    final Map<Long, String> passwords = new HashMap<>();
    final Set<String> captchaPhones = new HashSet<>();
    final Map<String, Long> phones = new HashMap<>();
    final Map<String, Long> loginTokens = new HashMap<>();
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> codeTokens = new HashMap<>();
    private final Map<String, Long> passwordTracks = new HashMap<>();
    private final Map<String, long[]> qrTracks = new HashMap<>();
    // Per user: the chats in their list, contacts (with own names, blocked flag), read marks,
    // drafts, mutes and messages they hid.
    private final Map<Long, Set<Long>> chats = new HashMap<>();
    private final Map<Long, Map<Long, JSONObject>> contacts = new HashMap<>();
    private final Map<String, Long> readMarks = new HashMap<>();
    private final Map<String, Object> chatSettings = new HashMap<>();
    private final Map<Long, Set<String>> hidden = new HashMap<>();
    // Messages by chat key ("s<user>" for Saved Messages, "d<id>" for a dialog, "g<id>" for a group).
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final Map<String, String> uploads = new HashMap<>();
    // Groups by (negative) id: title, description, link, owner and member ids.
    private final Map<Long, JSONObject> groups = new HashMap<>();
    private long nextUser = 1000, nextMessage = 5000, nextMedia = 700, nextGroup = -2000;
    String mediaBase = "https://" + MediaHost.NAME + ":8444";
    Supplier<String> captchaLink;
    Predicate<String> captchaRedeem;
    Function<String, MediaHost.Held> held;

    MaxState(MaxServer server) {
        this.server = server;
        JSONObject bot = person(BOT, "Helper", "Bot", "");
        put(bot, "flags", 2);
        put(bot, "description", "Answers buttons and opens its mini app.");
        users.put(BOT, bot);
    }

    long user(String phone) {
        Long known = phones.get(phone);
        if (known != null) return known;
        long id = ++nextUser;
        users.put(id, person(id, "User", phone.substring(Math.max(0, phone.length() - 4)), phone));
        phones.put(phone, id);
        return id;
    }

    /** Makes a group of these users (the first owns it) and lists it in their chats. */
    long group(String title, String description, long... members) {
        long id = --nextGroup;
        JSONArray ids = new JSONArray();
        for (long member : members) {
            ids.put(member);
            list(member).add(id);
        }
        groups.put(id, MaxConnection.json("title", title, "description", description, "link", "https://max.ru/join/" + -id, "owner", members[0], "members", ids));
        return id;
    }

    /** Who sees a chat: the user alone in Saved Messages, both sides of a dialog, a group's members. */
    private long[] members(long me, long chat) {
        if (chat == 0) return new long[]{me};
        JSONObject group = groups.get(chat);
        if (group == null) return new long[]{me, me ^ chat};
        long[] out = new long[group.optJSONArray("members").length()];
        for (int i = 0; i < out.length; i++) out[i] = group.optJSONArray("members").optLong(i);
        return out;
    }

    private static JSONObject person(long id, String first, String last, String phone) {
        return MaxConnection.json("id", id, "names", new JSONArray().put(MaxConnection.json("firstName", first, "lastName", last)),
                "phone", phone, "flags", 0, "description", "", "lastActivityTime", System.currentTimeMillis());
    }

    private String token(String prefix) {
        return prefix + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static JSONObject error(String code) {
        return MaxConnection.json("error", code);
    }

    JSONObject answer(MaxServer.Client client, int op, JSONObject in) throws JSONException {
        switch (op) {
            case MaxOps.CAPTCHA: {
                String phone = in.optString("identifier");
                if (!captchaPhones.contains(phone)) return MaxConnection.json("link", "");
                return captchaLink == null ? error("captcha.create-session-failed") : MaxConnection.json("link", captchaLink.get());
            }
            case MaxOps.START_AUTH: {
                String phone = in.optString("phone");
                if (!phone.matches(PHONE)) return error("phone.invalid");
                if (captchaPhones.contains(phone) && captchaRedeem != null && !captchaRedeem.test(in.optString("captchaToken"))) return error("captcha.required");
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(phone, code);
                String token = token("a");
                codeTokens.put(token, phone);
                System.out.println("MaxServer: code for " + phone + " is " + code);
                return MaxConnection.json("token", token, "codeLength", 6);
            }
            case MaxOps.CHECK_CODE: {
                String phone = codeTokens.get(in.optString("token"));
                if (phone == null) return error("auth.token_expired");
                if (!in.optString("verifyCode").equals(codes.get(phone))) return error("verify.code_wrong");
                codeTokens.remove(in.optString("token"));
                return signedIn(user(phone));
            }
            case MaxOps.PASSWORD: {
                Long user = passwordTracks.get(in.optString("trackId"));
                if (user == null) return error("auth.token_expired");
                if (!in.optString("password").equals(passwords.get(user))) return error("password.invalid");
                passwordTracks.remove(in.optString("trackId"));
                return login(user);
            }
            case MaxOps.QR_START: {
                String track = token("q");
                qrTracks.put(track, new long[]{0, System.currentTimeMillis() + 120_000});
                return MaxConnection.json("trackId", track, "qrLink", mediaBase + "/qr/" + track, "ttl", 120, "pollingInterval", 1000);
            }
            case MaxOps.QR_STATUS: {
                long[] track = qr(in);
                return track == null ? error("qr.expired") : MaxConnection.json("status", MaxConnection.json("loginAvailable", track[0] != 0));
            }
            case MaxOps.QR_LOGIN: {
                long[] track = qr(in);
                if (track == null) return error("qr.expired");
                if (track[0] == 0) return error("qr.not_approved");
                qrTracks.remove(in.optString("trackId"));
                return signedIn(track[0]);
            }
            case MaxOps.LOGIN: {
                Long user = loginTokens.get(in.optString("token"));
                if (user == null) return error("login.token");
                client.user = user;
                client.token = in.optString("token");
                return sync(user);
            }
            default:
        }
        if (client.user == 0) return error("not_logged_in");
        long me = client.user;
        long chat = in.optLong("chatId");
        switch (op) {
            case MaxOps.QR_APPROVE: {
                long[] track = qr(in);
                if (track == null) return error("qr.expired");
                track[0] = me;
                return new JSONObject();
            }
            case MaxOps.LOGOUT:
                loginTokens.remove(client.token);
                client.user = 0;
                return new JSONObject();
            case MaxOps.STICKER_SECTION:
                return MaxConnection.json("stickerSets", "NEW_STICKER_SETS".equals(in.optString("sectionId")) ? new JSONArray().put(1) : new JSONArray());
            case MaxOps.ASSET_SECTIONS:
                return "REACTION".equals(in.optString("type"))
                        ? MaxConnection.json("sections", new JSONArray().put(MaxConnection.json("id", "POPULAR", "reactions", new JSONArray().put(21).put(22).put(23))))
                        : MaxConnection.json("sections", new JSONArray().put(MaxConnection.json("id", "TOP", "stickerSets", new JSONArray().put(1).put(2))));
            case MaxOps.ASSETS:
                return assets(in.optString("type"), in.optJSONArray("ids"));
            case MaxOps.PERSONAL: {
                long peer = in.optLong("userId");
                if (!users.containsKey(peer)) return error("user.not_found");
                long id = peer == me ? 0 : me ^ peer;
                list(me).add(id);
                return MaxConnection.json("chat", chat(me, id));
            }
            case MaxOps.CONTACT_INFO: {
                JSONArray out = new JSONArray(), ids = in.optJSONArray("contactIds");
                for (int i = 0; ids != null && i < ids.length(); i++) if (users.containsKey(ids.optLong(i))) out.put(view(me, ids.optLong(i)));
                return MaxConnection.json("contacts", out);
            }
            case MaxOps.BOT_INFO:
                return users.containsKey(in.optLong("botId")) ? MaxConnection.json("contact", view(me, in.optLong("botId"))) : error("user.not_found");
            case MaxOps.CONTACT:
                return contact(me, in);
            case MaxOps.PROFILE: {
                JSONObject user = users.get(me);
                put(user, "names", new JSONArray().put(MaxConnection.json("firstName", in.optString("firstName"), "lastName", in.optString("lastName"))));
                put(user, "description", in.optString("description"));
                return MaxConnection.json("profile", MaxConnection.json("contact", view(me, me)));
            }
            case MaxOps.UPLOAD_PHOTO:
                return MaxConnection.json("url", slot("p", 0));
            case MaxOps.UPLOAD_FILE: {
                long id = ++nextMedia;
                return MaxConnection.json("info", new JSONArray().put(MaxConnection.json("url", slot("f", id), "fileId", id)));
            }
            case MaxOps.UPLOAD_MEDIA: {
                long id = ++nextMedia;
                return MaxConnection.json("info", new JSONArray().put(MaxConnection.json("url", slot(in.optInt("type") == 2 ? "a" : "v", id), "videoId", id, "token", token("t"))));
            }
            default:
        }
        // The rest act on one chat of the user (photo links name it inside "media").
        JSONArray media = in.optJSONArray("media");
        if (op == MaxOps.PHOTO && media != null && media.optJSONObject(0) != null) {
            chat = media.optJSONObject(0).optLong("chatId");
            in = MaxConnection.json("media", media, "messageId", media.optJSONObject(0).optString("messageId"));
        }
        String key = key(me, chat);
        if (key == null) return error("chat.not_found");
        switch (op) {
            case MaxOps.SEND:
                return send(client, me, chat, in.optJSONObject("message"));
            case MaxOps.HISTORY: {
                long from = in.optLong("from");
                int backward = in.optInt("backward"), forward = in.optInt("forward");
                List<JSONObject> seen = visible(me, key), out = new ArrayList<>();
                for (JSONObject message : seen) if (forward > 0 && message.optLong("time") > from) out.add(message);
                if (out.size() > forward) out = new ArrayList<>(out.subList(0, forward));
                List<JSONObject> older = new ArrayList<>();
                for (JSONObject message : seen) if (backward > 0 && (from == 0 || message.optLong("time") < from)) older.add(message);
                if (older.size() > backward) older = older.subList(older.size() - backward, older.size());
                older.addAll(out);
                return MaxConnection.json("messages", views(me, older));
            }
            case MaxOps.SEARCH: {
                List<JSONObject> out = new ArrayList<>();
                String query = in.optString("query").toLowerCase();
                for (JSONObject message : visible(me, key)) if (!query.isEmpty() && message.optString("text").toLowerCase().contains(query)) out.add(message);
                return MaxConnection.json("messages", views(me, out));
            }
            case MaxOps.READ:
                readMarks.put(me + ":" + chat, Math.max(in.optLong("mark"), readMarks.getOrDefault(me + ":" + chat, 0L)));
                return new JSONObject();
            case MaxOps.UNREAD: {
                List<JSONObject> seen = visible(me, key);
                readMarks.put(me + ":" + chat, seen.isEmpty() ? 0 : seen.get(seen.size() - 1).optLong("time") - 1);
                return MaxConnection.json("chat", chat(me, chat));
            }
            case MaxOps.DRAFT:
                chatSettings.put(me + ":" + chat + ":draft", in.optString("text"));
                return new JSONObject();
            case MaxOps.MUTE:
                return new JSONObject();
            case MaxOps.SUBSCRIBE:
                return new JSONObject();
            case MaxOps.REACTION_SETTINGS:
                return MaxConnection.json("reactionSettings", MaxConnection.json("isActive", true, "included", false, "reactionIds", new JSONArray()));
            case MaxOps.CLEAR: {
                Set<String> gone = hidden.computeIfAbsent(me, k -> new HashSet<>());
                for (JSONObject message : messages.getOrDefault(key, new ArrayList<>())) gone.add(message.optString("id"));
                if (in.optBoolean("remove")) list(me).remove(chat);
                return new JSONObject();
            }
            case MaxOps.WEB_APP:
                if (in.optLong("botId") != BOT) return error("bot.not_found");
                return MaxConnection.json("url", mediaBase + "/app");
            case MaxOps.BOT_BUTTON: {
                if (chat != (me ^ BOT)) return error("bot.not_found");
                JSONObject reply = post(me, BOT, chat, MaxConnection.json("text", "Pressed " + in.optString("payload")), null);
                return MaxConnection.json("message", view(me, reply, chat));
            }
            default:
        }
        JSONObject message = find(key, in.optString("messageId"));
        switch (op) {
            case MaxOps.EDIT: {
                if (message == null || message.optLong("sender") != me) return error("message.not_found");
                put(message, "text", in.optString("text"));
                put(message, "elements", in.optJSONArray("elements") == null ? new JSONArray() : in.optJSONArray("elements"));
                put(message, "status", "EDITED");
                spread(client, me, chat, MaxOps.PUSH_MESSAGE, message);
                return MaxConnection.json("message", view(me, message, chat));
            }
            case MaxOps.DELETE:
                return delete(client, me, chat, key, in);
            case MaxOps.REACTION: {
                if (message == null) return error("message.not_found");
                JSONObject reactions = message.optJSONObject("reactions");
                if (reactions == null) put(message, "reactions", reactions = new JSONObject());
                JSONObject reaction = in.optJSONObject("reaction");
                if (reaction == null) reactions.remove(Long.toString(me));
                else put(reactions, Long.toString(me), reaction.optString("id"));
                spread(client, me, chat, MaxOps.PUSH_REACTION, message);
                return MaxConnection.json("reactionInfo", reactionInfo(me, message));
            }
            case MaxOps.FILE:
            case MaxOps.PHOTO:
            case MaxOps.VIDEO_SOURCES:
            case MaxOps.AUDIO_SOURCES:
                return sources(me, op, in, message);
            default:
                return error("unsupported");
        }
    }

    private long[] qr(JSONObject in) {
        long[] track = qrTracks.get(in.optString("trackId"));
        if (track != null && track[1] < System.currentTimeMillis()) {
            qrTracks.remove(in.optString("trackId"));
            return null;
        }
        return track;
    }

    private JSONObject signedIn(long user) {
        if (passwords.containsKey(user)) {
            String track = token("p");
            passwordTracks.put(track, user);
            return MaxConnection.json("passwordChallenge", MaxConnection.json("trackId", track));
        }
        return login(user);
    }

    private JSONObject login(long user) {
        String token = token("l");
        loginTokens.put(token, user);
        return MaxConnection.json("tokenAttrs", MaxConnection.json("LOGIN", MaxConnection.json("token", token)),
                "profile", MaxConnection.json("contact", view(user, user)));
    }

    /** The op-19 answer: profile, chats, contacts, config and quick reactions. */
    private JSONObject sync(long user) {
        Set<Long> list = list(user);
        list.add(0L);
        list.add(user ^ BOT);
        JSONArray chatList = new JSONArray(), contactList = new JSONArray();
        for (long id : list) chatList.put(chat(user, id));
        Set<Long> people = new LinkedHashSet<>(contacts.getOrDefault(user, new HashMap<>()).keySet());
        for (long id : list) if (id != 0) for (long member : members(user, id)) if (member != user) people.add(member);
        for (long id : people) if (users.containsKey(id)) contactList.put(view(user, id));
        return MaxConnection.json("profile", MaxConnection.json("contact", view(user, user)), "chats", chatList, "contacts", contactList,
                "config", MaxConnection.json("server", MaxConnection.json("edit-timeout", 86400, "max-readmarks", 100)),
                "clientReactions", new JSONArray().put("\uD83D\uDC4D").put("\u2764\uFE0F").put("\uD83D\uDE02"), "time", System.currentTimeMillis());
    }

    private Set<Long> list(long user) {
        return chats.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    /** The message list key of a chat the user may see: Saved Messages, a dialog with a known user or a group they are in. */
    private String key(long user, long chat) {
        if (chat == 0) return "s" + user;
        if (groups.containsKey(chat)) {
            for (long member : members(user, chat)) if (member == user) return "g" + chat;
            return null;
        }
        return users.containsKey(user ^ chat) && (user ^ chat) != user ? "d" + chat : null;
    }

    private JSONObject chat(long user, long id) {
        String key = key(user, id);
        List<JSONObject> seen = visible(user, key);
        long read = readMarks.getOrDefault(user + ":" + id, 0L);
        int unread = 0;
        for (JSONObject message : seen) if (message.optLong("sender") != user && message.optLong("time") > read) unread++;
        JSONObject participants = new JSONObject();
        for (long member : members(user, id)) put(participants, Long.toString(member), 0);
        JSONObject group = groups.get(id);
        JSONObject chat = MaxConnection.json("id", id, "type", group == null ? "DIALOG" : "CHAT", "participants", participants, "newMessages", unread,
                "draft", chatSettings.getOrDefault(user + ":" + id + ":draft", ""));
        if (group != null) for (String field : new String[]{"title", "description", "link", "owner"}) put(chat, field, group.opt(field));
        if (group != null) put(chat, "participantsCount", participants.length());
        if (!seen.isEmpty()) {
            JSONObject last = seen.get(seen.size() - 1);
            put(chat, "lastMessage", view(user, last, id));
            put(chat, "lastEventTime", last.optLong("time"));
        }
        return chat;
    }

    private List<JSONObject> visible(long user, String key) {
        List<JSONObject> out = new ArrayList<>();
        Set<String> gone = hidden.getOrDefault(user, new HashSet<>());
        for (JSONObject message : messages.getOrDefault(key, new ArrayList<>())) if (!gone.contains(message.optString("id"))) out.add(message);
        return out;
    }

    private JSONObject find(String key, String id) {
        for (JSONObject message : messages.getOrDefault(key, new ArrayList<>())) if (message.optString("id").equals(id)) return message;
        return null;
    }

    /** A user as the viewer sees it: their own names for a contact, flags 512 contact, 2 bot. */
    private JSONObject view(long viewer, long id) {
        JSONObject user = copy(users.get(id));
        JSONObject contact = contacts.getOrDefault(viewer, new HashMap<>()).get(id);
        int flags = user.optInt("flags");
        if (contact != null && contact.optBoolean("added")) {
            flags |= 512;
            if (!contact.optString("firstName").isEmpty()) put(user, "names", new JSONArray().put(MaxConnection.json("firstName", contact.optString("firstName"), "lastName", contact.optString("lastName"))));
        }
        if (contact != null && contact.optBoolean("blocked")) put(user, "status", "BLOCKED");
        put(user, "flags", flags);
        return user;
    }

    private JSONObject view(long viewer, JSONObject message, long chat) {
        JSONObject out = copy(message);
        out.remove("reactions");
        out.remove("key");
        JSONObject info = reactionInfo(viewer, message);
        if (info != null) put(out, "reactionInfo", info);
        return out;
    }

    private JSONArray views(long viewer, List<JSONObject> list) {
        JSONArray out = new JSONArray();
        for (JSONObject message : list) out.put(view(viewer, message, 0));
        return out;
    }

    private JSONObject reactionInfo(long viewer, JSONObject message) {
        JSONObject reactions = message.optJSONObject("reactions");
        if (reactions == null || reactions.length() == 0) return null;
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Iterator<String> i = reactions.keys(); i.hasNext(); ) counts.merge(reactions.optString(i.next()), 1, Integer::sum);
        JSONArray counters = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) counters.put(MaxConnection.json("reaction", entry.getKey(), "count", entry.getValue()));
        JSONObject info = MaxConnection.json("totalCount", reactions.length(), "counters", counters);
        if (reactions.has(Long.toString(viewer))) put(info, "yourReaction", reactions.optString(Long.toString(viewer)));
        return info;
    }

    private JSONObject send(MaxServer.Client client, long me, long chat, JSONObject message) {
        if (message == null) return error("invalid_request");
        String key = key(me, chat);
        // A repeated client id answers the message it already made.
        for (JSONObject known : messages.getOrDefault(key, new ArrayList<>())) {
            if (known.optLong("sender") == me && message.has("cid") && known.optLong("cid") == message.optLong("cid")) return MaxConnection.json("chatId", chat, "message", view(me, known, chat));
        }
        JSONObject made = post(me, me, chat, message, client);
        JSONObject answer = MaxConnection.json("chatId", chat, "message", view(me, made, chat));
        if (chat == (me ^ BOT)) post(me, BOT, chat, bot(message.optString("text")), null);
        return answer;
    }

    /** Stores a new message from sender in the user's chat and pushes it to everyone but the link that sent it. */
    private JSONObject post(long me, long sender, long chat, JSONObject message, MaxServer.Client from) {
        String key = key(me, chat);
        List<JSONObject> list = messages.computeIfAbsent(key, k -> new ArrayList<>());
        long time = Math.max(System.currentTimeMillis(), list.isEmpty() ? 0 : list.get(list.size() - 1).optLong("time") + 1);
        JSONObject made = MaxConnection.json("id", Long.toString(++nextMessage), "sender", sender, "time", time,
                "text", message.optString("text"), "cid", message.optLong("cid"), "attaches", attaches(message.optJSONArray("attaches")));
        if (message.optJSONObject("link") != null) put(made, "link", link(me, key, message.optJSONObject("link")));
        list.add(made);
        for (long member : members(me, chat)) list(member).add(chat);
        spread(from, me, chat, MaxOps.PUSH_MESSAGE, made);
        return made;
    }

    /** Pushes a changed message (or its reactions) to everyone in the chat, except one link. */
    private void spread(MaxServer.Client except, long me, long chat, int op, JSONObject message) {
        for (long user : members(me, chat)) {
            if (user == BOT) continue;
            JSONObject payload = op == MaxOps.PUSH_REACTION
                    ? MaxConnection.json("chatId", chat, "messageId", message.optString("id"), "reactionInfo", reactionInfo(user, message))
                    : MaxConnection.json("chatId", chat, "message", view(user, message, chat), "chat", chat(user, chat));
            server.push(user, except, op, payload);
        }
    }

    private JSONObject delete(MaxServer.Client client, long me, long chat, String key, JSONObject in) {
        JSONArray ids = in.optJSONArray("messageIds"), removed = new JSONArray();
        boolean partial = false;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject message = find(key, ids.optString(i));
            if (message == null) {
                partial = true;
            } else if (in.optBoolean("forMe") || message.optLong("sender") != me && chat != 0) {
                // Another user's message goes for this user only.
                partial |= !in.optBoolean("forMe");
                hidden.computeIfAbsent(me, k -> new HashSet<>()).add(message.optString("id"));
            } else {
                messages.get(key).remove(message);
                removed.put(message.optString("id"));
            }
        }
        JSONObject push = MaxConnection.json("chatId", chat, "messageIds", removed);
        if (removed.length() > 0) for (long user : members(me, chat)) server.push(user, client, MaxOps.PUSH_REMOVED, push);
        return partial ? MaxConnection.json("partial", true) : new JSONObject();
    }

    private JSONObject contact(long me, JSONObject in) {
        long id = in.optLong("contactId");
        if (!users.containsKey(id) || id == me) return error("user.not_found");
        JSONObject contact = contacts.computeIfAbsent(me, k -> new HashMap<>()).computeIfAbsent(id, k -> new JSONObject());
        switch (in.optString("action")) {
            case "ADD": put(contact, "added", true); break;
            case "REMOVE": put(contact, "added", false); break;
            case "BLOCK": put(contact, "blocked", true); break;
            case "UNBLOCK": put(contact, "blocked", false); break;
            case "UPDATE":
                put(contact, "added", true);
                put(contact, "firstName", in.optString("firstName"));
                put(contact, "lastName", in.isNull("lastName") ? "" : in.optString("lastName"));
                break;
            default: return error("invalid_request");
        }
        return MaxConnection.json("contact", view(me, id));
    }

    /** Attachments as stored: photos get an id and a link on the media host, stickers their link, files the name and size they were uploaded with. */
    private JSONArray attaches(JSONArray in) {
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject item = copy(in.optJSONObject(i));
            String type = item.optString("_type");
            if ("PHOTO".equals(type) && item.has("photoToken")) {
                long id = ++nextMedia;
                uploads.put("photo" + id, item.optString("photoToken"));
                put(item, "photoId", id);
                put(item, "baseUrl", mediaBase + "/media/" + item.optString("photoToken"));
            } else if ("STICKER".equals(type)) {
                put(item, "url", mediaBase + "/media/sticker-" + item.optLong("stickerId"));
            } else if ("FILE".equals(type) && held != null) {
                MediaHost.Held file = held.apply(uploads.getOrDefault("f" + item.optLong("fileId"), ""));
                if (file != null) {
                    put(item, "name", file.name);
                    put(item, "size", file.data.length);
                }
            }
            out.put(item);
        }
        return out;
    }

    /** A reply or forward link with the message it names, looked up in the chat the link names (a forward's source) or else this one. */
    private JSONObject link(long me, String key, JSONObject link) {
        JSONObject out = copy(link);
        JSONObject quoted = find(link.has("chatId") ? key(me, link.optLong("chatId")) : key, link.optString("messageId"));
        if (quoted != null) put(out, "message", MaxConnection.json("id", quoted.optString("id"), "text", quoted.optString("text"),
                "sender", quoted.optLong("sender"), "time", quoted.optLong("time")));
        return out;
    }

    private JSONObject bot(String text) {
        JSONObject keyboard = MaxConnection.json("buttons", new JSONArray().put(new JSONArray()
                .put(MaxConnection.json("text", "Ping", "type", "CALLBACK", "payload", "ping"))
                .put(MaxConnection.json("text", "Open app", "type", "OPEN_APP", "contactId", BOT))));
        return MaxConnection.json("text", "You said: " + text, "attaches", new JSONArray().put(
                MaxConnection.json("_type", "INLINE_KEYBOARD", "callbackId", ++nextMedia, "keyboard", keyboard)));
    }

    private String slot(String kind, long id) {
        String slot = kind + token("");
        if (id != 0) uploads.put(kind + id, slot);
        return mediaBase + "/upload/" + slot;
    }

    /** Download links for what a message carries: files, photos, videos and voice. */
    private JSONObject sources(long me, int op, JSONObject in, JSONObject message) {
        if (message == null) return error("message.not_found");
        if (op == MaxOps.PHOTO) {
            JSONArray out = new JSONArray(), media = in.optJSONArray("media");
            for (int i = 0; media != null && i < media.length(); i++) {
                JSONArray ids = media.optJSONObject(i).optJSONArray("photoIds");
                for (int j = 0; ids != null && j < ids.length(); j++) {
                    String token = uploads.get("photo" + ids.optLong(j));
                    if (token != null) out.put(MaxConnection.json("photoId", ids.optLong(j), "url", mediaBase + "/media/" + token));
                }
            }
            return MaxConnection.json("media", out);
        }
        String kind = op == MaxOps.FILE ? "f" : op == MaxOps.VIDEO_SOURCES ? "v" : "a";
        long id = in.optLong(op == MaxOps.FILE ? "fileId" : op == MaxOps.VIDEO_SOURCES ? "videoId" : "audioId");
        String slot = uploads.get(kind + id);
        if (slot == null) return error("media.not_found");
        String url = mediaBase + "/media/" + slot;
        return op == MaxOps.FILE ? MaxConnection.json("url", url) : op == MaxOps.VIDEO_SOURCES ? MaxConnection.json("MP4_480", url) : MaxConnection.json("m4a", url);
    }

    private JSONObject assets(String type, JSONArray ids) {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            long id = ids.optLong(i);
            if ("STICKER_SET".equals(type) && (id == 1 || id == 2)) {
                out.put(MaxConnection.json("id", id, "name", id == 1 ? "Basic" : "Extra", "stickers", new JSONArray().put(id * 10 + 1).put(id * 10 + 2)));
            } else if ("STICKER".equals(type) && id > 0) {
                out.put(MaxConnection.json("id", id, "url", mediaBase + "/media/sticker-" + id));
            } else if ("ANIMOJI".equals(type) && id >= 21 && id <= 23) {
                out.put(MaxConnection.json("id", id, "emoji", new String[]{"\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02"}[(int) id - 21]));
            }
        }
        return MaxConnection.json("STICKER_SET".equals(type) ? "stickerSets" : "STICKER".equals(type) ? "stickers" : "animojis", out);
    }

    private static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value == null ? "{}" : value.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
