/*
 * Copies messages from Telegram accounts, Nearby conversations or Max chats into a target picked
 * in AllChatsActivity by sending them again as new messages rather than as server-side forwards.
 * pick() opens the picker and confirm() checks the target and asks before sending. Preparation
 * then walks the Telegram messages one at a time on the UI thread, waiting on NotificationCenter
 * for any media download, and hands a Prepared list of Items to the caller. sendTelegram sends a
 * Prepared to a Telegram chat, while sendOther chains the Items one by one through callbacks for
 * Max or Nearby targets. fromNearby and fromMax turn their own sources into Items. valid() is
 * checked again after every asynchronous wait, because the account, session or chat can change in
 * the meantime.
 */
package org.telegram.ui;

import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.util.Collections;
import java.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessageSuggestionParams;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxActions;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.NearbyAttachments;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyMessageObject;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AlertsCreator;

/**
 * Holds only static helpers; Item, Prepared, Preparation and PreparationProgress carry the state
 * that has to survive between asynchronous steps.
 */
abstract class ForwardingMessages {

    /**
     * The kind of target is chosen by field order: a non-null max means a Max chat, otherwise a
     * non-null peer means Nearby, otherwise a Telegram dialog. A target with both max and peer set
     * is therefore judged as Max.
     */
    static boolean valid(AllChatsActions.Target target) {
        if (target.max != null) {
            MaxModels.Chat chat = target.maxChat();
            // opt returns null for a missing key, so only an explicit false canWrite blocks
            // writing; a chat with no canWrite entry counts as writable.
            return chat != null && !chat.removed && !Boolean.FALSE.equals(chat.raw.opt("canWrite"));
        }
        if (target.peer != null) {
            NearbySession session = NearbySession.get();
            // When Nearby is hidden, every Nearby target fails, including the room.
            if (!NearbySettings.visible()) {
                return false;
            }
            if (target.room()) {
                return true;
            }
            if (target.party()) {
                // The first party with a matching id decides the result; if no party matches, the
                // loop ends and the target is rejected.
                for (NearbyParties.Party party : session.parties.parties) {
                    if (party.id.equals(target.partyId())) {
                        return party.state == 1 && party.member(party.general, session.identity());
                    }
                }
                return false;
            }
            // A direct Nearby peer must still be known to the inbox and not blocked.
            NearbyInbox.Peer peer = session.inbox.peer(target.peer);
            return peer != null && !peer.blocked;
        }
        // The target remembers the account's user id and server scope from when it was created; if
        // the account slot now holds another user or server, the target is rejected instead of
        // sending through the wrong identity.
        if (!UserConfig.getInstance(target.account).isClientActivated() ||
                UserConfig.getInstance(target.account).getClientUserId() != target.owner ||
                !target.server.equals(OwpengramServers.serverScopeKeyForAccount(target.account))) {
            return false;
        }
        MessagesController controller = MessagesController.getInstance(target.account);
        // Encrypted dialog ids hold the secret chat id, and sending is allowed only when the
        // cached chat is a TL_encryptedChat instance.
        if (DialogObject.isEncryptedDialog(target.id)) {
            return controller.getEncryptedChat(DialogObject.getEncryptedChatId(target.id)) instanceof TLRPC.TL_encryptedChat;
        }
        // Positive ids are users and only need to be in the controller cache. Negative ids are
        // chats and are looked up by their absolute value.
        if (target.id > 0L) {
            return controller.getUser(target.id) != null;
        }
        TLRPC.Chat chat = controller.getChat(-target.id);
        // The sender must still be in the chat and allowed to send. A broadcast channel also needs
        // posting rights, while megagroups and basic groups only need the send check.
        return chat != null && !ChatObject.isNotInChat(chat) && ChatObject.canSendMessages(chat) &&
                (!ChatObject.isChannel(chat) || chat.megagroup || ChatObject.canPost(chat));
    }

    /**
     * Shows the string resource as a long toast. If the fragment has no activity anymore, nothing
     * is shown.
     */
    static void error(BaseFragment fragment, int text) {
        if (fragment.getParentActivity() != null) {
            Toast.makeText(fragment.getParentActivity(), LocaleController.getString(text), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The delegate later receives the picker fragment, the chosen target and a monoForumPeer;
     * callers use the picker, not the original fragment, for dialogs and closing.
     */
    static AllChatsActivity pick(BaseFragment fragment, AllChatsActivity.ForwardDelegate delegate) {
        AllChatsActivity activity = AllChatsActivity.forForward(delegate);
        fragment.presentFragment(activity);
        return activity;
    }

    /**
     * valid() runs twice: once before the dialog is built, so the title lookups below find the
     * chat, and again when Send is pressed, since the dialog can stay open while the target
     * changes.
     */
    static void confirm(BaseFragment fragment, AllChatsActions.Target target, Runnable send) {
        if (!valid(target)) {
            error(fragment, R.string.ForwardRecipientUnavailable);
            return;
        }
        String title;
        // The title comes from the same three-way split as valid(): Max chat title, Nearby room,
        // party or peer name, or Telegram user or chat name.
        if (target.max != null) {
            title = target.maxChat().title;
        } else if (target.peer != null) {
            if (target.room()) {
                title = LocaleController.getString(R.string.TgNearbyTitle);
            } else if (target.party()) {
                title = NearbySession.get().parties.party(target.partyId()).title;
            } else {
                NearbySession session = NearbySession.get();
                title = session.displayName(target.peer, target.peer);
            }
        } else {
            MessagesController controller = MessagesController.getInstance(target.account);
            // Positive ids give a user display name and negative ids a chat title, using the same
            // sign rule as valid().
            title = target.id > 0L ? UserObject.getUserName(controller.getUser(target.id)) :
                    controller.getChat(-target.id).title;
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle(title)
                .setMessage(LocaleController.getString(R.string.Forward))
                .setPositiveButton(LocaleController.getString(R.string.Send), (dialog, which) -> {
                    if (valid(target)) {
                        send.run();
                    } else {
                        error(fragment, R.string.ForwardRecipientUnavailable);
                    }
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * Removes every forward picker left under this fragment, then finishes the fragment itself, so
     * the user returns to where forwarding started.
     */
    static void closePicker(BaseFragment fragment) {
        if (fragment.getParentLayout() != null) {
            // Iterates over a copy because removeSelfFromStack changes the fragment stack during
            // the loop.
            java.util.ArrayList<BaseFragment> stack = new java.util.ArrayList<>(fragment.getParentLayout().getFragmentStack());
            for (BaseFragment item : stack) {
                if (item != fragment && item instanceof AllChatsActivity && ((AllChatsActivity) item).isForwardPicker()) {
                    item.removeSelfFromStack();
                }
            }
        }
        fragment.finishFragment();
    }

    // Drops entities that reference account-specific objects (custom emoji, user mentions).
    static ArrayList portableEntities(java.util.List entities) {
        // Always returns a new list, empty for null input. For example, [bold, customEmoji,
        // mentionName] becomes [bold].
        ArrayList result = new ArrayList<>();
        if (entities != null) {
            for (Object object : entities) {
                if (!(object instanceof TLRPC.TL_messageEntityCustomEmoji) && !(object instanceof TLRPC.TL_messageEntityMentionName) &&
                        !(object instanceof TLRPC.TL_inputMessageEntityMentionName)) {
                    result.add(object);
                }
            }
        }
        return result;
    }

    /**
     * True only for a poll where at least one answer carries media or input_media; start() refuses
     * to copy such messages.
     */
    private static boolean hasForeignPollAssets(TLRPC.MessageMedia media) {
        if (!(media instanceof TLRPC.TL_messageMediaPoll)) {
            return false;
        }
        for (TLRPC.PollAnswer answer : ((TLRPC.TL_messageMediaPoll) media).poll.answers) {
            if (answer.media != null || answer.input_media != null) {
                return true;
            }
        }
        return false;
    }

    // Copies the document metadata detached from its server location so it can be uploaded from the local file.
    private static TLRPC.TL_document localDocument(TLRPC.Document document, File file) {
        // The serialize and deserialize round trip gives a separate object, so clearing fields
        // below does not change the document held by the source message.
        SerializedData output = new SerializedData(document.getObjectSize());
        document.serializeToStream(output);
        SerializedData input = new SerializedData(output.toByteArray());
        // readInt32 reads the constructor id that selects the concrete type. The cast below
        // expects a TL_document; any exception reaches the caller's catch, which reports a copy
        // failure.
        TLRPC.Document copy = TLRPC.Document.TLdeserialize(input, input.readInt32(true), true);
        output.cleanup();
        input.cleanup();
        TLRPC.TL_document result = (TLRPC.TL_document) copy;
        // Zeroed id, access_hash, dc_id and an empty file_reference keep the copy from pointing at
        // the source account's server file.
        result.id = 0;
        result.access_hash = 0;
        result.dc_id = 0;
        result.file_reference = new byte[0];
        // The size is taken from the local file so it matches the bytes that will be uploaded.
        result.size = file.length();
        result.thumbs.clear();
        result.video_thumbs.clear();
        result.flags &= ~3;
        // Sticker and custom emoji attributes get an empty sticker set, so the copy names no set
        // that belongs to the source account.
        for (TLRPC.DocumentAttribute attribute : result.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeSticker) {
                attribute.stickerset = new TLRPC.TL_inputStickerSetEmpty();
            }
            if (attribute instanceof TLRPC.TL_documentAttributeCustomEmoji) {
                attribute.stickerset = new TLRPC.TL_inputStickerSetEmpty();
            }
        }
        return result;
    }

    /**
     * On success ready receives a Prepared. On any failure a toast is shown and ready is never
     * called.
     */
    static void prepare(BaseFragment fragment, AllChatsActions.Target target, java.util.List messages, Consumer ready) {
        new Preparation(fragment, target, messages, ready).start();
    }

    /**
     * Snapshot of a finished preparation; the target is fixed when the Prepared is built and is
     * checked again before sending.
     */
    static final class Prepared {
        final AllChatsActions.Target target;
        final java.util.List<Item> items;

        Prepared(AllChatsActions.Target target, java.util.List items) {
            this.target = target;
            // The list is copied before it is wrapped, so later changes to the builder's list do
            // not show up here.
            this.items = Collections.unmodifiableList(new ArrayList<Item>(items));
        }

        /**
         * messages picks which prepared items to send and in what order. Every MessageObject must
         * match an Item by identity, and every file must still exist, before the first send; one
         * miss aborts the whole batch.
         */
        void sendTelegram(BaseFragment fragment, java.util.List messages, boolean hideCaption, boolean notify, int scheduleDate, long stars, MessageObject replyToMsg, long monoForumPeer, MessageSuggestionParams suggestionParams) {
            if (!valid(target)) {
                error(fragment, R.string.ForwardRecipientUnavailable);
                return;
            }
            ArrayList<Item> selected = new ArrayList<>();
            for (Object value : messages) {
                Item match = null;
                // Matching uses == on the original MessageObject, so only the same instances
                // passed to prepare() are found; an equal but separate object counts as missing.
                for (Item item : items) if (item.original == value) {
                    match = item;
                    break;
                }
                if (match == null) {
                    error(fragment, R.string.ForwardCopyFailed);
                    return;
                }
                selected.add(match);
            }
            for (Item item : selected) {
                // Files can be removed from the cache between preparation and sending, so
                // existence and non-zero length are checked again here.
                if (item.file != null && (!item.file.isFile() || item.file.length() == 0L)) {
                    error(fragment, R.string.ForwardCopyFailed);
                    return;
                }
            }
            // Items go out in the order of the messages argument, each through its own send call.
            for (Item item : selected) {
                sendTelegramItem(target, item, hideCaption, notify, scheduleDate, stars, replyToMsg, monoForumPeer, suggestionParams);
            }
        }
    }

    /**
     * Per-message copy data. Text-only items fill only text and entities; polls, contacts and
     * locations keep media; quiz polls and to-do lists get JSON content; file media get file and
     * kind, and document when the message has one.
     */
    static final class Item {
        Item(MessageObject original) {
            this.original = original;
            // A null message body becomes "", so later isEmpty() checks on the text are safe.
            this.text = original.messageOwner.message == null ? "" : original.messageOwner.message;
            this.entities = portableEntities(original.messageOwner.entities);
        }

        final MessageObject original;
        String text;
        ArrayList entities;
        TLRPC.TL_document document;
        TLRPC.MessageMedia media;
        JSONObject content;
        File file;
        /**
         * Stays "" for items without a file; step() and the other builders set it to image, voice,
         * round, video, sticker, gif, audio or file.
         */
        String kind = "";
    }

    /**
     * A state machine that handles one message per step(). index points at the next message;
     * waiting, filename and pending describe the download in progress; observed is the
     * NotificationCenter currently subscribed to; ended stops all further work.
     */
    private static final class Preparation implements NotificationCenter.NotificationCenterDelegate {
        final BaseFragment host;
        final AllChatsActions.Target target;
        final java.util.List messages;
        final Consumer ready;
        /**
         * One Source per distinct account among the messages, taken when preparation starts;
         * putIfAbsent keeps only the first snapshot for repeated accounts.
         */
        final java.util.Map<Integer, Source> sources = new java.util.HashMap<>();
        final ArrayList items = new ArrayList<>();
        AlertDialog progress;
        NotificationCenter observed;
        Item waiting;
        String filename;
        File pending;
        int index;
        boolean ended;

        Preparation(BaseFragment host, AllChatsActions.Target target, java.util.List messages, Consumer ready) {
            this.host = host;
            this.target = target;
            // The list is copied so changes to the caller's list during the asynchronous steps do
            // not shift index.
            this.messages = new ArrayList<>(messages);
            this.ready = ready;
            for (Object object : messages) {
                MessageObject message = (MessageObject) object;
                sources.putIfAbsent(message.currentAccount, new Source(message.currentAccount));
            }
        }

        /**
         * Every message is checked before any download starts: polls with answer media, no-forward
         * messages or peers, secret chats and self-destructing media are refused. The throw sends
         * all of these, and any other exception from the first step, to the single catch.
         */
        void start() {
            try {
                for (Object object : messages) {
                    MessageObject message = (MessageObject) object;
                    TLRPC.MessageMedia media = MessageObject.getMedia(message.messageOwner);
                    if (hasForeignPollAssets(media) || message.messageOwner.noforwards ||
                            MessagesController.getInstance(message.currentAccount).isPeerNoForwards(message.getDialogId()) ||
                            DialogObject.isEncryptedDialog(message.getDialogId()) ||
                            media != null && media.ttl_seconds > 0) {
                        throw new IllegalArgumentException();
                    }
                }
                step();
            } catch (Exception e) {
                fail(R.string.ForwardUnsupportedCopy);
            }
        }

        /**
         * False after stop(), when the target is no longer valid, when the host fragment has lost
         * its activity, or when any source account has changed user or server.
         */
        boolean alive() {
            if (ended || !valid(target) || host.getParentActivity() == null) {
                return false;
            }
            for (Source source : sources.values()) {
                if (!source.valid()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Calling it more than once is harmless because ended is checked first. It drops the
         * observers and the spinner, and any later step() sees alive() fail.
         */
        void stop() {
            if (ended) {
                return;
            }
            ended = true;
            unobserve();
            if (progress != null) {
                progress.dismiss();
            }
        }

        /**
         * Nulling observed makes a second call do nothing, and lets step() subscribe again for the
         * next download.
         */
        void unobserve() {
            if (observed != null) {
                observed.removeObserver(this, NotificationCenter.fileLoaded);
                observed.removeObserver(this, NotificationCenter.fileLoadFailed);
                observed.removeObserver(this, NotificationCenter.appDidLogout);
                observed = null;
            }
        }

        void fail(int text) {
            stop();
            error(host, text);
        }

        /**
         * Every branch that completes an item increments index and schedules the next step() with
         * runOnUIThread instead of calling it directly, so the stack does not grow and alive() is
         * checked before each message. For three text messages step() runs four times, and the
         * fourth call sees index == 3 and delivers the result.
         */
        void step() {
            if (!alive()) {
                fail(R.string.ForwardRecipientUnavailable);
                return;
            }
            if (index == messages.size()) {
                // The Prepared is built before stop() dismisses the spinner, and ready runs last,
                // after the observers are removed.
                Prepared prepared = new Prepared(target, items);
                stop();
                ready.accept(prepared);
                return;
            }
            MessageObject message = (MessageObject) messages.get(index);
            Item item = new Item(message);
            TLRPC.MessageMedia media = MessageObject.getMedia(message.messageOwner);
            // No media, empty media and web page previews become text-only items; the preview
            // itself is not carried over.
            if (media == null || media instanceof TLRPC.TL_messageMediaEmpty || media instanceof TLRPC.TL_messageMediaWebPage) {
                items.add(item);
                index++;
                AndroidUtilities.runOnUIThread(this::step);
                return;
            }
            // Any media that has no document or photo and is not a poll, to-do, contact, geo,
            // venue or live location ends the whole preparation as unsupported.
            if (!(media instanceof TLRPC.TL_messageMediaPoll) && !(media instanceof TLRPC.TL_messageMediaToDo) &&
                    media.document == null && media.photo == null && !(media instanceof TLRPC.TL_messageMediaContact) &&
                    !(media instanceof TLRPC.TL_messageMediaGeo) && !(media instanceof TLRPC.TL_messageMediaVenue) &&
                    !(media instanceof TLRPC.TL_messageMediaGeoLive)) {
                fail(R.string.ForwardUnsupportedCopy);
                return;
            }
            // Quiz polls are not rebuilt as polls. Their JSON summary becomes the item text, and
            // because media stays null, sendTelegramItem sends them as plain text.
            if (media instanceof TLRPC.TL_messageMediaPoll && ((TLRPC.TL_messageMediaPoll) media).poll.quiz) {
                try {
                    item.content = NearbyAttachments.fromPoll(media);
                    item.text = summary(item.content);
                } catch (Exception e) {
                    fail(R.string.ForwardUnsupportedCopy);
                    return;
                }
                items.add(item);
                index++;
                AndroidUtilities.runOnUIThread(this::step);
                return;
            }
            // To-do lists go through the same fromPoll conversion and summary, so they are also
            // sent as text from this path.
            if (media instanceof TLRPC.TL_messageMediaToDo) {
                try {
                    item.content = NearbyAttachments.fromPoll(media);
                    item.text = summary(item.content);
                } catch (Exception e) {
                    fail(R.string.ForwardUnsupportedCopy);
                    return;
                }
                items.add(item);
                index++;
                AndroidUtilities.runOnUIThread(this::step);
                return;
            }
            // Ordinary polls, contacts and locations keep the original media object, which the
            // send step later rebuilds or reuses.
            if (media instanceof TLRPC.TL_messageMediaPoll || media instanceof TLRPC.TL_messageMediaContact ||
                    media instanceof TLRPC.TL_messageMediaGeo || media instanceof TLRPC.TL_messageMediaVenue ||
                    media instanceof TLRPC.TL_messageMediaGeoLive) {
                item.media = media;
                items.add(item);
                index++;
                AndroidUtilities.runOnUIThread(this::step);
                return;
            }
            // The order of checks decides the kind: a photo wins first, then voice, round and
            // video, so a round video becomes "round" and not "video"; anything not matched falls
            // back to "file".
            item.kind = media.photo != null ? "image" : message.isVoice() ? "voice" : message.isRoundVideo() ? "round" :
                    message.isVideo() ? "video" : message.isSticker() || message.isAnimatedSticker() ? "sticker" :
                    message.isGif() ? "gif" : message.isMusic() ? "audio" : "file";
            FileLoader loader = FileLoader.getInstance(message.currentAccount);
            // attachPath is tried first, then the FileLoader cache path. Only an existing file
            // with a non-zero length counts as already available.
            File file = message.messageOwner.attachPath != null && !message.messageOwner.attachPath.isEmpty() ?
                    new File(message.messageOwner.attachPath) : null;
            if (file == null || !file.isFile() || file.length() == 0L) file = loader.getPathToMessage(message.messageOwner);
            if (file != null && file.isFile() && file.length() > 0L) {
                // When the file is already on disk, no download or spinner is needed and
                // finishItem continues at once.
                finishItem(item, file);
                return;
            }
            // A single spinner serves all downloads of this preparation. Cancelling it calls
            // stop(), which removes the observers so later download notifications are ignored.
            if (progress == null) {
                progress = new AlertDialog(host.getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER, host.getResourceProvider());
                progress.setCanCancel(true);
                progress.setOnCancelListener(dialog -> stop());
                host.showDialog(progress);
            }
            // The item, the expected attach file name and the fallback path are stored before
            // subscribing, so didReceivedNotification can finish the right item.
            waiting = item;
            pending = file;
            // The notification center of the message's own account is watched, since the download
            // runs under that account; a logout there aborts the preparation.
            observed = NotificationCenter.getInstance(message.currentAccount);
            observed.addObserver(this, NotificationCenter.fileLoaded);
            observed.addObserver(this, NotificationCenter.fileLoadFailed);
            observed.addObserver(this, NotificationCenter.appDidLogout);
            if (media.document != null) {
                filename = FileLoader.getAttachFileName(media.document);
                loader.loadFile(media.document, message, 1, 0);
            } else {
                // Photos are downloaded at the size closest to AndroidUtilities.getPhotoSize(). If
                // there is no size, fail() also removes the observers added just above.
                TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(media.photo.sizes, AndroidUtilities.getPhotoSize());
                if (size == null) {
                    fail(R.string.ForwardCopyFailed);
                    return;
                }
                filename = FileLoader.getAttachFileName(size);
                loader.loadFile(ImageLocation.getForPhoto(size, media.photo), message, null, 1, 0);
            }
        }

        /**
         * Downloads can take a while, so alive() is checked again before the file is accepted.
         * Photos have no document and leave item.document null, which routes them to the photo
         * send path later.
         */
        void finishItem(Item item, File file) {
            try {
                if (!alive()) {
                    fail(R.string.ForwardRecipientUnavailable);
                    return;
                }
                if (file == null || !file.isFile() || file.length() == 0L) {
                    fail(R.string.ForwardCopyFailed);
                    return;
                }
                item.file = file;
                TLRPC.Document document = MessageObject.getDocument(item.original.messageOwner);
                if (document != null) {
                    item.document = localDocument(document, file);
                }
                items.add(item);
                index++;
                AndroidUtilities.runOnUIThread(this::step);
            } catch (Exception e) {
                // Exceptions from localDocument, such as a copied document that is not a
                // TL_document, end the preparation as a copy failure.
                fail(R.string.ForwardCopyFailed);
            }
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            // A logout aborts regardless of which file the notification is about.
            if (id == NotificationCenter.appDidLogout) {
                fail(R.string.ForwardRecipientUnavailable);
                return;
            }
            // Notifications for other downloads on the same account are ignored by comparing the
            // attach file name in args[0].
            if (args.length == 0 || !Objects.equals(filename, args[0])) return;
            if (id == NotificationCenter.fileLoadFailed) {
                fail(R.string.ForwardCopyFailed);
                return;
            }
            if (id == NotificationCenter.fileLoaded) {
                Item item = waiting;
                // The path reported with the notification is preferred; otherwise the path
                // computed before the download started is used.
                File file = args.length > 1 && args[1] instanceof File ? (File) args[1] : pending;
                // Observers are removed before finishItem so the next step() can subscribe again
                // without leaving a duplicate registration.
                unobserve();
                finishItem(item, file);
            }
        }
    }

    /**
     * A snapshot of an account's user id and server scope. valid() fails if the user id was 0 when
     * the snapshot was taken, if the account is no longer activated, or if the slot now holds
     * another user or server.
     */
    private static final class Source {
        final int account;
        final long owner;
        final String server;

        Source(int account) {
            this.account = account;
            this.owner = UserConfig.getInstance(account).getClientUserId();
            this.server = OwpengramServers.serverScopeKeyForAccount(account);
        }

        boolean valid() {
            return owner != 0L && UserConfig.getInstance(account).isClientActivated() &&
                    owner == UserConfig.getInstance(account).getClientUserId() &&
                    server.equals(OwpengramServers.serverScopeKeyForAccount(account));
        }
    }

    /**
     * Turns an Item into JSON for the Nearby and Max paths. Precedence: existing content, then
     * poll or to-do media, then contact, then any media with geo, and finally text with document
     * metadata.
     */
    private static JSONObject toNearby(Item item) throws org.json.JSONException {
        // Parsing the string again returns a separate object, so callers can change the result
        // without touching item.content.
        if (item.content != null) return new JSONObject(item.content.toString());
        TLRPC.MessageMedia media = item.media;
        if (media instanceof TLRPC.TL_messageMediaPoll) return NearbyAttachments.fromPoll(media);
        if (media instanceof TLRPC.TL_messageMediaToDo) return NearbyAttachments.fromPoll(media);
        if (media instanceof TLRPC.TL_messageMediaContact)
            return MeshContent.of("contact").put("first", media.first_name).put("last", media.last_name)
                    .put("phone", media.phone_number).put("vcard", media.vcard);
        // Geo, venue and live location all land here as a non-live point stamped with the current
        // time.
        if (media != null && media.geo != null)
            return MeshContent.of("geo").put("lat", media.geo.lat).put("lon", media.geo._long)
                    .put("live", false).put("at", System.currentTimeMillis());
        // For example, a voice document with an audio attribute of duration 3 gives text, mime,
        // name, duration 3, title, artist and a Base64 waveform without line breaks.
        JSONObject result = MeshContent.of("text").put("text", item.text);
        if (item.document != null) {
            result.put("mime", item.document.mime_type).put("name", FileLoader.getDocumentFileName(item.document));
            for (TLRPC.DocumentAttribute attribute : item.document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                    result.put("duration", attribute.duration).put("title", attribute.title).put("artist", attribute.performer);
                    if (attribute.waveform != null) {
                        result.put("waveform", Base64.encodeToString(attribute.waveform, Base64.NO_WRAP));
                    }
                }
                if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                    result.put("duration", attribute.duration).put("w", attribute.w).put("h", attribute.h);
                }
                if (attribute instanceof TLRPC.TL_documentAttributeSticker) {
                    result.put("alt", attribute.alt);
                }
            }
        }
        return result;
    }

    // Deep copy of the poll with its identity, closing state and voter data reset.
    private static TLRPC.Poll clonePoll(TLRPC.Poll poll) {
        // The same serialize and deserialize round trip as localDocument gives an independent
        // poll, so the resets below do not change the message being copied.
        SerializedData output = new SerializedData(poll.getObjectSize());
        poll.serializeToStream(output);
        SerializedData input = new SerializedData(output.toByteArray());
        TLRPC.Poll copy = TLRPC.Poll.TLdeserialize(input, input.readInt32(true), true);
        output.cleanup();
        input.cleanup();
        copy.id = 0L;
        copy.closed = false;
        copy.close_period = 0;
        copy.close_date = 0;
        copy.flags &= ~0x30;
        // Question and answer texts lose account-bound entities in the same way as message text.
        copy.question.entities = portableEntities(copy.question.entities);
        for (TLRPC.PollAnswer answer : copy.answers) {
            answer.text.entities = portableEntities(answer.text.entities);
            answer.added_by = null;
            answer.date = 0;
            answer.flags &= ~6;
        }
        return copy;
    }

    /**
     * Renders content JSON as text. For example, kind poll with question "Lunch?" and options
     * ["Pizza","Soup"] gives "Lunch?\n• Pizza\n• Soup". A location becomes a map URL built from
     * lat and lon, and an unknown kind returns its text field, or "" if there is none.
     */
    private static String summary(JSONObject item) {
        String kind = item.optString("kind");
        if ("poll".equals(kind)) {
            StringBuilder result = new StringBuilder(item.optString("question"));
            org.json.JSONArray options = item.optJSONArray("options");
            if (options != null) for (int i = 0; i < options.length(); i++) {
                result.append("\n• ").append(options.optString(i));
            }
            return result.toString();
        }
        if ("contact".equals(kind)) {
            return NearbyAttachments.summary(item) + "\n" + item.optString("phone");
        }
        if ("geo".equals(kind)) {
            return "https://maps.google.com/?q=" + item.optDouble("lat") + "," + item.optDouble("lon");
        }
        // A to-do list is its title followed by one "☐ " line per item text.
        if ("todo".equals(kind)) {
            StringBuilder result = new StringBuilder(item.optString("title"));
            org.json.JSONArray result_items = item.optJSONArray("items");
            if (result_items != null) for (int i = 0; i < result_items.length(); i++) {
                result.append("\n☐ ").append(result_items.optJSONObject(i).optString("text"));
            }
            return result.toString();
        }
        return item.optString("text");
    }

    /**
     * Branch order decides the send form: document, photo file, contact, poll, to-do, venue, any
     * other media sent as a plain geo point, and otherwise text. The photo branch takes stars,
     * monoForumPeer and suggestionParams as arguments and returns early; the other branches get
     * them on params at the end.
     */
    private static void sendTelegramItem(AllChatsActions.Target target, Item item, boolean hideCaption, boolean notify, int scheduleDate, long stars, MessageObject replyToMsg, long monoForumPeer, MessageSuggestionParams suggestionParams) {
        SendMessagesHelper helper = SendMessagesHelper.getInstance(target.account);
        // hideCaption blanks the text only for items with a file. A captioned photo is sent
        // without caption, while a plain text item keeps its text.
        String text = hideCaption && item.file != null ? "" : item.text;
        // Entities are dropped when the text is empty, since there is nothing for them to point
        // at.
        ArrayList entities = text.isEmpty() ? null : item.entities;
        SendMessagesHelper.SendMessageParams params;
        if (item.document != null) {
            params = SendMessagesHelper.SendMessageParams.of(item.document, null, item.file.getAbsolutePath(), target.id, null, replyToMsg, text, entities, null, null, notify, scheduleDate, 0, 0, null, null, false);
        } else if (item.file != null) {
            SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(target.account), item.file.getAbsolutePath(), null, null, target.id, null, replyToMsg, null, null, entities, null, null, 0, null, null, notify, scheduleDate, 0, 0, false, text, null, 0L, stars, monoForumPeer, suggestionParams);
            return;
        } else if (item.media instanceof TLRPC.TL_messageMediaContact) {
            // A contact is rebuilt as a user with id 0 from the stored name and phone; a non-empty
            // vcard travels in a restriction_reason entry.
            TLRPC.User user = new TLRPC.TL_userContact_old2();
            user.id = 0;
            user.first_name = item.media.first_name;
            user.last_name = item.media.last_name;
            user.phone = item.media.phone_number;
            if (item.media.vcard != null && !item.media.vcard.isEmpty()) {
                TLRPC.RestrictionReason reason = new TLRPC.RestrictionReason();
                reason.platform = "all";
                reason.reason = "";
                reason.text = item.media.vcard;
                user.restriction_reason.add(reason);
            }
            params = SendMessagesHelper.SendMessageParams.of(user, target.id, null, replyToMsg, null, null, notify, scheduleDate, 0);
        } else if (item.media instanceof TLRPC.TL_messageMediaPoll) {
            TLRPC.TL_messageMediaPoll poll = (TLRPC.TL_messageMediaPoll) item.media;
            // The poll is sent as a fresh copy with empty results, so no votes or closed state
            // carry over.
            TLRPC.TL_messageMediaPoll copy = new TLRPC.TL_messageMediaPoll();
            copy.poll = clonePoll(poll.poll);
            copy.results = new TLRPC.TL_pollResults();
            params = SendMessagesHelper.SendMessageParams.of(copy, target.id, null, replyToMsg, null, null, notify, scheduleDate, 0);
        } else if (item.media instanceof TLRPC.TL_messageMediaToDo) {
            // A to-do item with media is sent as its text summary, with the same flag as the plain
            // text branch.
            params = SendMessagesHelper.SendMessageParams.of(summary(item.content), target.id, null, replyToMsg, null, true, null, null, null, notify, scheduleDate, 0, null, false);
        } else if (item.media instanceof TLRPC.TL_messageMediaVenue) {
            params = SendMessagesHelper.SendMessageParams.of(item.media, target.id, null, replyToMsg, null, null, notify, scheduleDate, 0);
        } else if (item.media != null) {
            // Remaining media, such as geo and live location, are sent as a static
            // TL_messageMediaGeo with the original coordinates.
            TLRPC.MessageMedia geo = new TLRPC.TL_messageMediaGeo();
            geo.geo = item.media.geo;
            params = SendMessagesHelper.SendMessageParams.of(geo, target.id, null, replyToMsg, null, null, notify, scheduleDate, 0);
        } else {
            params = SendMessagesHelper.SendMessageParams.of(text, target.id, null, replyToMsg, null, true, entities, null, null, notify, scheduleDate, 0, null, false);
        }
        // These apply to every branch that builds params; the photo branch already passed them
        // directly.
        params.payStars = stars;
        params.monoForumPeer = monoForumPeer;
        params.suggestionParams = suggestionParams;
        helper.sendMessage(params);
    }

    /**
     * Sending to Max or Nearby starts only after every item passes the checks: each file must
     * still exist with content, and a Nearby target with any file requires rich mode. This keeps
     * the batch from failing after it has partly gone out.
     */
    static void sendOther(BaseFragment fragment, Prepared prepared, long monoForumPeer, Runnable done) {
        if (!valid(prepared.target)) {
            error(fragment, R.string.ForwardRecipientUnavailable);
            return;
        }
        for (Item item : prepared.items) {
            if (item.file != null && (!item.file.isFile() || item.file.length() == 0L)) {
                error(fragment, R.string.ForwardCopyFailed);
                return;
            }
            if (item.file != null && prepared.target.peer != null && !NearbySettings.rich()) {
                error(fragment, R.string.TgNearbyEconomyInfo);
                return;
            }
        }
        sendOtherItem(fragment, prepared, 0, done);
    }

    /**
     * Sends one item and moves on only from its success callback, through continueSendOther at
     * position + 1; done runs when position reaches the item count. With three items, positions 0,
     * 1 and 2 are sent and position 3 runs done. Any error shows a message and stops the chain,
     * and items already sent stay sent.
     */
    private static void sendOtherItem(BaseFragment fragment, Prepared prepared, int position, Runnable done) {
        if (!valid(prepared.target)) {
            error(fragment, R.string.ForwardRecipientUnavailable);
            return;
        }
        if (position == prepared.items.size()) {
            done.run();
            return;
        }
        Item item = prepared.items.get(position);
        Runnable next = () -> continueSendOther(fragment, prepared, position, done);
        if (prepared.target.max != null) {
            // A send error shows the Max error and stops the chain; only success advances it.
            MaxConnection.Callback sent = (response, send_error) -> {
                if (send_error != null) {
                    MaxUi.error(fragment, send_error);
                    return;
                }
                next.run();
            };
            // Receives the upload response as the attachment JSON, or null for items without a
            // file, so text and file items share the same send call.
            Consumer after_upload = attachment -> sendMaxItem(prepared, fragment, item, sent, (JSONObject) attachment);
            if (item.file == null) {
                after_upload.accept(null);
            } else if (!item.file.isFile()) {
                error(fragment, R.string.ForwardCopyFailed);
            } else {
                try {
                    MaxConnection.Callback uploaded = (response, send_error) -> {
                        if (send_error != null) {
                            MaxUi.error(fragment, send_error);
                            return;
                        }
                        after_upload.accept(response);
                    };
                    // Voice and video store duration in seconds, while Max takes milliseconds: 2.5
                    // becomes 2500.
                    if ("voice".equals(item.kind)) {
                        JSONObject nearby = toNearby(item);
                        MaxAccounts.get().voice(prepared.target.max, item.file, (int) (nearby.optDouble("duration") * 1000.0),
                                nearby.has("waveform") ? Base64.decode(nearby.optString("waveform"), Base64.DEFAULT) :
                                        new byte[0], uploaded);
                    } else if ("video".equals(item.kind) || "round".equals(item.kind)) {
                        JSONObject nearby = toNearby(item);
                        MaxAccounts.get().video(prepared.target.max, item.file,
                                MaxConnection.json("duration", (int) (nearby.optDouble("duration") * 1000.0),
                                        "width", nearby.optInt("w"), "height", nearby.optInt("h"),
                                        "round", "round".equals(item.kind)), uploaded);
                    } else {
                        // Other kinds are uploaded through a content URI; the flag is true only
                        // for image items.
                        MaxAccounts.get().upload(prepared.target.max, maxUploadUri(item), "image".equals(item.kind), uploaded);
                    }
                } catch (Exception e) {
                    error(fragment, R.string.ForwardCopyFailed);
                }
            }
            return;
        }
        NearbySession session = NearbySession.get();
        // Nearby routing: the room sends with peer, party and thread all empty; a party sends with
        // its id and its general thread; a direct chat sends only the peer.
        String peer = "", party = "", thread = "";
        if (prepared.target.party()) {
            party = prepared.target.partyId();
        }
        if (!prepared.target.room() && party.isEmpty()) {
            peer = prepared.target.peer;
        }
        if (!party.isEmpty()) {
            for (NearbyParties.Party item_party : session.parties.parties) {
                if (item_party.id.equals(party)) {
                    thread = item_party.general;
                    break;
                }
            }
        }
        try {
            JSONObject nearby = toNearby(item);
            if (item.file == null) {
                // Content without a file is sent synchronously and the chain continues at once.
                // For media, next is passed on as the completion callback.
                session.mesh.sendConversationContent(peer, party, thread, nearby);
                next.run();
            } else if (!item.file.isFile()) {
                error(fragment, R.string.ForwardCopyFailed);
            } else {
                session.mesh.sendConversationMedia(peer, party, thread, Uri.fromFile(item.file), item.kind, nearby, next);
            }
        } catch (Exception e) {
            error(fragment, R.string.ForwardCopyFailed);
        }
    }

    /**
     * Advances the chain by one position; sendOtherItem checks the target again before every item.
     */
    public static void continueSendOther(BaseFragment fragment, Prepared prepared, int position, Runnable done) {
        sendOtherItem(fragment, prepared, position + 1, done);
    }

    /**
     * The target is checked again because uploads can take a while. For file-less media items the
     * text becomes the JSON summary, so a contact arrives as name and phone; if that fails, the
     * original text is kept.
     */
    public static void sendMaxItem(Prepared prepared, BaseFragment fragment, Item item, MaxConnection.Callback sent, JSONObject attachment) {
        if (!valid(prepared.target)) {
            error(fragment, R.string.ForwardRecipientUnavailable);
            return;
        }
        String text = item.text;
        try {
            if (item.file == null && item.media != null) text = summary(toNearby(item));
        } catch (Exception ignore) {}
        MaxAccounts.get().send(prepared.target.max, prepared.target.id, text,
                attachment == null ? null : new org.json.JSONArray().put(attachment), null, sent);
    }

    /**
     * The display name comes from the document, then from the content name, then from the file
     * name, and the file name also replaces an empty result.
     */
    static Uri maxUploadUri(Item item) {
        String name;
        if (item.document != null) {
            name = FileLoader.getDocumentFileName(item.document);
        } else if (item.content == null) {
            name = item.file.getName();
        } else {
            name = item.content.optString("name", item.file.getName());
        }
        if (name == null || name.isEmpty()) name = item.file.getName();
        try {
            // If the file lies outside the paths the provider shares, getUriForFile throws
            // IllegalArgumentException and a plain file URI is used instead.
            return FileProvider.getUriForFile(ApplicationLoader.applicationContext,
                    ApplicationLoader.getApplicationId() + ".provider", item.file, name);
        } catch (IllegalArgumentException ignore) {
            return Uri.fromFile(item.file);
        }
    }

    /**
     * All Nearby items are converted with forwardCopy before the picker opens, so an item that
     * cannot be copied aborts before the user picks a target.
     */
    static void fromNearby(BaseFragment fragment, java.util.List items, Runnable done) {
        ArrayList<JSONObject> forwards = new ArrayList<>();
        try {
            for (Object value : items) forwards.add(NearbyAttachments.forwardCopy((JSONObject) value));
        } catch (Exception e) {
            error(fragment, R.string.ForwardUnsupportedCopy);
            return;
        }
        pick(fragment, (picker, target, monoForumPeer) -> confirm(picker, target, () -> {
            NearbySession session = NearbySession.get();
            if (target.peer != null) {
                // For each media item, a missing local file stops with a copy failure, and
                // otherwise media while rich mode is off stops with the economy notice.
                for (JSONObject item : forwards) if (MeshContent.media(item) &&
                        !session.mesh.media.file(item.optString("hash")).isFile()) {
                    error(picker, R.string.ForwardCopyFailed);
                    return;
                } else if (MeshContent.media(item) && !NearbySettings.rich()) {
                    error(picker, R.string.TgNearbyEconomyInfo);
                    return;
                }
                String party = target.party() ? target.partyId() : "", thread = "";
                if (!party.isEmpty()) for (NearbyParties.Party item : session.parties.parties) {
                    if (item.id.equals(party)) {
                        thread = item.general;
                        break;
                    }
                }
                // Room and party forwards pass an empty peer, so only direct chats are addressed
                // by peer.
                session.mesh.forwardMessages(target.room() || !party.isEmpty() ? "" : target.peer, party, thread, forwards);
                done.run();
                closePicker(picker);
                return;
            }
            ArrayList<Item> copies = new ArrayList<>();
            NearbyMessageObject source = new NearbyMessageObject();
            // Other targets get a MessageObject built from each JSON item, then an Item in the
            // same form that preparation would produce.
            for (int i = 0; i < forwards.size(); i++) {
                JSONObject item = forwards.get(i);
                File file = MeshContent.media(item) ? session.mesh.media.file(item.optString("hash")) : null;
                if (file != null && (!file.isFile() || file.length() == 0L)) {
                    error(picker, R.string.ForwardCopyFailed);
                    return;
                }
                // The source ids forward:0, forward:1 and so on are unique within one batch.
                MessageObject message = source.create(fragment.getCurrentAccount(), "forward:" + i, session.identity(),
                        System.currentTimeMillis(), item, true, file);
                Item copy = new Item(message);
                copy.content = item;
                copy.file = file;
                copy.kind = item.optString("media");
                // Media is kept only for file-less items, where it describes the content; for
                // files the document and file are used instead.
                copy.media = portableMedia(file == null ? MessageObject.getMedia(message.messageOwner) : null);
                try {
                    if (file != null && message.getDocument() != null) {
                        copy.document = localDocument(message.getDocument(), file);
                    }
                } catch (Exception e) {
                    error(picker, R.string.ForwardCopyFailed);
                    return;
                }
                copies.add(copy);
            }
            Prepared prepared = new Prepared(target, copies);
            // A non-negative account means a Telegram target, which goes through paid-message
            // confirmation for copies.size() messages; otherwise the items go to Max or Nearby
            // through sendOther.
            if (target.account >= 0) {
                AlertsCreator.ensurePaidMessageConfirmation(target.account, target.id, copies.size(), stars -> {
                    // The confirmation can wait on the user, so the target is checked again before
                    // anything is sent.
                    if (!valid(target)) {
                        error(picker, R.string.ForwardRecipientUnavailable);
                        return;
                    }
                    MessageObject main_message = topicMessage(target, monoForumPeer);
                    for (Item item : copies) {
                        sendTelegramItem(target, item, false, true, 0, stars, main_message, 0, null);
                    }
                    done.run();
                    closePicker(picker);
                });
            } else {
                sendOther(picker, prepared, monoForumPeer, () -> {
                    done.run();
                    closePicker(picker);
                });
            }
        }));
    }

    /**
     * Does nothing when the Max account is unknown. The account's self id is stored so later steps
     * can notice a switch to another user. Every message must be forwardable before the picker
     * opens.
     */
    static void fromMax(BaseFragment fragment, String account, long chatId, java.util.List messages, Runnable done) {
        java.util.List ids = Collections.unmodifiableList(new ArrayList<>(messages));
        MaxModels.Account maxAccount = MaxAccounts.get().account(account);
        if (maxAccount == null) return;
        long from = maxAccount.self;
        for (Object value : ids) {
            if (!MaxActions.forwardable((MaxModels.Message) value)) {
                error(fragment, R.string.ForwardUnsupportedCopy);
                return;
            }
        }
        pick(fragment, (picker, target, monoForumPeer) -> confirm(picker, target,
                () -> sendMaxForward(target, account, picker, from, chatId, ids, done, monoForumPeer)));
    }

    /**
     * A target in the same Max account uses the native forward and only needs the spinner's cancel
     * flag. Any other target first downloads the Max attachments through prepareMax.
     */
    public static void sendMaxForward(AllChatsActions.Target target, String account, BaseFragment fragment,
                                      long from, long chatId, java.util.List ids, Runnable done, long monoForumPeer) {
        if (target.max != null && account.equals(target.max)) {
            PreparationProgress progress = new PreparationProgress(fragment);
            MaxForward.sendNative(account, from, chatId, ids, target.id, 0, () -> progress.cancelled,
                    failure -> onMaxCopied(progress, fragment, done, failure));
            return;
        }
        PreparationProgress progress = new PreparationProgress(fragment);
        prepareMax(fragment, account, from, chatId, ids, target, 0, new ArrayList<>(), progress,
                prepared -> onMaxPrepared(progress, target, fragment, monoForumPeer, done, (java.util.List) prepared));
    }

    /**
     * The spinner is dismissed first. If the user cancelled, nothing else happens, even when the
     * forward succeeded.
     */
    public static void onMaxCopied(PreparationProgress progress, BaseFragment fragment, Runnable done, String failure) {
        progress.stop();
        if (progress.cancelled) {
            return;
        }
        if (failure != null) {
            MaxUi.error(fragment, failure);
            return;
        }
        done.run();
        closePicker(fragment);
    }

    /**
     * Dismisses the spinner, then sends in the same way as the tail of fromNearby: Telegram
     * targets after paid-message confirmation, Max and Nearby targets through sendOther.
     */
    public static void onMaxPrepared(PreparationProgress progress, AllChatsActions.Target target, BaseFragment fragment,
                                     long monoForumPeer, Runnable done, java.util.List items) {
        progress.stop();
        Prepared prepared = new Prepared(target, items);
        if (target.account >= 0) {
            AlertsCreator.ensurePaidMessageConfirmation(target.account, target.id, items.size(), stars -> {
                if (!valid(target)) {
                    error(fragment, R.string.ForwardRecipientUnavailable);
                    return;
                }
                for (Object item : items) {
                    // Each item builds its own topic reply message from monoForumPeer, and each
                    // one gets the same confirmed stars value.
                    sendTelegramItem(target, (Item) item, false, true, 0, stars, topicMessage(target, monoForumPeer), 0, null);
                }
                done.run();
                closePicker(fragment);
            });
        } else {
            sendOther(fragment, prepared, monoForumPeer, () -> {
                done.run();
                closePicker(fragment);
            });
        }
    }

    /**
     * Shows a cancelable spinner when constructed. Cancelling only sets cancelled, and each
     * pending callback checks the flag and stops.
     */
    static final class PreparationProgress {
        final AlertDialog dialog;
        boolean cancelled;

        PreparationProgress(BaseFragment fragment) {
            dialog = new AlertDialog(fragment.getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER, fragment.getResourceProvider());
            dialog.setCanCancel(true);
            dialog.setOnCancelListener(value -> cancelled = true);
            fragment.showDialog(dialog);
        }

        void stop() {
            dialog.dismiss();
        }
    }

    /**
     * Loops over messages through onMaxAttachments. Each turn checks cancellation, that the Max
     * account still has the same self id, and that the target is still valid. At the end ready
     * gets the items and the spinner stays up, because onMaxPrepared dismisses it.
     */
    private static void prepareMax(BaseFragment fragment, String account, long from, long chatId, java.util.List ids,
                                   AllChatsActions.Target target, int position, ArrayList items, PreparationProgress progress, Consumer ready) {
        if (progress.cancelled) {
            return;
        }
        MaxModels.Account maxAccount = MaxAccounts.get().account(account);
        if (maxAccount == null || maxAccount.self != from || !valid(target)) {
            progress.stop();
            error(fragment, R.string.ForwardRecipientUnavailable);
            return;
        }
        if (position == ids.size()) {
            ready.accept(items);
            return;
        }
        MaxModels.Message message = (MaxModels.Message) ids.get(position);
        // The attachment copies arrive asynchronously; onMaxAttachments adds them and calls
        // prepareMax again for position + 1.
        MaxForward.attachments(fragment, account, chatId, message,
                (copies, failure) -> onMaxAttachments(progress, account, from, target, fragment,
                        message, items, chatId, ids, position, ready, (java.util.List) copies, failure));
    }

    public static void onMaxAttachments(PreparationProgress progress, String account, long from, AllChatsActions.Target target,
                                        BaseFragment fragment, MaxModels.Message message, ArrayList items, long chatId, java.util.List ids,
                                        int position, Consumer ready, java.util.List copies, String failure) {
        // A cancel while the download was running drops the result quietly, because the cancel
        // listener already closed the spinner.
        if (progress.cancelled) {
            return;
        }
        MaxModels.Account maxAccount = MaxAccounts.get().account(account);
        if (maxAccount == null || maxAccount.self != from || !valid(target)) {
            progress.stop();
            error(fragment, R.string.ForwardRecipientUnavailable);
            return;
        }
        if (failure != null) {
            progress.stop();
            MaxUi.error(fragment, failure);
            return;
        }
        try {
            // A message without attachments becomes one text item with source id max:<id>.
            if (copies.isEmpty()) {
                JSONObject content = MeshContent.of("text").put("text", message.text);
                items.add(projected(sourceAccount(fragment), content, null, "max:" + message.id));
            } else for (int i = 0; i < copies.size(); i++) {
                MaxForward.Copy copy = (MaxForward.Copy) copies.get(i);
                // Photo gives image; VIDEO gives round when videoType is 1 and video otherwise;
                // AUDIO gives voice; STICKER gives sticker; any other type gives file.
                String type = copy.photo ? "image" : "VIDEO".equals(copy.type) ?
                        copy.raw.optInt("videoType") == 1 ? "round" : "video" :
                        "AUDIO".equals(copy.type) ? "voice" : "STICKER".equals(copy.type) ? "sticker" : "file";
                // Max durations are in milliseconds and are stored in seconds: 4200 becomes 4.2. A
                // missing mimeType falls back to a default chosen by type.
                JSONObject content = MeshContent.of("media").put("media", type).put("text", i == 0 ? message.text : "")
                        .put("duration", copy.raw.optDouble("duration") / 1000.0).put("w", copy.raw.optInt("width"))
                        .put("h", copy.raw.optInt("height")).put("name", copy.raw.optString("name", copy.file.getName()))
                        .put("mime", copy.raw.optString("mimeType", copy.photo ? "image/jpeg" :
                                "voice".equals(type) ? "audio/ogg" : "sticker".equals(type) ? "image/webp" :
                                        "application/octet-stream"));
                items.add(projected(sourceAccount(fragment), content, copy.file, "max:" + message.id + ":" + i));
            }
            prepareMax(fragment, account, from, chatId, ids, target, position + 1, items, progress, ready);
        } catch (Exception e) {
            progress.stop();
            error(fragment, R.string.ForwardCopyFailed);
        }
    }

    /**
     * Items made from Max messages are built under the fragment's current account.
     */
    private static int sourceAccount(BaseFragment fragment) {
        return fragment.getCurrentAccount();
    }

    /**
     * Builds a MessageObject from the JSON without a file, so its media is used only for file-less
     * items; file items get document metadata taken from the message and applied to the local file
     * through localDocument.
     */
    private static Item projected(int account, JSONObject content, File file, String source) {
        MessageObject message = new NearbyMessageObject().create(account, source, NearbySession.get().identity(),
                System.currentTimeMillis(), content, true, null);
        Item item = new Item(message);
        item.content = content;
        item.file = file;
        item.kind = content.optString("media");
        item.media = portableMedia(file == null ? MessageObject.getMedia(message.messageOwner) : null);
        if (file != null && message.getDocument() != null) {
            item.document = localDocument(message.getDocument(), file);
        }
        return item;
    }

    // Empty and web page media carry nothing that can be resent on their own.
    private static TLRPC.MessageMedia portableMedia(TLRPC.MessageMedia media) {
        // null input also returns null, since instanceof is false for null.
        if (media instanceof TLRPC.TL_messageMediaEmpty || media instanceof TLRPC.TL_messageMediaWebPage) {
            return null;
        }
        return media;
    }

    // Builds a stand-in message for the topic the copies are sent into.
    static MessageObject topicMessage(AllChatsActions.Target target, long id) {
        // Without a topic id there is no reply target. Otherwise a TL_message is built whose
        // channel id is the negated target id: target -1001234 gives channel_id 1001234, and the
        // id is cast to int.
        if (id == 0L) return null;
        TLRPC.Message message = new TLRPC.TL_message();
        message.id = (int) id;
        message.message = "";
        message.peer_id = new TLRPC.TL_peerChannel();
        message.peer_id.channel_id = -target.id;
        message.dialog_id = target.id;
        return new MessageObject(target.account, message, false, false);
    }
}
