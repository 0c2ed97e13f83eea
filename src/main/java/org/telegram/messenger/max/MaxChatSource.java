/*
 * Builds the rows of one Max chat: submit turns the account's messages into app message objects,
 * filters them by the query and puts a date header before the first shown message of each calendar
 * day. Each message object is cached by message id and rebuilt only when its signature changes,
 * that is when the message, its registered file, the group flag or the sender's name changes.
 * Files registered through media take effect on the next submit, and find answers only for the
 * rows of the last submit. Numeric ids come from a process-wide map, so one message keeps its id
 * across sources and rebuilds, which lets replies point at the target's id before its object
 * exists.
 */
package org.telegram.messenger.max;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.NearbyMessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.GroupChatSource;

/**
 * The rows of one Max chat: {@link #submit} turns the account's messages into app message objects
 * (text with entities, bot keyboard, reply, forward, reactions, sending state and the media handed
 * to {@link #media}), filtered by the search query and preceded by a date header per day.
 */
public final class MaxChatSource extends GroupChatSource {
    /**
     * Keys written into each built message's params by create; belongs and owns read them back to
     * tell Max objects apart from others.
     */
    public static final String PARAM_ACCOUNT = "max_account", PARAM_CHAT = "max_chat", PARAM_MESSAGE = "max_message", PARAM_VIDEO = "max_video";
    /**
     * Every built message uses this one dialog id, and its peer chat id is the negation of it.
     */
    private static final long DIALOG = -8400000000000L;
    /** Ids are shared by every source, so one message has the same id in every list. */
    private static final Map<String, Integer> IDS = new ConcurrentHashMap<>();
    /**
     * Hands out the next message id, starting at 1, so no built message gets id 0.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    /** A message row (message set) or a date header (message and object null). */
    public static final class Row extends Entry {
        /**
         * Null for a date header row.
         */
        public MaxModels.Message message;
    }

    public final List<Row> rows = new ArrayList<>();
    /**
     * App account index handed to each MessageObject; separate from the Max account passed to
     * submit.
     */
    private final int account;
    /**
     * Downloaded files by message id; submit never clears them, so a file registered before its
     * message is shown is used once the message appears.
     */
    private final Map<String, File> media = new HashMap<>();
    /**
     * Cached objects by message id, trimmed by submit to the messages it shows.
     */
    private final Map<String, MessageObject> objects = new HashMap<>();
    /**
     * Signature each cached object was built from; a different signature forces a rebuild.
     */
    private final Map<String, String> versions = new HashMap<>();
    /**
     * Object id to message, filled only for the rows of the last submit.
     */
    private final Map<Integer, MaxModels.Message> byId = new HashMap<>();
    private boolean group;

    public MaxChatSource(int account) {
        this.account = account;
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Row entry(int position) {
        return rows.get(position);
    }

    @Override
    public boolean isGroup() {
        return group;
    }

    /** The message shown under the id of its object, or null. */
    public MaxModels.Message find(int id) {
        return byId.get(id);
    }

    /** Registers the downloaded file of a message's media; the next submit shows it. */
    public void media(String id, File file) {
        // A null file leaves any earlier entry in place; a second file for the same id replaces
        // the first.
        if (file != null) media.put(id, file);
    }

    public boolean hasMedia(String id) {
        return media.containsKey(id);
    }

    /** Rebuilds the rows from the messages (oldest first) that match the query. */
    public void submit(MaxModels.Account account, MaxModels.Chat chat, List<MaxModels.Message> messages, Set<String> selection, String query) {
        // Clearing happens before the null check, so a null account or message list leaves an
        // empty list while group keeps its previous value.
        rows.clear();
        byId.clear();
        if (account == null || messages == null) return;
        long chatId = chat == null ? 0 : chat.id;
        // Only chat types CHAT and GROUP count as groups; with no chat the chat id is 0, which
        // later makes every message outgoing.
        group = chat != null && ("CHAT".equals(chat.type) || "GROUP".equals(chat.type));
        // A blank or null query shows every message that is not deleted.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        Map<String, Row> byMessage = new LinkedHashMap<>();
        // Starts empty so the first kept message always gets a header.
        String day = "";
        Calendar calendar = Calendar.getInstance();
        for (MaxModels.Message message : messages) {
            if (message.deleted()) continue;
            // The query is matched case-insensitively against the summary, so a photo without text
            // matches the localized photo label; days with no match get no header.
            if (!needle.isEmpty() && !summary(message).toLowerCase(Locale.ROOT).contains(needle)) continue;
            calendar.setTimeInMillis(message.time);
            // Day key is year and day-of-year in the default time zone, so messages at 23:59 and
            // 00:01 get two headers even if only minutes apart.
            String next = calendar.get(Calendar.YEAR) + ":" + calendar.get(Calendar.DAY_OF_YEAR);
            if (!next.equals(day)) {
                day = next;
                Row header = new Row();
                header.key = "date:" + next;
                // The header takes the time, in seconds, of the first shown message of that day.
                header.date = (int) (message.time / 1000);
                // A header's content depends only on its day, so its key serves as its version.
                header.version = header.key;
                rows.add(header);
            }
            Row row = new Row();
            row.message = message;
            row.key = message.id;
            row.selected = selection != null && selection.contains(message.id);
            // Every row is in selecting mode while anything is selected, even rows that are not
            // themselves selected.
            row.selecting = selection != null && !selection.isEmpty();
            File file = media.get(message.id);
            // Registering a download or a contact getting a new name changes this signature and so
            // rebuilds the object.
            String signature = message.signature + ":" + (file == null ? "" : file.getAbsolutePath()) + ":" + group + ":" + sender(account, message.sender);
            MessageObject object = objects.get(message.id);
            if (object == null || !signature.equals(versions.get(message.id))) {
                object = create(account, chat, chatId, message, file);
                objects.put(message.id, object);
                versions.put(message.id, signature);
            }
            row.object = object;
            // Selection is added only to the row version, so selecting redraws the row without
            // rebuilding its object.
            row.version = signature + ":" + row.selected + ":" + row.selecting;
            // Only photos and stickers get a preview path from the file.
            if (file != null && (object.type == MessageObject.TYPE_PHOTO || object.type == MessageObject.TYPE_STICKER)) row.previewPath = file.getAbsolutePath();
            // Avatars are shown only in groups and only for messages from others.
            if (group && message.sender != account.self) {
                AvatarDrawable avatar = new AvatarDrawable();
                avatar.setInfo(message.sender, sender(account, message.sender), null);
                row.avatar = avatar;
            }
            rows.add(row);
            byMessage.put(message.id, row);
            byId.put(object.getId(), message);
        }
        // Messages hidden by the query lose their cached objects and are rebuilt when they show
        // again.
        objects.keySet().retainAll(byMessage.keySet());
        versions.keySet().retainAll(byMessage.keySet());
        // Replies point at the shown object of their target when it is in the list.
        for (Row row : byMessage.values()) {
            if (!"REPLY".equals(row.message.linkType())) continue;
            Row target = byMessage.get(row.message.linkedId());
            // Without a shown target, the placeholder quote built in create stays; forceUpdate is
            // set only when the reference really changes, so repeated submits with cached objects
            // do not force redraws.
            if (target != null && row.object.replyMessageObject != target.object) {
                row.object.replyMessageObject = target.object;
                row.object.customReplyName = target.object.customName;
                row.object.forceUpdate = true;
            }
        }
    }

    /**
     * Builds a TL message from the Max message, wraps it in a MessageObject whose sending state
     * comes from the message, then adds the reply placeholder and reactions.
     */
    private MessageObject create(MaxModels.Account account, MaxModels.Chat chat, long chatId, MaxModels.Message message, File file) {
        TLRPC.TL_message result = new TLRPC.TL_message();
        result.id = id(account.uuid, chatId, message.id);
        result.params.put(PARAM_ACCOUNT, account.uuid);
        result.params.put(PARAM_CHAT, Long.toString(chatId));
        result.params.put(PARAM_MESSAGE, message.id);
        // The speech identity joins account uuid, chat id and message id, so it is distinct per
        // message even across accounts.
        result.params.put("speech_identity", "max:" + account.uuid + ":" + chatId + ":" + message.id);
        result.date = (int) (message.time / 1000);
        result.dialog_id = DIALOG;
        result.peer_id = new TLRPC.TL_peerChat();
        result.peer_id.chat_id = -DIALOG;
        result.from_id = new TLRPC.TL_peerUser();
        result.from_id.user_id = message.sender;
        result.flags = TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        // In a chat with id 0 every message is shown as outgoing.
        boolean out = chatId == 0 || message.sender == account.self;
        boolean sending = "sending".equals(message.state);
        result.out = out;
        result.send_state = sending ? 1 : 0;
        result.message = message.text;
        MaxBotButtons.entities(message, result);
        result.reply_markup = MaxBotButtons.markup(message);
        // Bit 64 is added only when the message has a bot keyboard.
        if (result.reply_markup != null) result.flags |= 64;
        attach(result, message, file);
        JSONObject link = message.raw.optJSONObject("link");
        // The forward name is the original author when known, else the source chat title, else the
        // localized Forward label.
        if ("FORWARD".equals(message.linkType()) && link != null) {
            JSONObject original = link.optJSONObject("message");
            MaxModels.Chat from = account.chat(link.optLong("chatId"));
            long author = original == null ? 0 : original.optLong("sender");
            String name = author != 0 ? sender(account, author) : from != null ? from.title : LocaleController.getString(R.string.Forward);
            result.fwd_from = new TLRPC.TL_messageFwdHeader();
            result.fwd_from.from_name = name;
            // Times are milliseconds; the forward date falls back to this message's own time, and
            // without an original message to the message's date.
            result.fwd_from.date = original == null ? result.date : (int) (original.optLong("time", message.time) / 1000);
            result.fwd_from.flags = 32;
            result.flags |= 4;
            // A forward with no text of its own shows the original's text.
            if (result.message.isEmpty() && original != null) result.message = original.optString("text");
        }
        // Sending state is fixed at build time from message.state; a change of state changes the
        // signature and rebuilds this object, and a send error is never reported.
        MessageObject object = new MessageObject(this.account, result, false, false) {
            @Override
            public boolean isSending() {
                return sending;
            }

            @Override
            public boolean isAwaitingDelivery() {
                return sending;
            }

            @Override
            public boolean isSent() {
                return !sending;
            }

            @Override
            public boolean isSendError() {
                return false;
            }
        };
        // Outgoing messages show the account's own name, others the sender's contact name or
        // numeric id.
        object.customName = out ? account.name : sender(account, message.sender);
        object.isOutOwnerCached = out;
        object.checkMediaExistance(false);
        if ("REPLY".equals(message.linkType())) {
            TLRPC.Message quoted = new TLRPC.TL_message();
            // Uses the same id map as the target, so this placeholder has the id the target's real
            // object will get.
            quoted.id = id(account.uuid, chatId, message.linkedId());
            quoted.message = message.quote();
            quoted.peer_id = result.peer_id;
            quoted.dialog_id = DIALOG;
            result.reply_to = new TLRPC.TL_messageReplyHeader();
            result.reply_to.reply_to_msg_id = quoted.id;
            result.flags |= 8;
            object.replyMessageObject = new MessageObject(this.account, quoted, false, false);
            // The placeholder carries only the quoted text under the localized Reply label until
            // submit links the real target.
            object.customReplyName = LocaleController.getString(R.string.Reply);
        }
        JSONObject reactions = message.raw.optJSONObject("reactionInfo");
        JSONArray counters = reactions == null ? null : reactions.optJSONArray("counters");
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Counters keep their order; entries without a reaction or with a count of 0 or less are
        // dropped.
        if (counters != null) for (int i = 0; i < counters.length(); i++) {
            JSONObject counter = counters.optJSONObject(i);
            if (counter != null && !counter.optString("reaction").isEmpty() && counter.optInt("count") > 0) counts.put(counter.optString("reaction"), counter.optInt("count"));
        }
        String own = reactions == null ? "" : reactions.optString("yourReaction");
        // The account's own reaction is shown with count 1 when the counters lack it.
        if (!own.isEmpty() && !counts.containsKey(own)) counts.put(own, 1);
        NearbyMessageObject.setReactions(object, counts, own);
        return object;
    }

    /** Builds the media of the first shown attachment, with the registered file as its path. */
    private static void attach(TLRPC.TL_message result, MaxModels.Message message, File file) {
        // The path stays empty unless the registered file exists as a regular file.
        result.attachPath = file != null && file.isFile() ? file.getAbsolutePath() : "";
        result.media = new TLRPC.TL_messageMediaEmpty();
        // Only the first attachment of a supported type is used; with none the media stays empty.
        for (int i = 0; i < message.attachments.length(); i++) {
            JSONObject attachment = message.attachments.optJSONObject(i);
            String type = attachment == null ? "" : attachment.optString("_type");
            // Sizes are clamped to 1..8192 with 480 when missing: width 0 becomes 1, 10000 becomes
            // 8192.
            int width = attachment == null ? 0 : Math.max(1, Math.min(8192, attachment.optInt("width", 480)));
            int height = attachment == null ? 0 : Math.max(1, Math.min(8192, attachment.optInt("height", 480)));
            if ("PHOTO".equals(type)) {
                TLRPC.TL_messageMediaPhoto photo = new TLRPC.TL_messageMediaPhoto();
                photo.photo = new TLRPC.TL_photo();
                photo.photo.id = attachment.optLong("photoId");
                photo.photo.file_reference = new byte[0];
                TLRPC.PhotoSize size = new TLRPC.TL_photoSize();
                size.w = width;
                size.h = height;
                size.type = "x";
                size.location = new TLRPC.TL_fileLocationUnavailable();
                photo.photo.sizes.add(size);
                photo.flags = 1;
                result.media = photo;
                return;
            }
            // Unsupported attachment types are skipped and the loop moves on to the next one.
            if (!"STICKER".equals(type) && !"FILE".equals(type) && !"AUDIO".equals(type) && !"VIDEO".equals(type)) continue;
            TLRPC.Document document = new TLRPC.TL_document();
            document.file_reference = new byte[0];
            document.size = attachment.optLong("size");
            if ("STICKER".equals(type)) {
                document.id = attachment.optLong("stickerId");
                document.mime_type = "image/webp";
                TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
                sticker.alt = "";
                sticker.stickerset = new TLRPC.TL_inputStickerSetEmpty();
                document.attributes.add(sticker);
                TLRPC.TL_documentAttributeImageSize dimensions = new TLRPC.TL_documentAttributeImageSize();
                dimensions.w = width;
                dimensions.h = height;
                document.attributes.add(dimensions);
            } else if ("FILE".equals(type)) {
                document.id = attachment.optLong("fileId");
                String name = attachment.optString("name", "file");
                // The extension is the text after the last dot, lowercased, so Report.PDF gives
                // pdf; a name without a dot or an unknown extension ends up as
                // application/octet-stream.
                String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
                String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                document.mime_type = mime == null ? "application/octet-stream" : mime;
                TLRPC.TL_documentAttributeFilename filename = new TLRPC.TL_documentAttributeFilename();
                filename.file_name = name;
                document.attributes.add(filename);
            } else if ("AUDIO".equals(type)) {
                document.id = attachment.optLong("audioId");
                document.mime_type = "audio/ogg";
                document.attributes.add(MaxVoice.attribute(attachment));
            } else {
                document.id = attachment.optLong("videoId");
                document.mime_type = "video/mp4";
                TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
                video.w = width;
                video.h = height;
                // Duration arrives in milliseconds: 2500 becomes 2.5 seconds, and a negative value
                // becomes 0.
                video.duration = Math.max(0, attachment.optDouble("duration", 0) / 1000.0);
                // A videoType of 1 marks a round video message.
                video.round_message = attachment.optInt("videoType") == 1;
                video.supports_streaming = true;
                document.attributes.add(video);
                TLRPC.PhotoSize thumb = new TLRPC.TL_photoSize();
                thumb.w = width;
                thumb.h = height;
                thumb.type = "s";
                thumb.location = new TLRPC.TL_fileLocationUnavailable();
                document.thumbs.add(thumb);
                result.params.put("provider", "max");
                // The raw attachment JSON travels with the message so the video can be fetched
                // later.
                result.params.put(PARAM_VIDEO, attachment.toString());
            }
            TLRPC.TL_messageMediaDocument holder = new TLRPC.TL_messageMediaDocument();
            holder.document = document;
            holder.flags = 1;
            result.media = holder;
            return;
        }
    }

    /**
     * The same account, chat and message always return the same id, from any source.
     */
    private static int id(String account, long chat, String message) {
        return IDS.computeIfAbsent(account + ":" + chat + ":" + message, key -> NEXT.getAndIncrement());
    }

    /**
     * Falls back to the numeric user id when the user is neither the account itself nor a known
     * contact.
     */
    private static String sender(MaxModels.Account account, long user) {
        if (user == account.self) return account.name;
        MaxModels.Contact contact = account.contacts.get(user);
        return contact == null ? Long.toString(user) : contact.name;
    }

    /** One line for the message: its text, or what its first attachment is. */
    public static String summary(MaxModels.Message message) {
        if (message == null) return "";
        if (!message.text.isEmpty()) return message.text;
        for (int i = 0; i < message.attachments.length(); i++) {
            JSONObject attachment = message.attachments.optJSONObject(i);
            String type = attachment == null ? "" : attachment.optString("_type");
            switch (type) {
                case "PHOTO":
                    return LocaleController.getString(R.string.AttachPhoto);
                case "VIDEO":
                    return LocaleController.getString(R.string.AttachVideo);
                case "AUDIO":
                    return LocaleController.getString(R.string.AttachAudio);
                case "STICKER":
                    return LocaleController.getString(R.string.MaxSticker);
                case "FILE":
                    // A file without a name falls back to the localized document label.
                    return attachment.optString("name", LocaleController.getString(R.string.AttachDocument));
                default:
                    break;
            }
        }
        // With no text and no known attachment, the quoted text is used.
        return message.quote();
    }

    /** Whether the object was built for this chat of this account. */
    public static boolean belongs(MessageObject object, String account, long chat) {
        // The chat is compared as a decimal string because create stores it that way.
        return owns(object) && account != null && account.equals(object.messageOwner.params.get(PARAM_ACCOUNT))
                && Long.toString(chat).equals(object.messageOwner.params.get(PARAM_CHAT));
    }

    /** Whether the object was built by a Max chat source. */
    public static boolean owns(MessageObject object) {
        // Only objects built by create carry the account param.
        return object != null && object.messageOwner != null && object.messageOwner.params != null
                && object.messageOwner.params.containsKey(PARAM_ACCOUNT);
    }
}
