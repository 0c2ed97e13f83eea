/*
 * Builds the ordered queue of messages that speech playback reads aloud or plays, one batch at a
 * time. A Source hands out lists of Item through next, or null plus an error string when a fetch
 * fails. Snapshot serves a fixed list once. Telegram pages forward through a dialog or topic
 * history from a start message, and Max pages through a MaxAccounts chat by time and id. Each Item
 * pairs a message with its network, sender and outgoing flag, estimates its length and fetches
 * native audio. Closing a Source makes late callbacks drop their results, and Item.close removes a
 * pending download observer.
 */
package org.telegram.messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxChatSource;
import org.telegram.messenger.max.MaxMedia;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.nearby.NearbyNativeMedia;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class SpeechTimeline {
    /**
     * Returns a file only if it exists and is non-empty, trying attachPath first and then the
     * FileLoader path. A zero-length file counts as absent, and null means the media still has to
     * be downloaded.
     */
    static File local(MessageObject message) {
        String attachPath = message.messageOwner.attachPath;
        if (attachPath != null && !attachPath.isEmpty()) {
            File file = new File(attachPath);
            if (file.isFile() && file.length() > 0L) {
                return file;
            }
        }
        File file = FileLoader.getInstance(message.currentAccount).getPathToMessage(message.messageOwner);
        return file.isFile() && file.length() > 0L ? file : null;
    }

    /**
     * Accepts only plain messages: no service action, no ttl_period, not in an encrypted dialog
     * and not view-once voice or round. Voice and round videos qualify by their audio. Any other
     * message needs readable text that is still non-empty after SpeechText.clean, because && binds
     * tighter than ||.
     */
    public static boolean eligible(MessageObject message) {
        return message != null && message.messageOwner != null && message.messageOwner.action == null && message.messageOwner.ttl_period == 0 && !DialogObject.isEncryptedDialog(message.getDialogId()) && !message.isVoiceOnce() && !message.isRoundOnce() && (message.isVoice() || message.isRoundVideo() || SpeechController.readable(message) && !SpeechText.clean(message).isEmpty());
    }

    /**
     * The sender is the from_id user id, or 0 without from_id. For forwards, the original author's
     * user id replaces it, so SpeechAuthor sees the forward origin. A null Media makes nativeAudio
     * use local files or FileLoader.
     */
    static Item telegramItem(MessageObject message) {
        long sender = message.messageOwner.from_id == null ? 0 : message.messageOwner.from_id.user_id;
        if (message.messageOwner.fwd_from != null && message.messageOwner.fwd_from.from_id != null) {
            sender = message.messageOwner.fwd_from.from_id.user_id;
        }
        return new Item(message, SpeechAuthor.network(message.currentAccount), sender, message.isOutOwner(), null);
    }

    /**
     * Loads an item's playable message from another network; done gets the message, or null with
     * an error string.
     */
    public interface Media {
        void load(BiConsumer<MessageObject, String> done);
    }

    /**
     * In every implementation shown, an empty list with a null error means the timeline has ended.
     */
    public interface Source {
        void next(BiConsumer<List<Item>, String> done);

        void close();
    }

    public static final class Item {
        public final MessageObject message;
        public final String network;
        public final long sender;
        public final boolean self;
        final Media media;
        /**
         * Set only while a FileLoader download is awaited; running it unregisters both observers
         * and clears the field.
         */
        Runnable removeObserver;
        boolean nativeLoading;

        public Item(MessageObject message, String network, long sender, boolean self, Media media) {
            this.message = message;
            this.network = network;
            this.sender = sender;
            this.self = self;
            this.media = media;
        }

        public boolean originalAudio() {
            return message.isVoice() || message.isRoundVideo();
        }

        /**
         * Original audio uses the message duration. Text is estimated at 13 code points per
         * second, so 130 code points gives 10 seconds, and the result never drops below 1, so a
         * 6-character text gives 1 rather than 0.46.
         */
        double seconds() {
            double seconds;
            if (originalAudio()) {
                seconds = message.getDuration();
            } else {
                String text = SpeechAuthor.text(message, SpeechAuthor.grant(message, network, sender));
                seconds = text.codePointCount(0, text.length()) / 13.0;
            }
            return Math.max(1, seconds);
        }

        /**
         * Tries three paths in order: the Media hook, then an existing local file, then a
         * FileLoader download whose completion is reported through NotificationCenter.
         */
        void nativeAudio(BiConsumer<MessageObject, String> done) {
            if (media != null) {
                media.load(done);
            } else if (local(message) != null) {
                message.mediaExists = true;
                message.attachPathExists = true;
                done.accept(message, null);
            } else {
                String name = FileLoader.getAttachFileName(message.getDocument());
                int account = message.currentAccount;
                NotificationCenter center = NotificationCenter.getInstance(account);
                NotificationCenter.NotificationCenterDelegate delegate = (id, account1, args) -> {
                    // Load events for every file share these notification ids, so events for any
                    // other attach file name are ignored.
                    if (args.length == 0 || !name.equals(args[0])) {
                        return;
                    }
                    // The observer is unregistered before done runs, so a later event for the same
                    // name cannot call done a second time.
                    if (removeObserver != null) {
                        removeObserver.run();
                    }
                    File file = local(message);
                    // A fileLoadFailed event, or a fileLoaded event that still leaves no non-empty
                    // file, is reported as "unavailable".
                    if (id == NotificationCenter.fileLoaded && file != null) {
                        message.mediaExists = true;
                        message.attachPathExists = true;
                        done.accept(message, null);
                    } else {
                        done.accept(null, "unavailable");
                    }
                };
                removeObserver = () -> {
                    center.removeObserver(delegate, NotificationCenter.fileLoaded);
                    center.removeObserver(delegate, NotificationCenter.fileLoadFailed);
                    removeObserver = null;
                };
                // Both observers are added before loadFile starts, so the completion event cannot
                // arrive while nothing is listening.
                center.addObserver(delegate, NotificationCenter.fileLoaded);
                center.addObserver(delegate, NotificationCenter.fileLoadFailed);
                FileLoader.getInstance(account).loadFile(message.getDocument(), message, 1, message.shouldEncryptPhotoOrVideo() ? 2 : 0);
            }
        }

        /**
         * Cancels only the wait for the download notification; done is never called afterwards.
         */
        void close() {
            if (removeObserver != null) {
                removeObserver.run();
            }
        }
    }

    /**
     * Single-shot source: the first next returns the whole list and swaps in an empty one, so
     * every later call reports the end.
     */
    public static final class Snapshot implements Source {
        private List<Item> items;

        public Snapshot(List<Item> items) {
            this.items = items;
        }

        @Override
        public void next(BiConsumer<List<Item>, String> done) {
            List<Item> result = items;
            items = Collections.emptyList();
            done.accept(result, null);
        }

        @Override
        public void close() {
            items = Collections.emptyList();
        }
    }

    public static final class Telegram implements Source {
        final int account;
        final long dialog;
        final long topic;
        /**
         * Highest message id seen so far; each page asks only for messages after it.
         */
        int cursor;
        List<MessageObject> initial;
        boolean ended;
        boolean closed;
        /**
         * Id of the in-flight network request, or 0 when none is pending.
         */
        int request;

        public Telegram(int account, long dialog, long topic, Collection<MessageObject> source, MessageObject start) {
            this.account = account;
            this.dialog = dialog;
            this.topic = topic;
            initial = ordered(source, start);
            // The seed runs from start onwards, so paging resumes after start's id and deliver
            // then raises the cursor past the seed.
            cursor = start.getId();
        }

        @Override
        public void next(BiConsumer<List<Item>, String> done) {
            if (closed || ended) {
                done.accept(Collections.emptyList(), null);
                return;
            }
            if (initial != null) {
                List<MessageObject> seed = initial;
                initial = null;
                // If the seed holds no eligible message, deliver falls through to next, which goes
                // to the network.
                deliver(seed, done, false);
                return;
            }
            // Dialogs for which NearbyNativeMedia.isLocal returns true get no server request, so
            // their timeline ends once the seed is used.
            if (NearbyNativeMedia.isLocal(dialog)) {
                ended = true;
                done.accept(Collections.emptyList(), null);
                return;
            }
            TLObject request;
            if (topic != 0) {
                TLRPC.TL_messages_getReplies replies = new TLRPC.TL_messages_getReplies();
                replies.peer = MessagesController.getInstance(account).getInputPeer(dialog);
                replies.msg_id = (int) topic;
                replies.offset_id = cursor;
                // A negative add_offset equal to the limit asks for up to 101 messages following
                // offset_id, not preceding it.
                replies.add_offset = -101;
                replies.limit = 101;
                request = replies;
            } else {
                TLRPC.TL_messages_getHistory history = new TLRPC.TL_messages_getHistory();
                history.peer = MessagesController.getInstance(account).getInputPeer(dialog);
                history.offset_id = cursor;
                history.add_offset = -101;
                history.limit = 101;
                request = history;
            }
            this.request = ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                // Cleared first, so close no longer cancels a request that has already answered;
                // after close, done is never called.
                this.request = 0;
                if (closed) {
                    return;
                }
                if (error != null || !(response instanceof TLRPC.messages_Messages)) {
                    done.accept(null, "unavailable");
                    return;
                }
                TLRPC.messages_Messages messages = (TLRPC.messages_Messages) response;
                MessagesController.getInstance(account).putUsers(messages.users, false);
                MessagesController.getInstance(account).putChats(messages.chats, false);
                List<MessageObject> source = new ArrayList<>();
                for (TLRPC.Message message : messages.messages) {
                    // Only ids above the cursor are kept, which drops the cursor message and
                    // anything older if the page returns them.
                    if (message.id > cursor) {
                        message.dialog_id = dialog;
                        source.add(new MessageObject(account, message, false, false));
                    }
                }
                // Sorted by ascending id so items play in chat order and deliver can move the
                // cursor forward.
                Collections.sort(source, Comparator.comparingInt(MessageObject::getId));
                // An empty page marks the end, which stops deliver from asking for yet another
                // page.
                if (source.isEmpty()) {
                    ended = true;
                }
                deliver(source, done, true);
            }));
        }

        /**
         * Moves the cursor over every message, even skipped ones, so the next page starts after
         * them. A page of only service messages still advances it to its highest id. The final
         * flag is not read here.
         */
        private void deliver(List<MessageObject> source, BiConsumer<List<Item>, String> done, boolean exhausted) {
            List<Item> items = new ArrayList<>();
            for (MessageObject message : source) {
                cursor = Math.max(cursor, message.getId());
                if (eligible(message) && (topic == 0 || MessageObject.getTopicId(account, message.messageOwner, true) == topic)) {
                    items.add(telegramItem(message));
                }
            }
            // An empty batch would read as the end, so while not ended the next page is fetched
            // instead. Posting it to the UI thread keeps repeated empty pages from deepening the
            // call stack.
            if (items.isEmpty() && !ended) {
                AndroidUtilities.runOnUIThread(() -> next(done));
                return;
            }
            done.accept(items, null);
        }

        @Override
        public void close() {
            closed = true;
            initial = null;
            // An in-flight request is cancelled; the closed flag covers an answer already queued.
            if (request != 0) {
                ConnectionsManager.getInstance(account).cancelRequest(request, true);
            }
        }
    }

    public static final class Max implements Source {
        final int account;
        final String uuid;
        final long chat;
        final MessageObject start;
        List<MaxModels.Message> initial;
        /**
         * Time of the last delivered row; together with cursorId it forms a (time, id) position,
         * starting at 0 and an empty id.
         */
        long cursor;
        String cursorId = "";
        boolean ended;
        boolean closed;

        public Max(int account, String uuid, long chat, List<MaxModels.Message> source, MessageObject start) {
            this.account = account;
            this.uuid = uuid;
            this.chat = chat;
            // Copied so later changes to the caller's list do not affect the seed.
            initial = new ArrayList<>(source);
            this.start = start;
        }

        @Override
        public void next(BiConsumer<List<Item>, String> done) {
            if (closed || ended) {
                done.accept(Collections.emptyList(), null);
                return;
            }
            if (initial != null) {
                List<MaxModels.Message> seed = initial;
                initial = null;
                // For the seed, reachedStart is true, so rows are skipped until the start message
                // is found.
                deliver(seed, done, true);
                return;
            }
            // Errors from historyAfter reach done unchanged; a response without a messages array
            // yields an empty page.
            MaxAccounts.get().historyAfter(uuid, chat, cursor, (response, error) -> {
                if (closed) {
                    return;
                }
                if (error != null) {
                    done.accept(null, error);
                    return;
                }
                JSONArray array = response.optJSONArray("messages");
                List<MaxModels.Message> messages = new ArrayList<>();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            messages.add(new MaxModels.Message(object));
                        }
                    }
                }
                // Ordered by time and then id to match the (time, id) cursor comparison in
                // deliver.
                Collections.sort(messages, Comparator.comparingLong((MaxModels.Message value) -> value.time).thenComparing(value -> value.id));
                deliver(messages, done, false);
            });
        }

        private void deliver(List<MaxModels.Message> source, BiConsumer<List<Item>, String> done, boolean reachedStart) {
            MaxModels.Account maxAccount = MaxAccounts.get().account(uuid);
            if (maxAccount == null) {
                // If the account has vanished from MaxAccounts since the source was built, the
                // batch fails with "account_changed".
                done.accept(null, "account_changed");
                return;
            }
            // MaxChatSource turns the raw messages into rows with MessageObjects; only its rows
            // are read here.
            MaxChatSource transcripts = new MaxChatSource(account);
            transcripts.submit(maxAccount, maxAccount.chat(chat), source, Collections.emptySet(), "");
            List<Item> items = new ArrayList<>();
            // In paging mode every row is already past the start; in seed mode nothing is taken
            // until the start row appears.
            boolean after = !reachedStart;
            long oldTime = cursor;
            String oldId = cursorId;
            for (MaxChatSource.Row row : transcripts.rows) {
                MaxModels.Message message = row.message;
                if (message == null || message.local() || message.deleted()) {
                    continue;
                }
                if (reachedStart && !after) {
                    if (!SpeechPlayback.same(row.object, start)) {
                        continue;
                    }
                    after = true;
                }
                // In paging mode only rows strictly after the old (time, id) are kept. With cursor
                // (1000, "b"), the rows (1000, "a") and (999, "z") are skipped and (1000, "c") is
                // kept.
                if (!reachedStart && (message.time < oldTime || message.time == oldTime && message.id.compareTo(oldId) <= 0)) {
                    continue;
                }
                // The cursor moves even for rows that fail eligibility, so they are not fetched
                // again.
                cursor = message.time;
                cursorId = message.id;
                // The caller's own start object stands in for its row copy.
                MessageObject object = reachedStart && SpeechPlayback.same(row.object, start) ? start : row.object;
                if (!SpeechTimeline.eligible(object)) {
                    continue;
                }
                items.add(new Item(object, "max.ru", message.sender, message.sender == maxAccount.self, media -> {
                    JSONObject attachment = null;
                    // The first AUDIO or VIDEO attachment is the media to play; without one,
                    // loading reports "unavailable".
                    for (int index = 0; index < message.attachments.length(); index++) {
                        JSONObject value = message.attachments.optJSONObject(index);
                        if (value != null && ("AUDIO".equals(value.optString("_type")) || "VIDEO".equals(value.optString("_type")))) {
                            attachment = value;
                            break;
                        }
                    }
                    if (attachment == null) {
                        media.accept(null, "unavailable");
                        return;
                    }
                    MaxMedia.Downloaded downloaded = (file, error) -> {
                        if (error == null && file != null) {
                            // A successful download becomes the message's attachPath, so local()
                            // and the player find the file.
                            object.messageOwner.attachPath = file.getAbsolutePath();
                            object.mediaExists = true;
                            object.attachPathExists = true;
                        }
                        media.accept(error == null ? object : null, error);
                    };
                    if ("AUDIO".equals(attachment.optString("_type"))) {
                        MaxMedia.audio(uuid, chat, message.id, attachment, downloaded);
                    } else {
                        MaxMedia.video(uuid, chat, message.id, attachment, downloaded);
                    }
                }));
            }
            // A page that did not move the cursor held nothing newer, which ends paging.
            if (!reachedStart && cursor == oldTime && cursorId.equals(oldId)) {
                ended = true;
            }
            if (items.isEmpty() && !ended) {
                AndroidUtilities.runOnUIThread(() -> next(done));
                return;
            }
            done.accept(items, null);
        }

        @Override
        public void close() {
            // There is no request to cancel here; the closed flag makes a late historyAfter
            // callback return without calling done.
            closed = true;
            initial = null;
        }
    }

    /**
     * Keeps messages of start's account and dialog, sorts them by date and then id, and removes
     * everything before start. If start is missing, it removes all entries at or before start's
     * (date, id) and puts start first. With dates 10, 20 and 30 and a missing start dated 20, only
     * 30 is kept, behind start.
     */
    static List<MessageObject> ordered(Collection<MessageObject> source, MessageObject start) {
        List<MessageObject> result = new ArrayList<>();
        for (MessageObject message : source) {
            if (message == null || message.currentAccount != start.currentAccount || message.getDialogId() != start.getDialogId() || message.messageOwner == null) {
                continue;
            }
            result.add(message);
        }
        Collections.sort(
                result,
                Comparator.comparingInt((MessageObject value) -> value.messageOwner.date)
                        .thenComparingInt(MessageObject::getId));
        int startIndex = -1;
        for (int i = 0; i < result.size(); i++) {
            if (SpeechPlayback.same(result.get(i), start)) {
                startIndex = i;
                break;
            }
        }
        if (startIndex < 0) {
            result.removeIf(value -> value.messageOwner.date < start.messageOwner.date || value.messageOwner.date == start.messageOwner.date && value.getId() <= start.getId());
            result.add(0, start);
            return result;
        }
        // Removing only the earlier entries leaves start itself at index 0.
        result.subList(0, startIndex).clear();
        return result;
    }
}
