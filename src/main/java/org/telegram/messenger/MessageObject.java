package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A message of an account as the screens and the media code handle it: its kind, its texts and
 * playback state, and (in {@link GroupedMessages}) the layout of the album it belongs to.
 */
public class MessageObject {
    public static final int TYPE_TEXT = 0, TYPE_PHOTO = 1, TYPE_VOICE = 2, TYPE_VIDEO = 3, TYPE_GEO = 4, TYPE_ROUND_VIDEO = 5,
            TYPE_GIF = 8, TYPE_FILE = 9, TYPE_CONTACT = 12, TYPE_STICKER = 13, TYPE_MUSIC = 14, TYPE_POLL = 17, TYPE_TODO = 18;
    public static final int POSITION_FLAG_LEFT = 1, POSITION_FLAG_RIGHT = 2, POSITION_FLAG_TOP = 4, POSITION_FLAG_BOTTOM = 8;
    /** {@code ttl_seconds} of media that may be opened once. */
    public static final int VIEW_ONCE = Integer.MAX_VALUE;

    public int currentAccount;
    public TLRPC.Message messageOwner;
    public VideoEditedInfo videoEditedInfo;
    public int type;
    public CharSequence messageText, caption;
    public MessageObject replyMessageObject;
    public String customName, customReplyName;
    public boolean forceUpdate, mediaExists, attachPathExists, reactionsChanged, translated, summarized, isMediaSpoilersRevealed;
    public boolean isStoryPush, isReactionPush, isStoryReactionPush;
    /** When set, decides {@link #isOutOwner()} instead of the message's {@code out} flag. */
    public Boolean isOutOwnerCached;
    /** Set on messages built from a sponsored message; marks them as ads. */
    public byte[] sponsoredId;
    public long eventId;
    public float audioProgress;
    public int audioProgressSec, audioPlayerDuration;
    // Names and kind kept with a notification's message when it is stored without the chat.
    public String localName, localUserName;
    public int localType;
    public boolean localChannel;
    // Cache of MessageTranslation's key for this text and owner.
    public String directTranslationKey, directTranslationSource;
    public long directTranslationOwner, directTranslationRevision;

    public MessageObject(int account, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = account;
        messageOwner = message;
        type = typeOf(message);
        messageText = message.message != null ? message.message : "";
        MessageTranslation.applyCached(this, true);
        generateCaption();
        if (checkMediaExists) checkMediaExistance(false);
    }

    private static int typeOf(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        if (media == null || media instanceof TLRPC.TL_messageMediaEmpty || media instanceof TLRPC.TL_messageMediaWebPage) return TYPE_TEXT;
        if (media instanceof TLRPC.TL_messageMediaPhoto) return TYPE_PHOTO;
        if (media instanceof TLRPC.TL_messageMediaGeo || media instanceof TLRPC.TL_messageMediaGeoLive || media instanceof TLRPC.TL_messageMediaVenue) return TYPE_GEO;
        if (media instanceof TLRPC.TL_messageMediaContact) return TYPE_CONTACT;
        if (media instanceof TLRPC.TL_messageMediaPoll) return TYPE_POLL;
        if (media instanceof TLRPC.TL_messageMediaToDo) return TYPE_TODO;
        TLRPC.Document document = media.document;
        if (document == null) return TYPE_TEXT;
        if (isStickerDocument(document)) return TYPE_STICKER;
        if (isVoiceDocument(document)) return TYPE_VOICE;
        if (isMusicDocument(document)) return TYPE_MUSIC;
        if (isRoundVideoDocument(document)) return TYPE_ROUND_VIDEO;
        if (isGifDocument(document)) return TYPE_GIF;
        if (isVideoDocument(document)) return TYPE_VIDEO;
        return TYPE_FILE;
    }

    // ─── Static helpers over TLRPC ───────────────────────────────────────

    public static TLRPC.MessageMedia getMedia(TLRPC.Message message) {
        return message == null ? null : message.media;
    }

    public static TLRPC.Document getDocument(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        return media == null ? null : media.document;
    }

    /** The dialog of a message: its stored {@code dialog_id}, else the chat, else the other user of a private chat. */
    public static long getDialogId(TLRPC.Message message) {
        if (message.dialog_id != 0) return message.dialog_id;
        TLRPC.Peer peer = message.peer_id;
        if (peer == null) return 0;
        if (peer.user_id == 0) return DialogObject.getPeerDialogId(peer);
        if (!message.out && message.from_id != null && message.from_id.user_id != 0) return message.from_id.user_id;
        return peer.user_id;
    }

    /** The forum topic of a message: the thread top it replies into, 0 outside forums or threads. */
    public static int getTopicId(int account, TLRPC.Message message, boolean forum) {
        if (!forum || message == null || message.reply_to == null) return 0;
        return message.reply_to.reply_to_top_id != 0 ? message.reply_to.reply_to_top_id : message.reply_to.reply_to_msg_id;
    }

    public static boolean isVoiceMessage(TLRPC.Message message) {
        return isVoiceDocument(getDocument(message));
    }

    public static boolean isStickerDocument(TLRPC.Document document) {
        return attribute(document, TLRPC.TL_documentAttributeSticker.class) != null;
    }

    /** A custom emoji usable without premium. */
    public static boolean isFreeEmoji(TLRPC.Document document) {
        TLRPC.DocumentAttribute emoji = attribute(document, TLRPC.TL_documentAttributeCustomEmoji.class);
        return emoji != null && emoji.free;
    }

    static boolean isVoiceDocument(TLRPC.Document document) {
        TLRPC.DocumentAttribute audio = attribute(document, TLRPC.TL_documentAttributeAudio.class);
        return audio != null && audio.voice;
    }

    static boolean isMusicDocument(TLRPC.Document document) {
        TLRPC.DocumentAttribute audio = attribute(document, TLRPC.TL_documentAttributeAudio.class);
        return audio != null && !audio.voice;
    }

    static boolean isRoundVideoDocument(TLRPC.Document document) {
        TLRPC.DocumentAttribute video = attribute(document, TLRPC.TL_documentAttributeVideo.class);
        return video != null && video.round_message;
    }

    /** An animation: marked animated and sent as mp4 or gif. */
    public static boolean isGifDocument(TLRPC.Document document) {
        return attribute(document, TLRPC.TL_documentAttributeAnimated.class) != null && document.mime_type != null
                && (document.mime_type.equals("video/mp4") || document.mime_type.equals("image/gif"));
    }

    public static boolean isVideoDocument(TLRPC.Document document) {
        return attribute(document, TLRPC.TL_documentAttributeVideo.class) != null && !isRoundVideoDocument(document)
                && !isGifDocument(document) && !isStickerDocument(document);
    }

    private static TLRPC.DocumentAttribute attribute(TLRPC.Document document, Class<? extends TLRPC.DocumentAttribute> kind) {
        if (document == null || document.attributes == null) return null;
        for (TLRPC.DocumentAttribute attribute : document.attributes) if (kind.isInstance(attribute)) return attribute;
        return null;
    }

    // ─── The message ─────────────────────────────────────────────────────

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    public long getGroupId() {
        return messageOwner.grouped_id;
    }

    public boolean isOutOwner() {
        return isOutOwnerCached != null ? isOutOwnerCached : messageOwner.out;
    }

    public TLRPC.Document getDocument() {
        return getDocument(messageOwner);
    }

    public TLRPC.Photo getPhoto() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media == null ? null : media.photo;
    }

    public boolean isPhoto() {
        return getMedia(messageOwner) instanceof TLRPC.TL_messageMediaPhoto && getPhoto() != null;
    }

    public boolean isVoice() {
        return isVoiceDocument(getDocument());
    }

    public boolean isMusic() {
        return isMusicDocument(getDocument());
    }

    public boolean isRoundVideo() {
        return isRoundVideoDocument(getDocument());
    }

    public boolean isGif() {
        return isGifDocument(getDocument());
    }

    public boolean isVideo() {
        return isVideoDocument(getDocument());
    }

    public boolean isSticker() {
        return isStickerDocument(getDocument());
    }

    public boolean isAnimatedSticker() {
        return isAnimatedStickerDocument(getDocument(), true);
    }

    /** A vector animated sticker; allowWithoutSet has no effect, as stickers here need no set. */
    public static boolean isAnimatedStickerDocument(TLRPC.Document document, boolean allowWithoutSet) {
        return isStickerDocument(document) && "application/x-tgsticker".equals(document.mime_type);
    }

    public static boolean isVideoSticker(TLRPC.Document document) {
        return isStickerDocument(document) && "video/webm".equals(document.mime_type);
    }

    public boolean isLiveLocation() {
        return getMedia(messageOwner) instanceof TLRPC.TL_messageMediaGeoLive;
    }

    public boolean isSponsored() {
        return sponsoredId != null;
    }

    /** Media the sender hid behind a spoiler; {@link #isMediaSpoilersRevealed} says whether the user uncovered it. */
    public boolean isHiddenSensitive() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media != null && media.spoiler;
    }

    public boolean isVoiceOnce() {
        return isVoice() && messageOwner.media.ttl_seconds == VIEW_ONCE;
    }

    public boolean isRoundOnce() {
        return isRoundVideo() && messageOwner.media.ttl_seconds == VIEW_ONCE;
    }

    /** Self-destructing: media with a timer or to be opened once. */
    public boolean isEphemeral() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media != null && media.ttl_seconds != 0;
    }

    /** Photos and videos of secret chats and timed media are kept encrypted on disk. */
    public boolean shouldEncryptPhotoOrVideo() {
        return (isPhoto() || isVideo() || isRoundVideo()) && (DialogObject.isEncryptedDialog(getDialogId()) || isEphemeral());
    }

    /** The duration in seconds of an audio or video document, 0 otherwise. */
    public double getDuration() {
        TLRPC.Document document = getDocument();
        TLRPC.DocumentAttribute attribute = attribute(document, TLRPC.TL_documentAttributeAudio.class);
        if (attribute == null) attribute = attribute(document, TLRPC.TL_documentAttributeVideo.class);
        return attribute == null ? 0 : attribute.duration;
    }

    public String getMusicAuthor(boolean singleLine) {
        TLRPC.DocumentAttribute audio = attribute(getDocument(), TLRPC.TL_documentAttributeAudio.class);
        if (audio != null && !TextUtils.isEmpty(audio.performer)) return audio.performer;
        return customName;
    }

    public void applyNewText(String text) {
        messageText = text != null ? text : "";
    }

    /** A media message shows its text as the caption. */
    public void generateCaption() {
        caption = type != TYPE_TEXT && !TextUtils.isEmpty(messageText) ? messageText : null;
    }

    /** Shows the translated text when {@link #translated} and a translation is present, else the original. */
    public boolean updateTranslation(boolean force) {
        // A translation made on this device (MessageTranslation) comes first.
        Boolean direct = MessageTranslation.applyCached(this, force);
        if (direct != null) return force || direct;
        CharSequence before = messageText;
        String text = translated && messageOwner.translatedText != null ? messageOwner.translatedText.text : messageOwner.message;
        applyNewText(text);
        generateCaption();
        return force || !TextUtils.equals(before, messageText);
    }

    public void resetPlayingProgress() {
        audioProgress = 0;
        audioProgressSec = 0;
    }

    // ─── Send state and permissions (overridden by local messages) ───────

    public boolean isSending() {
        return messageOwner.send_state == 1 && messageOwner.id < 0;
    }

    public boolean isAwaitingDelivery() {
        return isSending();
    }

    public boolean isSent() {
        return messageOwner.send_state == 0 || messageOwner.id > 0;
    }

    public boolean isSendError() {
        return messageOwner.send_state == 2 && messageOwner.id < 0;
    }

    public void checkMediaExistance(boolean checkOnly) {
        String path = messageOwner.attachPath;
        attachPathExists = !TextUtils.isEmpty(path) && new File(path).isFile();
        mediaExists = attachPathExists;
    }

    public boolean canStreamVideo() {
        return isVideo();
    }

    public boolean canForwardMessage() {
        return !messageOwner.noforwards && messageOwner.action == null && !isSponsored() && !isEphemeral()
                && !org.telegram.owpengram.MeshCreativeProtection.protectsMessage(currentAccount, this);
    }

    public boolean canDeleteMessage(boolean inScheduledMode, TLRPC.Chat chat) {
        return !isSponsored() && (chat == null || chat.creator || isOutOwner() || !ChatObject.isChannel(chat));
    }

    public boolean canEditMessage(TLRPC.Chat chat) {
        return isOutOwner() && messageOwner.action == null && !isSponsored() && !isEphemeral()
                && (type == TYPE_TEXT || type == TYPE_PHOTO || type == TYPE_VIDEO || type == TYPE_FILE || type == TYPE_MUSIC)
                && (chat == null || ChatObject.canSendMessages(chat));
    }

    // ─── Albums ──────────────────────────────────────────────────────────

    /** The place of one album item: its columns and rows, its width in spans of 1000 and its height. */
    public static class GroupedMessagePosition {
        public int minX, maxX, minY, maxY;
        public int spanSize;
        /** Height as a fraction of half the larger screen side. */
        public float ph;
        public int flags;
        /** For an item spanning several rows, the heights of those rows. */
        public float[] siblingHeights;
        /** The item that ends the album and carries its time. */
        public boolean last;
    }

    /** The messages of one group id and their album layout. */
    public static class GroupedMessages {
        public static final int MAX_ITEMS = 10;
        /** Album width as a fraction of half the larger screen side, the unit of {@code ph}. */
        static final float WIDTH = 0.75f;

        public long groupId;
        public boolean hasCaption;
        public final ArrayList<MessageObject> messages = new ArrayList<>();
        public final ArrayList<GroupedMessagePosition> posArray = new ArrayList<>();
        public final HashMap<MessageObject, GroupedMessagePosition> positions = new HashMap<>();
        public final TransitionParams transitionParams = new TransitionParams();

        /** Bounds of the album's cells drawn in the current frame, merged by the list. */
        public static class TransitionParams {
            public int left, top, right, bottom;
            public boolean pinnedTop, pinnedBotton, drawCaptionLayout;
            /** The cell that draws the album background in the current frame. */
            public org.telegram.ui.Cells.ChatMessageCell cell;
        }

        /**
         * Lays out the first {@link #MAX_ITEMS} messages, in id order, into rows by their aspect
         * ratios: {@code posArray.get(i)} places {@code messages.get(i)}. A tall first item of 3 or 4
         * takes the left column beside the others stacked; otherwise items fill rows of up to 4
         * whose widths follow the ratios, every row spanning all 1000 spans.
         */
        public void calculate() {
            posArray.clear();
            positions.clear();
            messages.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
            int count = Math.min(messages.size(), MAX_ITEMS);
            hasCaption = false;
            if (count == 0) return;
            float[] ratios = new float[count];
            for (int i = 0; i < count; i++) {
                MessageObject message = messages.get(i);
                ratios[i] = Math.max(0.5f, Math.min(2f, aspect(message)));
                hasCaption |= !TextUtils.isEmpty(message.caption);
                GroupedMessagePosition position = new GroupedMessagePosition();
                posArray.add(position);
                positions.put(message, position);
            }
            int[] left = new int[count];
            int[] right = new int[count];
            int lastRow;
            if ((count == 3 || count == 4) && ratios[0] < 0.8f) {
                float inverse = 0;
                for (int i = 1; i < count; i++) inverse += 1 / ratios[i];
                float height = WIDTH / (ratios[0] + 1 / inverse);
                int split = Math.round(1000 * ratios[0] * height / WIDTH);
                float rightWidth = WIDTH - ratios[0] * height;
                GroupedMessagePosition tall = posArray.get(0);
                tall.maxY = count - 2;
                tall.ph = height;
                tall.siblingHeights = new float[count - 1];
                right[0] = split;
                for (int i = 1; i < count; i++) {
                    GroupedMessagePosition p = posArray.get(i);
                    p.minY = p.maxY = i - 1;
                    p.ph = tall.siblingHeights[i - 1] = rightWidth / ratios[i];
                    left[i] = split;
                    right[i] = 1000;
                }
                lastRow = count - 2;
            } else {
                int[] rowSizes = rows(ratios);
                int start = 0;
                for (int row = 0; row < rowSizes.length; row++) {
                    float sum = 0;
                    for (int i = start; i < start + rowSizes[row]; i++) sum += ratios[i];
                    float acc = 0;
                    for (int i = start; i < start + rowSizes[row]; i++) {
                        GroupedMessagePosition p = posArray.get(i);
                        p.minY = p.maxY = row;
                        p.ph = WIDTH / sum;
                        left[i] = Math.round(1000 * acc / sum);
                        acc += ratios[i];
                        right[i] = i == start + rowSizes[row] - 1 ? 1000 : Math.round(1000 * acc / sum);
                    }
                    start += rowSizes[row];
                }
                lastRow = rowSizes.length - 1;
            }
            // Columns are the distinct left edges of all items, so an item crossing an edge of
            // another row spans several columns.
            int[] columns = java.util.Arrays.stream(left).distinct().sorted().toArray();
            for (int i = 0; i < count; i++) {
                GroupedMessagePosition p = posArray.get(i);
                p.spanSize = right[i] - left[i];
                p.minX = java.util.Arrays.binarySearch(columns, left[i]);
                p.maxX = p.minX;
                while (p.maxX + 1 < columns.length && columns[p.maxX + 1] < right[i]) p.maxX++;
                p.flags = (left[i] == 0 ? POSITION_FLAG_LEFT : 0) | (right[i] == 1000 ? POSITION_FLAG_RIGHT : 0)
                        | (p.minY == 0 ? POSITION_FLAG_TOP : 0) | (p.maxY == lastRow ? POSITION_FLAG_BOTTOM : 0);
                p.last = i == count - 1;
            }
        }

        /** Row sizes: 2 items side by side unless both are wide, 3 as one over two, more greedily up to a row ratio of 2.2 and 4 items, never ending on a lone item. */
        private static int[] rows(float[] ratios) {
            int count = ratios.length;
            if (count == 1) return new int[]{1};
            if (count == 2) return ratios[0] > 1.2f && ratios[1] > 1.2f ? new int[]{1, 1} : new int[]{2};
            if (count == 3) return new int[]{1, 2};
            ArrayList<Integer> sizes = new ArrayList<>();
            int size = 0;
            float sum = 0;
            for (float ratio : ratios) {
                size++;
                sum += ratio;
                if (sum >= 2.2f || size == 4) {
                    sizes.add(size);
                    size = 0;
                    sum = 0;
                }
            }
            if (size > 0) sizes.add(size);
            int last = sizes.size() - 1;
            if (sizes.get(last) == 1) {
                if (sizes.get(last - 1) > 2) {
                    sizes.set(last - 1, sizes.get(last - 1) - 1);
                    sizes.set(last, 2);
                } else {
                    sizes.set(last - 1, sizes.get(last - 1) + 1);
                    sizes.remove(last);
                }
            }
            return sizes.stream().mapToInt(Integer::intValue).toArray();
        }

        /** Width over height of a photo's largest size or a video's frame; 1 when unknown. */
        static float aspect(MessageObject message) {
            int w = 0, h = 0;
            TLRPC.Photo photo = message.getPhoto();
            if (photo != null) {
                for (TLRPC.PhotoSize size : photo.sizes) {
                    if (size != null && size.w * size.h > w * h) {
                        w = size.w;
                        h = size.h;
                    }
                }
            }
            TLRPC.Document document = message.getDocument();
            if (document != null) {
                for (TLRPC.DocumentAttribute attribute : document.attributes) {
                    if ((attribute instanceof TLRPC.TL_documentAttributeVideo || attribute instanceof TLRPC.TL_documentAttributeImageSize) && attribute.h > 0) {
                        w = attribute.w;
                        h = attribute.h;
                    }
                }
            }
            return w > 0 && h > 0 ? (float) w / h : 1f;
        }
    }
}
