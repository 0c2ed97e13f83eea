package org.telegram.messenger;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.telegram.messenger.max.MaxVoiceTransport;
import org.telegram.messenger.nearby.NearbyMediaAssets;
import org.telegram.messenger.nearby.NearbyNativeMedia;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Prepares what outgoing messages carry and sends them, one instance per account. A message shows
 * at once under a temporary negative id (didReceiveNewMessages); when the server has stored it,
 * messageReceivedByServer gives the old id, the new id and the message. Files go up in 512 KiB
 * parts first.
 */
public class SendMessagesHelper {
    private static final int PART_SIZE = 512 * 1024;
    private static final SendMessagesHelper[] instances = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];
    private static final AtomicInteger lastLocalId = new AtomicInteger();
    private static final SecureRandom random = new SecureRandom();

    private final int currentAccount;

    private SendMessagesHelper(int account) {
        currentAccount = account;
    }

    public static SendMessagesHelper getInstance(int account) {
        SendMessagesHelper instance = instances[account];
        if (instance == null) {
            synchronized (SendMessagesHelper.class) {
                instance = instances[account];
                if (instance == null) instances[account] = instance = new SendMessagesHelper(account);
            }
        }
        return instance;
    }
    /**
     * One outgoing message: the peer's dialog id, its text with entities (link previews searched
     * when searchLinks), a self-destruct time, the message being retried, and for a file its
     * document and local path.
     */
    public static class SendMessageParams {
        public long peer;
        public String message;
        public ArrayList<TLRPC.MessageEntity> entities;
        public boolean searchLinks = true;
        public int ttl;
        public MessageObject retryMessageObject;
        public TLRPC.TL_document document;
        /** The local file: of the document, or of a photo when there is no document. */
        public String path;
        /** The caption of a file. */
        public String caption;
        public VideoEditedInfo videoEditedInfo;
        /** The message replied to, and the top of its thread. */
        public MessageObject replyToMsg, replyToTopMsg;
        public TLRPC.WebPage webPage;
        public TLRPC.ReplyMarkup replyMarkup;
        public HashMap<String, String> params;
        /** A contact (user) or a point, venue or poll (media) sent as it is. */
        public TLRPC.User user;
        public TLRPC.MessageMedia media;
        public boolean notify = true, invertMedia;
        public int scheduleDate;
        /** What the file was taken from (a message, a sticker set, an inline result). */
        public Object parentObject;
        public long payStars, monoForumPeer;
        public MessageSuggestionParams suggestionParams;

        public static SendMessageParams of(String message, long peer, MessageObject replyToTopMsg, MessageObject replyToMsg, TLRPC.WebPage webPage,
                                           boolean searchLinks, ArrayList<TLRPC.MessageEntity> entities, TLRPC.ReplyMarkup replyMarkup,
                                           HashMap<String, String> params, boolean notify, int scheduleDate, int ttl,
                                           MessageSuggestionParams suggestionParams, boolean invertMedia) {
            SendMessageParams result = of(peer, replyToTopMsg, replyToMsg, replyMarkup, params, notify, scheduleDate, ttl);
            result.message = message;
            result.webPage = webPage;
            result.searchLinks = searchLinks;
            result.entities = entities;
            result.suggestionParams = suggestionParams;
            result.invertMedia = invertMedia;
            return result;
        }

        public static SendMessageParams of(TLRPC.TL_document document, VideoEditedInfo videoEditedInfo, String path, long peer,
                                           MessageObject replyToTopMsg, MessageObject replyToMsg, String caption,
                                           ArrayList<TLRPC.MessageEntity> entities, TLRPC.ReplyMarkup replyMarkup,
                                           HashMap<String, String> params, boolean notify, int scheduleDate, int ttl, long payStars,
                                           Object parentObject, MessageSuggestionParams suggestionParams, boolean invertMedia) {
            SendMessageParams result = of(peer, replyToTopMsg, replyToMsg, replyMarkup, params, notify, scheduleDate, ttl);
            result.document = document;
            result.videoEditedInfo = videoEditedInfo;
            result.path = path;
            result.caption = caption;
            result.entities = entities;
            result.payStars = payStars;
            result.parentObject = parentObject;
            result.suggestionParams = suggestionParams;
            result.invertMedia = invertMedia;
            return result;
        }

        /** A contact: the user's name and phone; a vCard rides in a restriction reason for platform "all". */
        public static SendMessageParams of(TLRPC.User user, long peer, MessageObject replyToTopMsg, MessageObject replyToMsg,
                                           TLRPC.ReplyMarkup replyMarkup, HashMap<String, String> params, boolean notify,
                                           int scheduleDate, int ttl) {
            SendMessageParams result = of(peer, replyToTopMsg, replyToMsg, replyMarkup, params, notify, scheduleDate, ttl);
            result.user = user;
            return result;
        }

        public static SendMessageParams of(TLRPC.MessageMedia media, long peer, MessageObject replyToTopMsg, MessageObject replyToMsg,
                                           TLRPC.ReplyMarkup replyMarkup, HashMap<String, String> params, boolean notify,
                                           int scheduleDate, int ttl) {
            SendMessageParams result = of(peer, replyToTopMsg, replyToMsg, replyMarkup, params, notify, scheduleDate, ttl);
            result.media = media;
            return result;
        }

        private static SendMessageParams of(long peer, MessageObject replyToTopMsg, MessageObject replyToMsg, TLRPC.ReplyMarkup replyMarkup,
                                            HashMap<String, String> params, boolean notify, int scheduleDate, int ttl) {
            SendMessageParams result = new SendMessageParams();
            result.peer = peer;
            result.replyToTopMsg = replyToTopMsg;
            result.replyToMsg = replyToMsg;
            result.replyMarkup = replyMarkup;
            result.params = params;
            result.notify = notify;
            result.scheduleDate = scheduleDate;
            result.ttl = ttl;
            return result;
        }
    }

    /** A picked photo, video or file to send: its content uri or path, caption and video edits. */
    public static class SendingMediaInfo {
        public android.net.Uri uri;
        public String path;
        public String caption;
        public boolean isVideo;
        public VideoEditedInfo videoEditedInfo;
    }

    /**
     * Sends a photo from a file path, or from a content uri copied to the cache first; with
     * forceDocument it goes as a file. thumbFilePath, stickers, editingMessageObject,
     * scheduleRepeatPeriod, mode, quickReplyShortcut and effectId are not used: this server makes
     * no thumbnails, edits, repeats, shortcuts or effects.
     */
    public static void prepareSendingPhoto(AccountInstance accountInstance, String imageFilePath, String thumbFilePath, Uri imageUri,
                                           long dialogId, MessageObject replyToTopMsg, MessageObject replyToMsg,
                                           TLRPC.ReplyMarkup replyMarkup, HashMap<String, String> params,
                                           ArrayList<TLRPC.MessageEntity> entities, ArrayList<TLRPC.Document> stickers,
                                           VideoEditedInfo videoEditedInfo, int ttl, MessageObject editingMessageObject,
                                           Object parentObject, boolean notify, int scheduleDate, int scheduleRepeatPeriod, int mode,
                                           boolean forceDocument, String caption, String quickReplyShortcut, long effectId,
                                           long payStars, long monoForumPeer, MessageSuggestionParams suggestionParams) {
        int account = accountInstance.getCurrentAccount();
        Utilities.globalQueue.postRunnable(() -> {
            String path = imageFilePath;
            if (path == null && imageUri != null) path = copyToCache(imageUri);
            if (path == null) return;
            SendMessageParams send;
            if (forceDocument) {
                TLRPC.TL_document document = new TLRPC.TL_document();
                File file = new File(path);
                document.mime_type = mimeOf(file.getName());
                document.size = file.length();
                document.file_reference = new byte[0];
                TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
                name.file_name = file.getName();
                document.attributes.add(name);
                send = SendMessageParams.of(document, videoEditedInfo, path, dialogId, replyToTopMsg, replyToMsg, caption, entities,
                        replyMarkup, params, notify, scheduleDate, ttl, payStars, parentObject, suggestionParams, false);
            } else {
                send = SendMessageParams.of((TLRPC.TL_document) null, videoEditedInfo, path, dialogId, replyToTopMsg, replyToMsg, caption,
                        entities, replyMarkup, params, notify, scheduleDate, ttl, payStars, parentObject, suggestionParams, false);
            }
            send.monoForumPeer = monoForumPeer;
            SendMessageParams ready = send;
            AndroidUtilities.runOnUIThread(() -> getInstance(account).sendMessage(ready));
        });
    }

    /** Copies the content into a folder of its own in the cache, under the name its provider gives (or its last path segment). */
    private static String copyToCache(Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = ApplicationLoader.applicationContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) name = cursor.getString(0);
        } catch (Exception e) {
            FileLog.e(e);
        }
        File file = new File(new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "send-" + Math.abs(random.nextLong())), TextUtils.isEmpty(name) ? "file.jpg" : new File(name).getName());
        file.getParentFile().mkdirs();
        try (InputStream in = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            in.transferTo(out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * Sends a sticker picked in the composer, taken from the set parent. Only a nearby chat takes
     * one (its file fetched first): this server keeps no documents to send again to a cloud chat.
     */
    public void sendSticker(TLRPC.Document document, long peer, Object parent, boolean notify) {
        if (document instanceof TLRPC.TL_document && NearbyNativeMedia.isLocal(peer))
            sendMessage(SendMessageParams.of((TLRPC.TL_document) document, null, null, peer, null, null, null, null, null, null, notify, 0, 0, 0, parent, null, false));
    }

    /**
     * Sends an inline result picked in the composer; a nearby chat takes a GIF through its URL.
     * Elsewhere its document is fetched first and sent from its file; when it can't be had, nothing is sent.
     */
    public void sendInlineResult(TLRPC.BotInlineResult result, long peer, boolean notify) {
        if (NearbyNativeMedia.isLocal(peer)) NearbyNativeMedia.sendInlineGif(currentAccount, result, peer, notify);
        else if (result != null && result.document instanceof TLRPC.TL_document)
            NearbyMediaAssets.load(currentAccount, result.document, result, null, file -> {
                if (file != null) sendMessage(SendMessageParams.of((TLRPC.TL_document) result.document, null, file.getAbsolutePath(), peer, null, null, null, null, null, null, notify, 0, 0, 0, result, null, false));
            });
    }

    /**
     * Sends one message. Max voice chats and nearby peers take theirs first; text is stamped for
     * speech, then goes as messages.sendMessage. A document (or, without one, a photo at path) is
     * uploaded and sent with messages.sendMedia, as are a contact, point, venue or poll by value.
     * Nothing goes to a peer the account does not know; such a message, or one the server
     * refuses, stays with send_state 2. A retried message keeps its temporary id and random id,
     * so the server does not store it twice.
     */
    public void sendMessage(SendMessageParams params) {
        if (params == null || MaxVoiceTransport.dispatch(params) || NearbyNativeMedia.dispatch(currentAccount, params)) return;
        boolean file = params.path != null && (params.document != null || params.user == null && params.media == null);
        if (!file && params.user == null && params.media == null) {
            SpeechAuthor.stamp(currentAccount, params);
            if (TextUtils.isEmpty(params.message) || params.message.trim().isEmpty()) return;
        }
        MessageObject object = params.retryMessageObject != null ? params.retryMessageObject : new MessageObject(currentAccount, localMessage(params, file), false, false);
        TLRPC.Message message = object.messageOwner;
        message.send_state = 1;
        ArrayList<MessageObject> shown = new ArrayList<>();
        shown.add(object);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didReceiveNewMessages, params.peer, shown, false);
        TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(params.peer);
        if (peer instanceof TLRPC.TL_inputPeerEmpty) {
            AndroidUtilities.runOnUIThread(() -> message.send_state = 2);
            return;
        }
        int replyTo = params.replyToMsg != null ? params.replyToMsg.getId() : 0;
        if (!file && params.user == null && params.media == null) {
            TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
            request.peer = peer;
            request.message = message.message;
            request.entities = message.entities;
            request.random_id = message.random_id;
            request.silent = !params.notify;
            request.reply_to_msg_id = replyTo;
            request.schedule_date = params.scheduleDate;
            ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> sent(object, response));
            return;
        }
        TLRPC.TL_messages_sendMedia request = new TLRPC.TL_messages_sendMedia();
        request.peer = peer;
        request.message = message.message;
        request.entities = message.entities;
        request.random_id = message.random_id;
        request.silent = !params.notify;
        request.reply_to_msg_id = replyTo;
        request.schedule_date = params.scheduleDate;
        if (!file) {
            request.media = new TLRPC.TL_inputMediaValue();
            request.media.media = message.media;
            ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> sent(object, response));
            return;
        }
        request.media = params.document != null ? new TLRPC.TL_inputMediaUploadedDocument() : new TLRPC.TL_inputMediaUploadedPhoto();
        if (params.document != null) {
            request.media.mime_type = params.document.mime_type;
            request.media.attributes = params.document.attributes;
        }
        request.media.ttl_seconds = params.ttl;
        File source = new File(params.path);
        long length = source.length();
        int parts = (int) ((length + PART_SIZE - 1) / PART_SIZE);
        if (!source.isFile() || parts == 0) {
            sent(object, null);
            return;
        }
        uploadPart(source, random.nextLong(), 0, parts, inputFile -> {
            if (inputFile == null) {
                sent(object, null);
                return;
            }
            request.media.file = inputFile;
            ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> sent(object, response));
        });
    }

    /** The message as it shows until the server has it: out, sending, under a temporary negative id. */
    private TLRPC.TL_message localMessage(SendMessageParams params, boolean file) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = -lastLocalId.incrementAndGet();
        message.out = true;
        message.date = (int) (System.currentTimeMillis() / 1000);
        message.dialog_id = params.peer;
        message.random_id = random.nextLong();
        TLRPC.TL_peerUser from = new TLRPC.TL_peerUser();
        from.user_id = UserConfig.getInstance(currentAccount).getClientUserId();
        message.from_id = from;
        if (DialogObject.isUserDialog(params.peer)) {
            message.peer_id = new TLRPC.TL_peerUser();
            message.peer_id.user_id = params.peer;
        } else {
            message.peer_id = new TLRPC.TL_peerChannel();
            message.peer_id.channel_id = -params.peer;
        }
        message.silent = !params.notify;
        message.reply_markup = params.replyMarkup;
        message.params = params.params;
        message.entities = params.entities != null ? new ArrayList<>(params.entities) : new ArrayList<>();
        if (params.replyToMsg != null) {
            TLRPC.TL_messageReplyHeader reply = new TLRPC.TL_messageReplyHeader();
            reply.reply_to_msg_id = params.replyToMsg.getId();
            if (params.replyToTopMsg != null) reply.reply_to_top_id = params.replyToTopMsg.getId();
            message.reply_to = reply;
        }
        message.message = file ? (params.caption == null ? "" : params.caption) : params.message == null ? "" : params.message;
        if (file) {
            message.attachPath = params.path;
            if (params.document != null) {
                message.media = new TLRPC.TL_messageMediaDocument();
                message.media.document = params.document;
            } else {
                message.media = new TLRPC.TL_messageMediaPhoto();
                message.media.photo = new TLRPC.TL_photo();
            }
            message.media.ttl_seconds = params.ttl;
        } else if (params.user != null) {
            TLRPC.TL_messageMediaContact contact = new TLRPC.TL_messageMediaContact();
            contact.user_id = params.user.id;
            contact.first_name = params.user.first_name == null ? "" : params.user.first_name;
            contact.last_name = params.user.last_name == null ? "" : params.user.last_name;
            contact.phone_number = params.user.phone == null ? "" : params.user.phone;
            contact.vcard = "";
            if (params.user.restriction_reason != null) {
                for (TLRPC.RestrictionReason reason : params.user.restriction_reason) {
                    if ("all".equals(reason.platform) && reason.text != null) contact.vcard = reason.text;
                }
            }
            message.media = contact;
        } else if (params.media != null) {
            message.media = params.media;
        } else if (params.webPage != null) {
            message.media = new TLRPC.TL_messageMediaWebPage();
            message.media.webpage = params.webPage;
        }
        return message;
    }

    /** Uploads the parts from index part on, one after another; done gets the file, or null when a part failed. */
    private void uploadPart(File file, long fileId, int part, int parts, Consumer<TLRPC.InputFile> done) {
        TLRPC.TL_upload_saveFilePart request = new TLRPC.TL_upload_saveFilePart();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long offset = (long) part * PART_SIZE;
            request.bytes = new byte[(int) Math.min(PART_SIZE, in.length() - offset)];
            in.seek(offset);
            in.readFully(request.bytes);
        } catch (Exception e) {
            FileLog.e(e);
            done.accept(null);
            return;
        }
        request.file_id = fileId;
        request.file_part = part;
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
            if (!(response instanceof TLRPC.TL_boolTrue)) {
                done.accept(null);
            } else if (part + 1 < parts) {
                uploadPart(file, fileId, part + 1, parts, done);
            } else {
                TLRPC.TL_inputFile inputFile = new TLRPC.TL_inputFile();
                inputFile.id = fileId;
                inputFile.parts = parts;
                inputFile.name = file.getName();
                inputFile.md5_checksum = "";
                done.accept(inputFile);
            }
        });
    }

    /**
     * Takes the stored message from the server's answer: the local one gets its id, date and
     * media (the sent file stays at attachPath), becomes its dialog's last message, and
     * messageReceivedByServer is posted with the old id, the new id, the message and its dialog. Without one the message is marked failed.
     */
    private void sent(MessageObject object, TLObject response) {
        TLRPC.Message stored = null;
        if (response instanceof TLRPC.Updates) {
            TLRPC.Updates updates = (TLRPC.Updates) response;
            for (TLRPC.Update update : updates.updates) {
                if (update instanceof TLRPC.TL_updateNewMessage && update.message != null) stored = update.message;
            }
            MessagesController.getInstance(currentAccount).putUsers(updates.users, false);
            MessagesController.getInstance(currentAccount).putChats(updates.chats, false);
        }
        TLRPC.Message result = stored;
        AndroidUtilities.runOnUIThread(() -> {
            TLRPC.Message message = object.messageOwner;
            if (result == null) {
                message.send_state = 2;
                return;
            }
            int oldId = message.id;
            message.id = result.id;
            message.date = result.date;
            if (result.media != null) message.media = result.media;
            message.send_state = 0;
            MessagesController.getInstance(currentAccount).putDialogMessage(object);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.messageReceivedByServer, oldId, message.id, message, message.dialog_id, 0L, 0, false);
        });
    }

    /** A frame of the video at path; kind is a MediaStore.Images.Thumbnails size kind. */
    public static Bitmap createVideoThumbnail(String path, int kind) {
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }
}
