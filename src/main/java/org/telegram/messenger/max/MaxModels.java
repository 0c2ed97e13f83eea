/*
 * Builds read-only views of account JSON. Account reads the profile, reactions and server config,
 * and turns the contacts array into Contact objects keyed by id. It then builds one Chat per chat
 * entry, passing its uuid, its own id and that finished contact map, so dialogs can take their
 * peer's name and avatar. Chats end up sorted newest first. Message wraps one message object on
 * its own. Display names fall back from the names array to the plain name field and then to a
 * localized loading label.
 */
package org.telegram.messenger.max;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.integrations.ConversationRef;

public abstract class MaxModels {
    /**
     * Deep copy by serializing and reparsing; any failure yields an empty object instead of an
     * exception.
     */
    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * A null user gives "MAX". Otherwise the first names entry wins, as firstName (or its name
     * field) plus lastName, trimmed; "Ann" and "" give "Ann". If that is empty, the top-level name
     * is used, and an empty one gives the loading text.
     */
    public static String name(JSONObject user) {
        if (user == null) return "MAX";
        JSONArray names = user.optJSONArray("names");
        if (names != null && names.length() > 0) {
            JSONObject name = names.optJSONObject(0);
            if (name != null) {
                String value = (name.optString("firstName", name.optString("name")) + " " +
                        name.optString("lastName")).trim();
                if (!value.isEmpty()) return value;
            }
        }
        String value = user.optString("name");
        return value.isEmpty() ? LocaleController.getString(R.string.Loading) : value;
    }

    public static final class Contact {
        public final long id;
        public final String name, first, last, phone, avatar, description, link;
        public final boolean bot, blocked, added, official;
        public final int lastSeen;

        /**
         * Missing fields become 0, false or "" through the opt accessors. In flags, bit 1 sets
         * official, 2 sets bot and 512 sets added. lastSeen is lastActivityTime divided by 1000
         * and narrowed to int.
         */
        Contact(JSONObject user) {
            id = user.optLong("id");
            name = MaxModels.name(user);
            phone = user.optString("phone");
            avatar = user.optString("baseUrl");
            lastSeen = (int) (user.optLong("lastActivityTime") / 1000);
            added = (user.optInt("flags") & 512) != 0;
            blocked = "BLOCKED".equals(user.optString("status"));
            description = user.optString("description");
            link = user.optString("link");
            bot = (user.optInt("flags") & 2) != 0;
            official = (user.optInt("flags") & 1) != 0;
            // first and last come from the first names entry when that array exists, otherwise
            // from the user object itself. A null entry leaves first as the display name and last
            // empty.
            JSONObject exact = user.optJSONArray("names") == null ? user :
                    user.optJSONArray("names").optJSONObject(0);
            first = exact == null ? name : exact.optString("firstName", name);
            last = exact == null ? "" : exact.optString("lastName");
        }
    }

    public static final class Chat {
        public final long id, date, peer, pinnedMessage;
        public final int unread;
        public final String title, preview, type, avatar;
        public final boolean removed, pinned, archived, muted;
        public final ConversationRef ref;
        public final JSONObject raw;

        /**
         * token becomes the second part of the ConversationRef. raw keeps an independent copy, and
         * a failed copy is rethrown as IllegalArgumentException. people must already hold the
         * contacts for the peer lookup.
         */
        Chat(String token, JSONObject chat, long self, Map<Long, Contact> people) {
            try {
                raw = new JSONObject(chat.toString());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            id = chat.optLong("id");
            ref = new ConversationRef("max", token, Long.toString(id));
            type = chat.optString("type");
            long found = 0;
            JSONObject participants = chat.optJSONObject("participants");
            // The first participant key that parses as a long and differs from self is taken;
            // non-numeric keys are skipped.
            if (participants != null) for (Iterator<String> i = participants.keys(); i.hasNext(); ) {
                try {
                    long value = Long.parseLong(i.next());
                    if (value != self) {
                        found = value;
                        break;
                    }
                } catch (Exception ignored) {}
            }
            // without a listed participant the dialog peer is derived from the chat id
            peer = "DIALOG".equals(type) ? found != 0 ? found : id != 0 ? self ^ id : 0 : 0;
            // Non-dialog chats get peer 0. For a dialog with no other listed participant, self 5
            // and id 7 give 5 ^ 7 = 2. The lookup yields null when the peer is not a known
            // contact.
            Contact target = people.get(peer);
            JSONObject last = chat.optJSONObject("lastMessage");
            String chatTitle = chat.optString("title", "");
            String peerTitle = target == null ? LocaleController.getString(R.string.Loading) : target.name;
            // Chat id 0 always gets the saved-messages title. Otherwise the chat's own title is
            // used, else the peer's name or the loading text.
            title = id == 0 ? LocaleController.getString(R.string.SavedMessages) : chatTitle.isEmpty() ?
                    peerTitle : chatTitle;
            avatar = chat.optString("baseIconUrl", target == null ? "" : target.avatar);
            // The later of the last event and the last message time; Account sorts chats by this
            // value.
            date = Math.max(chat.optLong("lastEventTime"), last == null ? 0 : last.optLong("time"));
            // The saved dialog's welcome text is left out of the preview.
            preview = last == null || "welcome.saved.dialog.message".equals(last.optString("text")) ?
                    "" : last.optString("text");
            unread = Math.max(0, chat.optInt("newMessages"));
            pinned = chat.optBoolean("localPinned");
            archived = chat.optBoolean("localArchived");
            muted = chat.optBoolean("localMuted");
            removed = "REMOVED".equals(chat.optString("status"));
            JSONObject pinnedMessage = chat.optJSONObject("pinnedMessage");
            // The pinned message object's id takes priority over pinnedMessageId; 0 means none.
            this.pinnedMessage = pinnedMessage == null ? chat.optLong("pinnedMessageId") : pinnedMessage.optLong("id");
        }
    }

    public static final class Account {
        public final String uuid, name, first, last, avatar, description, state, error;
        public final long self;
        public final Map<Long, Contact> contacts;
        public final List<Chat> chats;
        public final List<String> reactions;
        public final JSONObject serverConfig;

        /**
         * state and error are stored as given. Contacts are built before chats because each Chat
         * resolves its peer from the finished map.
         */
        Account(JSONObject account, String state, String error) {
            ArrayList<String> emojis = new ArrayList<>();
            JSONArray reactions = account.optJSONArray("clientReactions");
            // Only the first 200 entries are read and empty strings are dropped, so the list can
            // hold fewer than 200.
            if (reactions != null) for (int i = 0; i < Math.min(200, reactions.length()); i++) {
                String value = reactions.optString(i);
                if (!value.isEmpty()) emojis.add(value);
            }
            this.reactions = Collections.unmodifiableList(emojis);
            JSONObject config = account.optJSONObject("config");
            serverConfig = config == null || config.optJSONObject("server") == null ?
                    new JSONObject() : MaxModels.copy(config.optJSONObject("server"));
            uuid = account.optString("uuid");
            this.state = state;
            this.error = error;
            JSONObject profile = account.optJSONObject("profile");
            JSONObject contact = profile == null ? null : profile.optJSONObject("contact");
            // A nested contact object, when present, replaces the profile as the source of id,
            // name, avatar and description.
            if (contact != null) profile = contact;
            self = profile == null ? 0 : profile.optLong("id");
            name = MaxModels.name(profile);
            avatar = profile == null ? "" : profile.optString("baseUrl");
            description = profile == null ? "" : profile.optString("description");
            JSONObject exact = profile == null ? null : profile.optJSONArray("names") == null ?
                    profile : profile.optJSONArray("names").optJSONObject(0);
            first = exact == null ? name : exact.optString("firstName", name);
            last = exact == null ? "" : exact.optString("lastName");
            LinkedHashMap<Long, Contact> byId = new LinkedHashMap<>();
            JSONArray source = account.optJSONArray("contacts");
            if (source != null) for (int i = 0; i < source.length(); i++) {
                JSONObject user = source.optJSONObject(i);
                if (user != null) {
                    Contact value = new Contact(user);
                    // A repeated id replaces the earlier Contact but keeps that id's first
                    // position in iteration order.
                    byId.put(value.id, value);
                }
            }
            contacts = Collections.unmodifiableMap(byId);
            ArrayList<Chat> dialogs = new ArrayList<>();
            JSONArray list = account.optJSONArray("chats");
            if (list != null) for (int i = 0; i < list.length(); i++) {
                JSONObject chat = list.optJSONObject(i);
                if (chat != null) dialogs.add(new Chat(uuid, chat, self, contacts));
            }
            // Sorts newest first by date; the sort is stable, so chats with equal dates keep their
            // input order.
            Collections.sort(dialogs, (a, b) -> Long.compare(b.date, a.date));
            chats = Collections.unmodifiableList(dialogs);
        }

        /**
         * Linear scan; returns the first chat with that id, or null.
         */
        public Chat chat(long value) {
            for (Chat chat : chats) if (chat.id == value) return chat;
            return null;
        }

        /**
         * Matches on peer. Every non-dialog chat has peer 0, so a lookup with 0 returns the first
         * such chat.
         */
        public Chat personal(long peer) {
            for (Chat chat : chats) if (chat.peer == peer) return chat;
            return null;
        }
    }

    public static final class Message {
        public final String id, text, state, signature;
        public final long sender, time, cid;
        public final JSONArray attachments;
        public final JSONObject raw;

        /**
         * signature keeps the source's JSON text and raw is parsed from it; a parse failure
         * becomes IllegalArgumentException.
         */
        public Message(JSONObject source) {
            signature = source.toString();
            try {
                raw = new JSONObject(signature);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            id = raw.optString("id");
            text = raw.optString("text");
            state = raw.optString("localState");
            sender = raw.optLong("sender");
            time = raw.optLong("time");
            cid = raw.optLong("cid");
            JSONArray value = raw.optJSONArray("attaches");
            // Never null: raw's own attaches array when present, otherwise a new empty one.
            attachments = value == null ? new JSONArray() : value;
        }

        public boolean local() {
            return id.startsWith("local:");
        }

        public boolean deleted() {
            return "REMOVED".equals(raw.optString("status"));
        }

        public String linkType() {
            JSONObject link = raw.optJSONObject("link");
            return link == null ? "" : link.optString("type");
        }

        /**
         * Prefers link.messageId, then the id of link.message; if the link is missing the result
         * is "".
         */
        public String linkedId() {
            JSONObject link = raw.optJSONObject("link");
            JSONObject message = link == null ? null : link.optJSONObject("message");
            return link == null ? "" : link.optString("messageId", message == null ? "" : message.optString("id"));
        }

        public String quote() {
            JSONObject link = raw.optJSONObject("link");
            JSONObject message = link == null ? null : link.optJSONObject("message");
            return message == null ? "" : message.optString("text");
        }

        /**
         * True if any entry is an object whose _type is not CONTROL, REPLY_KEYBOARD or
         * INLINE_KEYBOARD; an entry with no _type counts.
         */
        public boolean hasAttachments() {
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.optJSONObject(i);
                String type = attachment == null ? "" : attachment.optString("_type");
                if (attachment != null && !"CONTROL".equals(type) && !"REPLY_KEYBOARD".equals(type) &&
                        !"INLINE_KEYBOARD".equals(type)) return true;
            }
            return false;
        }
    }
}
