/*
 * Turns nearby-message JSON envelopes into MessageObjects for one chat. An instance maps string
 * keys to stable numeric ids drawn from a process-wide counter, so a message, its replies and its
 * sender reuse the same ids across calls. setConversation must run before create, because peer,
 * party and group are copied into every message's params and used to find an existing voice
 * message. create fills a TL_message from the envelope's text, album, entities and kind-specific
 * media, plus geo, poll, forward and reply data. It wraps the message in a MessageObject subclass
 * that reads send state from send_state and refuses forwarding, editing and deleting. Static
 * helpers later update delivery state, reactions and reply links on objects already built.
 */
package org.telegram.messenger.nearby;

import android.util.Base64;

import java.util.Objects;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;

/** Builds MessageObjects for nearby messages from their JSON content. */
public final class NearbyMessageObject {
    /**
     * Per-instance key-to-id map with no locking; the shared AtomicInteger below keeps ids
     * distinct even between instances.
     */
    private final HashMap<String, Integer> ids = new HashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private String peer = "", party = "", group = "";

    public void setConversation(String peer, String party, String group) {
        this.peer = peer;
        this.party = party;
        this.group = group;
    }

    public static void setDelivery(MessageObject message, int deliveredCount, boolean retrying) {
        if (!message.isOutOwner()) return;
        // Any delivery means sent (0); otherwise retrying means error (2, which isSendError
        // reports) and not retrying means awaiting (1). Example: deliveredCount 0, retrying false
        // gives 1.
        message.messageOwner.send_state = deliveredCount > 0 ? 0 : retrying ? 2 : 1;
        // Stays unread until at least two deliveries: a count of 1 keeps it unread, 2 clears it.
        message.messageOwner.unread = deliveredCount < 2;
    }

    public static Emoji.EmojiDrawable reactionDrawable(String emoticon) {
        Emoji.EmojiDrawable drawable = Emoji.getEmojiDrawable(emoticon);
        // Retries without the U+FE0F variation selector when the exact sequence has no drawable.
        if (drawable == null) drawable = Emoji.getEmojiDrawable(emoticon.replace("\ufE0F", ""));
        if (drawable != null) drawable.preload();
        return drawable;
    }

    public static String selectedReaction(MessageObject message) {
        // Returns an empty string, never null, when there is no message, no reactions or no chosen
        // emoji reaction.
        if (message == null || message.messageOwner.reactions == null) return "";
        for (TLRPC.ReactionCount count : message.messageOwner.reactions.results) {
            if (count.chosen && count.reaction instanceof TLRPC.TL_reactionEmoji) return ((TLRPC.TL_reactionEmoji) count.reaction).emoticon;
        }
        return "";
    }

    public static void setReactions(MessageObject message, Map<String, Integer> counts, String self) {
        message.reactionsChanged = true;
        // Cleared first, so an empty map removes every reaction; reactionsChanged is set in both
        // cases.
        message.messageOwner.reactions = null;
        if (counts.isEmpty()) return;
        message.messageOwner.reactions = new TLRPC.TL_messageReactions();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            TLRPC.ReactionCount count = new TLRPC.TL_reactionCount();
            TLRPC.TL_reactionEmoji reaction = new TLRPC.TL_reactionEmoji();
            reaction.emoticon = entry.getKey();
            count.reaction = reaction;
            count.count = entry.getValue();
            // Only the entry equal to self is chosen; it also gets flag bit 1 and chosen_order 0.
            count.chosen = reaction.emoticon.equals(self);
            // Called only to preload the emoji drawable; the return value is not needed here.
            reactionDrawable(reaction.emoticon);
            if (count.chosen) {
                count.flags |= 1;
                count.chosen_order = 0;
            }
            message.messageOwner.reactions.results.add(count);
        }
    }

    public void bindReply(MessageObject reply, MessageObject parent) {
        if (reply == null || parent == null || reply.messageOwner.reply_to == null) return;
        // forceUpdate is raised only when the linked parent or its display name actually changes,
        // then the link and reply id are overwritten.
        if (reply.replyMessageObject != parent || !Objects.equals(reply.customReplyName, parent.customName)) reply.forceUpdate = true;
        reply.replyMessageObject = parent;
        reply.customReplyName = parent.customName;
        reply.messageOwner.reply_to.reply_to_msg_id = parent.getId();
    }

    /**
     * Returns the id already assigned to key, or takes the next counter value and remembers it;
     * the first call ever returns 1.
     */
    public int id(String key) {
        Integer id = ids.get(key);
        if (id != null) return id;
        id = nextId.getAndIncrement();
        ids.put(key, id);
        return id;
    }
    public MessageObject create(int account, String key, String sender, long createdAt, JSONObject envelope, boolean local, File media) {
        // A voice message already known for this key and conversation is returned as is, and its
        // id is recorded so later id(key) calls agree with it.
        MessageObject voiceAlias = MediaController.findExistingNearbyVoice(account, key, sender, peer, party, group);
        if (voiceAlias != null) {
            ids.put(key, voiceAlias.getId());
            return voiceAlias;
        }
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id(key);
        message.params = new HashMap<>();
        message.params.put("nearby_sender", sender);
        message.params.put("nearby_key", key);
        message.params.put("nearby_peer", peer);
        message.params.put("nearby_party", party);
        message.params.put("nearby_group", group);
        // createdAt is in milliseconds; the message date is in seconds.
        message.date = (int) (createdAt / 1000);
        // The dialog id is the negated chat id, the form chat dialogs use.
        message.dialog_id = -8_000_000_000_001L;
        message.peer_id = new TLRPC.TL_peerChat();
        message.peer_id.chat_id = 8_000_000_000_001L;
        message.from_id = new TLRPC.TL_peerUser();
        // Each sender gets its own id through the "peer:" key, offset by 8_000_000_000_000; the
        // first sender seen in a fresh process, with id 1, becomes 8_000_000_000_001.
        message.from_id.user_id = id("peer:" + sender) + 8_000_000_000_000L;
        message.flags = TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.out = local;
        // Outgoing messages start unread; setDelivery clears this after two deliveries.
        message.unread = local;
        message.media_unread = false;
        message.message = envelope.optString("text");
        // A non-zero group id marks an album member, and only then are the album name, index and
        // caption stored.
        message.grouped_id = NearbyMediaAlbum.groupId(sender, envelope);
        if (message.grouped_id != 0) {
            message.params.put("nearby_album", envelope.optString("album"));
            message.params.put("nearby_album_index", Integer.toString(envelope.optInt("album_index")));
            message.params.put("nearby_album_caption", envelope.optString("album_caption"));
        }
        try {
            // Any failure while building entities is swallowed, leaving the entities unset.
            message.entities = NearbyEmojiBundle.entities(account, envelope, media);
            if (!message.entities.isEmpty()) message.flags |= TLRPC.MESSAGE_FLAG_HAS_ENTITIES;
        } catch (Exception ignored) {}
        // attachPath stays empty for emoji media or when the media file is missing; the
        // constructed object derives mediaExists from this.
        message.attachPath = "emoji".equals(envelope.optString("media")) ? "" : media != null && media.isFile() ? media.getAbsolutePath() : "";
        if ("media".equals(envelope.optString("kind"))) {
            String kind = envelope.optString("media");
            // Dimensions default to 480 and are clamped to 1..8192; w 0 becomes 1 and w 10000
            // becomes 8192.
            int width = Math.max(1, Math.min(8192, envelope.optInt("w", 480)));
            int height = Math.max(1, Math.min(8192, envelope.optInt("h", 480)));
            if ("image".equals(kind)) {
                TLRPC.MessageMedia media_object = new TLRPC.TL_messageMediaPhoto();
                TLRPC.Photo photo = new TLRPC.TL_photo();
                photo.id = message.id;
                photo.file_reference = new byte[0];
                TLRPC.PhotoSize size = new TLRPC.TL_photoSize();
                size.w = width;
                size.h = height;
                size.type = "x";
                // The envelope size is read as long and cast to int for the photo size.
                size.size = (int) envelope.optLong("size");
                size.location = new TLRPC.TL_fileLocationUnavailable();
                photo.sizes.add(size);
                media_object.photo = photo;
                media_object.flags = 1;
                message.media = media_object;
            } else if ("emoji".equals(kind)) {
                message.media = new TLRPC.TL_messageMediaEmpty();
            } else {
                // Only stickers and gifs with a file present get a NearbyLocalDocument, which
                // NearbyMediaAssets.load then uses directly instead of downloading.
                TLRPC.Document document = media != null && media.isFile() && Arrays.asList("sticker", "gif").contains(kind) ? new NearbyLocalDocument(media) : new TLRPC.TL_document();
                document.id = message.id;
                document.size = envelope.optLong("size");
                document.file_reference = new byte[0];
                // An explicit "mime" wins; otherwise voice maps to audio/ogg, audio to audio/mpeg,
                // file to application/octet-stream, and every other kind to video/mp4.
                document.mime_type = envelope.optString("mime", "voice".equals(kind) ? "audio/ogg" : "audio".equals(kind) ? "audio/mpeg" : "file".equals(kind) ? "application/octet-stream" : "video/mp4");
                if ("voice".equals(kind) || "audio".equals(kind)) {
                    TLRPC.TL_documentAttributeAudio voice = new TLRPC.TL_documentAttributeAudio();
                    voice.voice = "voice".equals(kind);
                    if (!voice.voice) {
                        voice.title = envelope.optString("title", envelope.optString("name"));
                        voice.performer = envelope.optString("artist");
                        // Bits 1 and 2 are set together, since music always gets a title (falling
                        // back to "name") and a performer.
                        voice.flags |= 1 | 2;
                    }
                    // Duration is clamped to 0..86400 seconds and rounded up, so 3.2 becomes 4; a
                    // missing value reads as NaN, and the int cast turns it into 0.
                    voice.duration = (int) Math.ceil(Math.max(0, Math.min(86400, envelope.optDouble("duration"))));
                    String waveform = envelope.optString("waveform");
                    // Waveforms longer than 256 characters are skipped; if decoding throws, no
                    // waveform is kept and bit 4 stays clear.
                    if (!waveform.isEmpty() && waveform.length() <= 256) {
                        try {
                            voice.waveform = Base64.decode(waveform, Base64.NO_WRAP);
                            voice.flags |= 4;
                        } catch (Exception ignored) {}
                    }
                    document.attributes.add(voice);
                } else if ("sticker".equals(kind)) {
                    TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
                    sticker.alt = envelope.optString("alt");
                    sticker.stickerset = new TLRPC.TL_inputStickerSetEmpty();
                    document.attributes.add(sticker);
                    TLRPC.TL_documentAttributeImageSize dimensions = new TLRPC.TL_documentAttributeImageSize();
                    dimensions.w = width;
                    dimensions.h = height;
                    document.attributes.add(dimensions);
                } else if (!"file".equals(kind)) {
                    TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
                    video.w = width;
                    video.h = height;
                    video.duration = Math.max(0, Math.min(86400, envelope.optDouble("duration")));
                    video.round_message = "round".equals(kind);
                    video.supports_streaming = false;
                    document.attributes.add(video);
                    TLRPC.PhotoSize thumb = new TLRPC.TL_photoSize();
                    thumb.w = width;
                    thumb.h = height;
                    thumb.type = "s";
                    thumb.location = new TLRPC.TL_fileLocationUnavailable();
                    document.thumbs.add(thumb);
                }
                if ("gif".equals(kind)) document.attributes.add(new TLRPC.TL_documentAttributeAnimated());
                // Plain files with an image mime type also get image dimensions and a thumbnail
                // placeholder.
                if ("file".equals(kind) && document.mime_type.startsWith("image/")) {
                    TLRPC.TL_documentAttributeImageSize dimensions = new TLRPC.TL_documentAttributeImageSize();
                    dimensions.w = width;
                    dimensions.h = height;
                    document.attributes.add(dimensions);
                    TLRPC.PhotoSize thumb = new TLRPC.TL_photoSize();
                    thumb.w = width;
                    thumb.h = height;
                    thumb.type = "s";
                    thumb.location = new TLRPC.TL_fileLocationUnavailable();
                    document.thumbs.add(thumb);
                }
                if ("file".equals(kind) || "audio".equals(kind)) {
                    TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
                    name.file_name = envelope.optString("name", "attachment");
                    document.attributes.add(name);
                }
                TLRPC.MessageMedia media_object = new TLRPC.TL_messageMediaDocument();
                media_object.document = document;
                media_object.flags = 1;
                message.media = media_object;
            }
        } else if ("geo".equals(envelope.optString("kind"))) {
            TLRPC.GeoPoint geo = new TLRPC.TL_geoPoint();
            geo.lat = envelope.optDouble("lat");
            geo._long = envelope.optDouble("lon");
            geo.accuracy_radius = Math.max(0, (int) envelope.optDouble("accuracy"));
            geo.flags = 1;
            if (envelope.optBoolean("live")) {
                TLRPC.TL_messageMediaGeoLive live = new TLRPC.TL_messageMediaGeoLive();
                live.geo = geo;
                // Remaining live period in seconds, rounded up and clamped to one day.
                live.period = (int) Math.max(1, Math.min(86400, (envelope.optLong("until") - createdAt + 999) / 1000));
                // edit_date comes from "at", or from createdAt when it is absent, converted to
                // seconds.
                message.edit_date = (int) (envelope.optLong("at", createdAt) / 1000);
                message.flags |= 0x8000;
                message.media = live;
            } else {
                TLRPC.TL_messageMediaGeo static_geo = new TLRPC.TL_messageMediaGeo();
                static_geo.geo = geo;
                message.media = static_geo;
            }
        } else if ("poll".equals(envelope.optString("kind"))) {
            TLRPC.TL_messageMediaPoll poll = new TLRPC.TL_messageMediaPoll();
            poll.poll = new TLRPC.TL_poll();
            poll.poll.id = message.id;
            poll.poll.public_voters = true;
            poll.poll.question = new TLRPC.TL_textWithEntities();
            poll.poll.question.text = envelope.optString("question");
            JSONArray options = envelope.optJSONArray("options");
            if (options != null) for (int i = 0; i < options.length(); i++) {
                TLRPC.TL_pollAnswer answer = new TLRPC.TL_pollAnswer();
                answer.text = new TLRPC.TL_textWithEntities();
                answer.text.text = options.optString(i);
                // Each answer's option bytes hold its index in the options array.
                answer.option = new byte[]{(byte) i};
                poll.poll.answers.add(answer);
            }
            poll.results = new TLRPC.TL_pollResults();
            poll.results.flags = 6;
            message.media = poll;
        } else message.media = new TLRPC.TL_messageMediaEmpty();
        NearbyAttachments.project(message, envelope, NearbySession.get().identity());

        if (!envelope.optString("forward_name").isEmpty()) {
            message.fwd_from = new TLRPC.TL_messageFwdHeader();
            message.fwd_from.from_name = envelope.optString("forward_name");
            // The forward date falls back to the message's own creation time and is stored in
            // seconds.
            message.fwd_from.date = (int) (envelope.optLong("forward_date", createdAt) / 1000);
            message.fwd_from.flags = 32;
            message.flags |= 0x00000004;
        }
        if (media != null && media.isFile() && !"emoji".equals(envelope.optString("media"))) {
            // An image is its own preview; other media look up a mesh preview by the envelope
            // hash, which is stored only if non-empty.
            File thumbnail = "image".equals(envelope.optString("media")) ? media : NearbySession.get().mesh.preview(envelope.optString("hash"));
            if (thumbnail.isFile() && thumbnail.length() > 0) message.params.put("nearby_preview", thumbnail.getAbsolutePath());
        }

        MessageObject object = new MessageObject(account, message, true, false) {
            @Override public boolean isSending() { return false; }
            // isSending is always false; send_state 1 means awaiting, 2 means error, and any other
            // value counts as sent.
            @Override public boolean isAwaitingDelivery() { return messageOwner.send_state == 1; }
            @Override public boolean isSent() { return messageOwner.send_state != 2; }
            @Override public boolean isSendError() { return messageOwner.send_state == 2; }

            @Override
            public void checkMediaExistance(boolean checkOnly) {
                // Media existence is decided solely by attachPath pointing at an existing file,
                // with no download lookup.
                mediaExists = messageOwner.attachPath != null && !messageOwner.attachPath.isEmpty() && new File(messageOwner.attachPath).isFile();
                attachPathExists = mediaExists;
            }

            @Override public boolean canForwardMessage() { return false; }
            @Override public boolean canDeleteMessage(boolean inScoped, TLRPC.Chat chat) { return false; }
            @Override public boolean canEditMessage(TLRPC.Chat chat) { return false; }
            @Override public String getMusicAuthor(boolean singleLine) {
                if (!isVoice() && !isRoundVideo()) return super.getMusicAuthor(singleLine);
                if (!singleLine) return null;
                // For voice and round videos, the single-line author is "From you" for local
                // messages, else forward_name, then login, then the sender; multi-line gives null.
                return local ? LocaleController.getString(R.string.FromYou) : envelope.optString("forward_name", envelope.optString("login", sender));
            }
        };
        // The display name prefers the envelope's login and falls back to the raw sender.
        object.customName = envelope.optString("login", sender);
        object.isOutOwnerCached = local;
        object.attachPathExists = object.mediaExists = !message.attachPath.isEmpty();
        if (!envelope.optString("reply").isEmpty()) {
            TLRPC.Message reply = new TLRPC.TL_message();
            // The stub reply gets id(reply key), the same id the replied-to message receives when
            // it is created; bindReply later swaps in the real object.
            reply.id = id(envelope.optString("reply"));
            reply.message = envelope.optString("quote");
            reply.peer_id = message.peer_id;
            reply.from_id = message.from_id;
            object.replyMessageObject = new MessageObject(account, reply, false, false);
            // The reply name falls back to the localized "Reply" label when the envelope has none.
            object.customReplyName = envelope.optString("reply_name", LocaleController.getString(R.string.Reply));
            message.reply_to = new TLRPC.TL_messageReplyHeader();
            message.reply_to.reply_to_msg_id = reply.id;
            message.flags |= 8;
        }
        return object;
    }
}
