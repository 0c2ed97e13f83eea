/*
 * Presents an advertiser campaign's publications as a local, read-only broadcast channel. accept
 * folds each ClientPublications page into an ordered post map and a post-to-message-id map. It
 * also puts a channel record and its full info into MessagesController. register creates or resets
 * one instance per account and campaign and keeps it in a static registry keyed by account and
 * dialog id. Chat screens then call load, which builds messages in select and message from memory,
 * fetches the next older page through the stored cursor when a backward read finds nothing, and
 * posts results on the UI thread through NotificationCenter; download and cancel manage
 * per-message media fetches.
 */
package org.telegram.messenger;

import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ProfileActivity;

public final class ClientAdvertiserChannel {

    /**
     * Offset that pushes synthetic dialog ids below -2^45; the photo and document ids built in
     * message are derived from each channel's distance past it.
     */
    private static final long BASE = 1L << 45;

    /**
     * Keyed by account and dialog id joined with a colon; for example, the first channel on
     * account 0 is stored under "0:-35184372088833".
     */
    private static final Map<String, ClientAdvertiserChannel> sources = new ConcurrentHashMap<>();
    /**
     * Incremented once for each new instance and never reset, so every channel created in the
     * process gets its own dialog id.
     */
    private static long sequence;

    public final int account;
    public final String campaignId;
    public final long dialogId;
    /**
     * Most recently accepted page: its name labels the channel and the audio performer, and
     * present opens at its featured post.
     */
    public ClientPublications.Page page;

    /**
     * Keyed by post id in first-insertion order; select re-sorts by message id, so this order only
     * affects iteration.
     */
    private final LinkedHashMap<String, ClientPublications.Post> posts = new LinkedHashMap<>();
    /**
     * Message id for each post id; it is assigned once and kept across later pages until register
     * clears it.
     */
    private final Map<String, Integer> ids = new HashMap<>();
    /**
     * Pending page fetches keyed by the chat's request id, so a repeated request or a cancel can
     * stop the earlier fetch.
     */
    private final Map<Integer, ClientPublications.Request> requests = new HashMap<>();
    /**
     * Media downloads keyed by the message id written as a decimal string.
     */
    private final Map<String, ClientPublications.Request> downloads = new HashMap<>();
    /**
     * Cursor of the next older page; it is empty once the last page is accepted, and load then
     * reports the end.
     */
    private String cursor;
    /**
     * Counts down from 1000000000, so ids stay positive and below 2^31, and newer posts get larger
     * ids.
     */
    private int nextId = 1000000000;

    private ClientAdvertiserChannel(int account, String campaignId, ClientPublications.Page page) {
        this.account = account;
        this.campaignId = campaignId;
        // The first instance gets -(BASE + 1), the second -(BASE + 2), and so on.
        dialogId = -(BASE + (sequence++) + 1);
        accept(page);
    }

    public static boolean isDialog(long dialogId) {
        // Both bounds are exclusive, so this matches -(BASE + 1) down to -(BASE + 2^30 - 1), which
        // is the range the constructor hands out.
        return dialogId < -BASE && dialogId > -(BASE + (1L << 30));
    }

    public static ClientAdvertiserChannel get(int account, long dialogId) {
        return sources.get(account + ":" + dialogId);
    }

    public static ClientAdvertiserChannel register(int account, String campaignId, ClientPublications.Page page) {
        // Linear scan: a channel for the same account and campaign is emptied and refilled,
        // keeping its dialog id and registry entry.
        for (ClientAdvertiserChannel source : sources.values()) {
            if (source.account == account && source.campaignId.equals(campaignId)) {
                source.posts.clear();
                source.ids.clear();
                // Restarting the counter means a reloaded post can receive a different message id
                // than it had before.
                source.nextId = 1000000000;
                source.accept(page);
                return source;
            }
        }
        ClientAdvertiserChannel source = new ClientAdvertiserChannel(account, campaignId, page);
        sources.put(account + ":" + source.dialogId, source);
        return source;
    }

    public static void open(BaseFragment parent, String campaignId, boolean profile) {
        if (parent == null || parent.getParentActivity() == null) {
            return;
        }
        // Cancelling the spinner stops the chained page fetch through the opening; loading starts
        // from the empty cursor, which asks for the first page.
        AlertDialog progress = new AlertDialog(parent.getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER);
        ClientAdvertiserChannelOpening opening = new ClientAdvertiserChannelOpening(campaignId, parent, profile, progress);
        progress.setOnCancelListener(v -> opening.cancel());
        parent.showDialog(progress);
        opening.next("");
    }

    public static void present(BaseFragment parent, ClientAdvertiserChannel source, boolean profile) {
        Bundle args = new Bundle();
        // Chat screens take the positive channel id, which is the negation of the negative dialog
        // id.
        args.putLong("chat_id", -source.dialogId);
        if (!profile) {
            // Scrolls to the featured post's message, which relies on accept having given that
            // post an id.
            args.putInt("message_id", source.ids.get(source.page.post.id));
        }
        BaseFragment fragment = profile ? new ProfileActivity(args) : new ChatActivity(args);
        fragment.setCurrentAccount(source.account);
        parent.presentFragment(fragment);
    }

    final void accept(ClientPublications.Page page) {
        this.page = page;
        cursor = page.next;
        // Copied so that appending the featured post leaves page.posts untouched.
        ArrayList<ClientPublications.Post> loaded = new ArrayList<>(page.posts);
        // Only on the last page (empty next cursor) is the featured post appended, and only if it
        // has no id yet and is not among this page's posts, so it appears once.
        if (page.next.isEmpty() && !ids.containsKey(page.post.id) && !loaded.stream().anyMatch(post -> post.id.equals(page.post.id))) {
            loaded.add(page.post);
        }
        // Ids are compared as BigInteger because they are decimal strings of any length. On a
        // fresh channel, posts 7, 12 and 9 get 1000000000 for 12, 999999999 for 9 and 999999998
        // for 7.
        loaded.sort((first, second) -> new BigInteger(second.id).compareTo(new BigInteger(first.id)));
        for (ClientPublications.Post post : loaded) {
            if (!ids.containsKey(post.id)) {
                // Later pages keep counting down, so their older posts sit below those already
                // loaded.
                ids.put(post.id, nextId--);
            }
            // Replacing an existing key updates the post but keeps its original position.
            posts.put(post.id, post);
        }
        // The channel record and full info are rebuilt on every accept, so a changed name, contact
        // list or about text replaces the stored one.
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = -dialogId;
        chat.title = page.name;
        chat.broadcast = true;
        chat.photo = new TLRPC.TL_chatPhotoEmpty();
        chat.access_hash = 0;
        MessagesController controller = MessagesController.getInstance(account);
        controller.putChat(chat, false);
        TLRPC.ChatFull full = new TLRPC.TL_channelFull();
        full.id = chat.id;
        full.chat_photo = new TLRPC.TL_photoEmpty();
        full.notify_settings = new TLRPC.TL_peerNotifySettings();
        // Name "Shop" with empty contacts and about "Hi" yields "Shop\n\nHi"; with contacts, a
        // localized heading and the contacts come between the two.
        full.about = page.name +
                (page.contacts.isEmpty() ? "" : "\n\n" + LocaleController.getString(R.string.TgAdvertiserContacts) + "\n" + page.contacts) +
                (page.about.isEmpty() ? "" : "\n\n" + page.about);
        controller.putChatFull(full);
    }

    public static void loadFull(int account, long dialogId, int guid) {
        // Answers only when accept has already stored full info; otherwise nothing is posted and
        // the caller gets no notification.
        TLRPC.ChatFull full = MessagesController.getInstance(account).getChatFull(-dialogId);
        if (full == null) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.chatInfoDidLoad, full, guid, false, false));
    }

    public void load(int count, int offsetId, int direction, int loadIndex, int requestId, int guid) {
        // Only load index 0 is served; any other index gets an empty result marked as the end.
        if (loadIndex != 0) {
            deliver(new ArrayList<>(), count, offsetId, direction, loadIndex, requestId, guid, true);
            return;
        }
        // Direction 1 asks for newer messages, and pages only fetch older posts, so it is answered
        // from memory and ends when fewer than count are found.
        if (direction == 1) {
            ArrayList<MessageObject> load = select(offsetId, direction, count);
            deliver(load, count, offsetId, direction, loadIndex, requestId, guid, load.size() < count);
            return;
        }
        ArrayList<MessageObject> messages = select(offsetId, direction, count);
        // A network fetch happens only when nothing local matches and more pages remain.
        if (messages.isEmpty() && !cursor.isEmpty()) {
            // A pending fetch under the same request id is cancelled before the new one takes its
            // slot.
            ClientPublications.Request request = requests.remove(requestId);
            if (request != null) {
                request.cancel();
            }
            requests.put(requestId, ClientPublications.load(campaignId, cursor, (next, error) -> {
                requests.remove(requestId);
                if (error != null) {
                    // An empty end result is still delivered so the chat stops waiting for this
                    // request.
                    deliver(new ArrayList<>(), count, offsetId, direction, loadIndex, requestId, guid, true);
                    BaseFragment last = LaunchActivity.getSafeLastFragment();
                    // The retry prompt appears only while this channel's chat is the top screen.
                    if (last instanceof ChatActivity && ((ChatActivity) last).getDialogId() == dialogId) {
                        last.showDialog(new AlertDialog.Builder(last.getParentActivity())
                                .setMessage(LocaleController.getString(R.string.TgAdLoadError))
                                .setPositiveButton(LocaleController.getString(R.string.Retry), (dialog, which) -> {
                                    // Retry closes the chat and reopens the channel from the first
                                    // page.
                                    last.finishFragment();
                                    open(LaunchActivity.getSafeLastFragment(), campaignId, false);
                                })
                                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                                .create());
                    }
                } else {
                    accept(next);
                    ArrayList<MessageObject> loaded = select(offsetId, direction, count);
                    // The new page may still add nothing past the offset; the end is reported only
                    // once the cursor is exhausted and fewer than count came back.
                    deliver(loaded, count, offsetId, direction, loadIndex, requestId, guid, cursor.isEmpty() && loaded.size() < count);
                }
            }));
        } else {
            deliver(messages, count, offsetId, direction, loadIndex, requestId, guid, cursor.isEmpty() && messages.size() < count);
        }
    }

    private ArrayList<MessageObject> select(int offsetId, int direction, int count) {
        ArrayList<MessageObject> messages = new ArrayList<>();
        for (ClientPublications.Post post : posts.values()) {
            // With an offset, direction 1 keeps ids above it, direction 0 keeps ids below it, and
            // every other direction keeps all posts.
            if (offsetId != 0 && (direction == 1 ? ids.get(post.id) <= offsetId : direction == 0 && ids.get(post.id) >= offsetId)) {
                continue;
            }
            File file = post.media == null ? null : ClientPublications.mediaFile(post);
            // A local file is passed only when its length equals the declared media size, so a
            // partial download counts as not downloaded.
            messages.add(message(account, dialogId, ids.get(post.id), post, page.name, file == null || file.length() != post.media.optLong("size") ? null : file));
        }
        // Newest first, by descending message id.
        messages.sort((first, second) -> Integer.compare(second.getId(), first.getId()));
        if (messages.size() > count) {
            int from = 0;
            if (direction == 1) {
                // Direction 1 keeps the last count entries, the lowest ids above the offset and so
                // those nearest to it.
                from = messages.size() - count;
            } else if (offsetId != 0 && (direction == 3 || direction == 4)) {
                int index = 0;
                while (index < messages.size() && messages.get(index).getId() > offsetId) {
                    index++;
                }
                // This centres the window on the offset: with 50 messages, count 20 and 30 ids
                // above the offset, from = min(30, max(0, 30 - 10)) = 20, giving entries 20 to 39.
                from = Math.min(messages.size() - count, Math.max(0, index - count / 2));
            }
            // Every other case keeps the first count entries, which are the highest ids.
            return new ArrayList<>(messages.subList(from, from + count));
        }
        return messages;
    }

    private void deliver(ArrayList<MessageObject> messages, int count, int offsetId, int direction, int loadIndex, int requestId, int guid, boolean endReached) {
        // A result that ends or is empty reports the full requested count; otherwise the count is
        // capped at what was found.
        int loadCount = endReached || messages.isEmpty() ? count : Math.min(count, messages.size());
        // Posted on the UI thread because fetch callbacks may arrive on another thread.
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.messagesDidLoad, dialogId, loadCount, messages, false, 0, 0, 0, 0, direction, endReached, requestId, guid, offsetId, 0, loadIndex));
    }

    public static void cancel(int account, long dialogId, int requestId) {
        ClientAdvertiserChannel source = get(account, dialogId);
        if (source == null) {
            return;
        }
        ClientPublications.Request request = source.requests.remove(requestId);
        if (request != null) {
            request.cancel();
        }
        // Any load cancel for this channel also stops every media download, not only work tied to
        // that request.
        for (ClientPublications.Request download : source.downloads.values()) {
            download.cancel();
        }
        source.downloads.clear();
    }

    public static boolean downloading(MessageObject message) {
        ClientAdvertiserChannel source = get(message.currentAccount, message.getDialogId());
        return source != null && source.downloads.containsKey(Integer.toString(message.getId()));
    }

    public static void download(MessageObject message, Runnable callback) {
        ClientAdvertiserChannel source = get(message.currentAccount, message.getDialogId());
        if (source == null) {
            return;
        }
        String key = Integer.toString(message.getId());
        // A second call for a message that is already downloading cancels the download instead of
        // starting another.
        ClientPublications.Request attached = source.downloads.remove(key);
        if (attached != null) {
            attached.cancel();
            callback.run();
            return;
        }
        ClientPublications.Post target = null;
        // Finds the post by scanning for the one whose assigned message id equals this message's
        // id; with no match or no media, nothing happens and the callback is not run.
        for (ClientPublications.Post post : source.posts.values()) {
            if (source.ids.get(post.id) == message.getId()) {
                target = post;
                break;
            }
        }
        if (target != null && target.media != null) {
            // The download is registered before the callback below runs, so downloading reports
            // true when the callback fires.
            source.downloads.put(key, ClientPublications.download(target, (file, error) -> {
                source.downloads.remove(key);
                if (error == null) {
                    // On success the message is pointed at the finished file and flagged for
                    // redraw.
                    message.messageOwner.attachPath = file.getAbsolutePath();
                    message.attachPathExists = true;
                    message.mediaExists = true;
                    message.forceUpdate = true;
                } else {
                    BaseFragment last = LaunchActivity.getSafeLastFragment();
                    if (last != null && last.getParentActivity() != null) {
                        last.showDialog(new AlertDialog.Builder(last.getParentActivity())
                                .setMessage(LocaleController.getString(R.string.TgAdLoadError))
                                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                                .create());
                    }
                }
                // Runs after completion or failure so the caller can refresh again.
                callback.run();
            }));
            // Runs at once after the download starts, so the caller can show progress right away.
            callback.run();
        }
    }

    /**
     * Builds a channel-post message from one publication: title and text with entities, a single
     * URL button, and photo or document media described from the post's media JSON, attached to
     * the file when one is given.
     */
    public static MessageObject message(int account, long dialogId, int messageId, ClientPublications.Post post, String team, File file) {
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = messageId;
        // post.at is truncated to an int for the message date.
        message.date = (int) post.at;
        message.flags = 256;
        message.dialog_id = dialogId;
        message.peer_id = new TLRPC.TL_peerChannel();
        ((TLRPC.TL_peerChannel) message.peer_id).channel_id = -dialogId;
        message.post = true;
        message.from_id = message.peer_id;
        // The title comes first and a newline separates it from the body, which is why body entity
        // offsets are shifted below.
        message.message = post.title + "\n" + post.text;
        message.attachPath = file == null ? "" : file.getAbsolutePath();
        message.media = new TLRPC.TL_messageMediaEmpty();
        // Each message carries exactly one row holding one URL button made from the post's button
        // text and link.
        TLRPC.TL_replyInlineMarkup markup = new TLRPC.TL_replyInlineMarkup();
        TL_keyboard.KeyboardInlineButtonRow row = new TL_keyboard.TL_keyboardInlineButtonRow();
        TL_keyboard.KeyboardInlineButton button = new TL_keyboard.TL_keyboardInlineButton();
        button.text = post.button;
        TL_keyboard.TL_inlineButtonTypeUrl type = new TL_keyboard.TL_inlineButtonTypeUrl();
        type.url = post.url;
        button.type = type;
        row.buttons.add(button);
        markup.rows.add(row);
        message.reply_markup = markup;
        message.flags |= 0x40;
        TLRPC.MessageEntity bold = new TLRPC.TL_messageEntityBold();
        // The leading bold entity starts at offset 0 and spans exactly the title.
        bold.length = post.title.length();
        message.entities.add(bold);
        message.flags |= 0x80;
        if (post.entities != null) {
            for (int i = 0; i < post.entities.length(); i++) {
                JSONObject object = post.entities.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                TLRPC.MessageEntity entity;
                int offset;
                // Entity types other than the six listed produce null and are skipped.
                switch (object.optString("Type")) {
                    case "pre": entity = new TLRPC.TL_messageEntityPre(); break;
                    case "strike": entity = new TLRPC.TL_messageEntityStrike(); break;
                    case "italic": entity = new TLRPC.TL_messageEntityItalic(); break;
                    case "code": entity = new TLRPC.TL_messageEntityCode(); break;
                    case "bold": entity = new TLRPC.TL_messageEntityBold(); break;
                    case "text_url":
                        entity = new TLRPC.TL_messageEntityTextUrl();
                        ((TLRPC.TL_messageEntityTextUrl) entity).url = object.optString("URL");
                        break;
                    default: entity = null; break;
                }
                offset = object.optInt("Offset");
                int length = object.optInt("Length");
                // Entities must lie fully inside the body text; they are shifted past the title
                // and newline. For title "Sale" (4 chars) and body offset 2, the entity lands at
                // offset 7.
                if (entity != null && offset >= 0 && length > 0 && offset <= post.text.length() - length) {
                    entity.offset = offset + post.title.length() + 1;
                    entity.length = length;
                    message.entities.add(entity);
                }
            }
        }
        if (post.media != null) {
            // Width and height default to 480 and are clamped to 1..8192.
            int w = Math.max(1, Math.min(8192, post.media.optInt("w", 480)));
            int h = Math.max(1, Math.min(8192, post.media.optInt("h", 480)));
            if (post.media.optString("kind").equals("photo")) {
                TLRPC.TL_messageMediaPhoto media = new TLRPC.TL_messageMediaPhoto();
                media.flags = 1;
                media.photo = new TLRPC.TL_photo();
                // Subtraction binds tighter than the shift, so this is (sequence + 1) << 31 with
                // bit 60 and the message id in the low bits. The first channel's message
                // 1000000000 gets (1 << 31) | (1 << 60) | 1000000000, unique per channel and
                // message.
                media.photo.id = (-dialogId - BASE << 31) | (1L << 60) | messageId;
                media.photo.file_reference = new byte[0];
                TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
                size.type = "x";
                size.w = w;
                size.h = h;
                size.size = (int) post.media.optLong("size");
                size.location = new TLRPC.TL_fileLocationUnavailable();
                media.photo.sizes.add(size);
                message.media = media;
            } else {
                TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
                media.flags = 1;
                media.document = new TLRPC.TL_document();
                media.document.id = (-dialogId - BASE << 31) | (1L << 60) | messageId;
                media.document.file_reference = new byte[0];
                media.document.mime_type = post.media.optString("mime");
                media.document.size = post.media.optLong("size");
                TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
                // The file name comes from the same path that the download and existence checks
                // use.
                name.file_name = ClientPublications.mediaFile(post).getName();
                media.document.attributes.add(name);
                if (media.document.mime_type.startsWith("audio/")) {
                    TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
                    // Audio duration is rounded up to whole seconds, and the performer is the
                    // channel name passed in as team.
                    audio.duration = (int) Math.ceil(post.media.optDouble("duration"));
                    audio.title = post.title;
                    audio.performer = team;
                    audio.flags = 3;
                    media.document.attributes.add(audio);
                } else if (media.document.mime_type.startsWith("video/")) {
                    TLRPC.TL_documentAttributeVideo video = new TLRPC.TL_documentAttributeVideo();
                    video.w = w;
                    video.h = h;
                    video.duration = post.media.optDouble("duration");
                    media.document.attributes.add(video);
                }
                // The gif and sticker kinds add attributes on top of any audio or video attribute
                // chosen by MIME type.
                if (post.media.optString("kind").equals("gif")) {
                    media.document.attributes.add(new TLRPC.TL_documentAttributeAnimated());
                }
                if (post.media.optString("kind").equals("sticker")) {
                    TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
                    sticker.alt = "📣";
                    sticker.stickerset = new TLRPC.TL_inputStickerSetEmpty();
                    media.document.attributes.add(sticker);
                    TLRPC.TL_documentAttributeImageSize image = new TLRPC.TL_documentAttributeImageSize();
                    image.w = w;
                    image.h = h;
                    media.document.attributes.add(image);
                }
                message.media = media;
            }
            message.flags |= 0x200;
        }
        // Overridden so these posts cannot be deleted or forwarded, and media presence depends
        // only on the attach path.
        MessageObject object = new MessageObject(account, message, true, false) {

            @Override
            public boolean canDeleteMessage(boolean inchat, TLRPC.Chat chat) {
                return false;
            }

            @Override
            public boolean canForwardMessage() {
                return false;
            }

            @Override
            public void checkMediaExistance(boolean force) {
                // Media counts as present only when attachPath names an existing regular file.
                mediaExists = !messageOwner.attachPath.isEmpty() && new File(messageOwner.attachPath).isFile();
                attachPathExists = mediaExists;
            }
        };
        // The initial state matches the file argument, which select passes only for complete
        // downloads.
        object.mediaExists = file != null && file.isFile();
        object.attachPathExists = object.mediaExists;
        return object;
    }
}
