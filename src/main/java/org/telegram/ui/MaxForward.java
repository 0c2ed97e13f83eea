/*
 * Forwards Max messages either natively inside Max or by turning their attachments into local
 * files. show hands the work to ForwardingMessages.fromMax. sendNative sends one message at a time
 * and recurses from each send callback to the next index, so order is kept and the first error
 * ends the chain. attachments drops keyboard and control entries, then download walks the rest one
 * by one: it resolves a URL for each type, downloads it and appends a Copy before moving to the
 * next, reporting the first failure with a null list.
 */
package org.telegram.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxActions;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxMedia;
import org.telegram.messenger.max.MaxModels;
import org.telegram.ui.ActionBar.BaseFragment;

abstract class MaxForward {
    /**
     * complete is meant to run once, with either the full list and a null error or a null list and
     * an error string.
     */
    interface FilesReady { void complete(List<Copy> files, String error); }
    static final class Copy {
        final File file; final boolean photo; final String type; final JSONObject raw;
        /**
         * photo is true only when type is exactly PHOTO; raw keeps the attachment's original JSON.
         */
        Copy(File file, String type, JSONObject raw) { this.file = file; photo = "PHOTO".equals(type); this.type = type; this.raw = raw; }
    }

    static void show(BaseFragment fragment, String account, long self, List<MaxModels.Message> messages, Runnable sent) {
        ForwardingMessages.fromMax(fragment, account, self, messages, sent);
    }

    /**
     * at is the index of the next message to send; done receives null when all are sent, "closed"
     * when the target can no longer take messages, or the send error.
     */
    static void sendNative(String account, long self, long source, List<MaxModels.Message> messages, long dialog, int at, BooleanSupplier closed, Consumer<String> done) {
        // A closed caller stops the chain silently, without calling done.
        if (closed.getAsBoolean()) return;
        MaxModels.Account item = MaxAccounts.get().account(account);
        MaxModels.Chat chat = item == null ? null : item.chat(dialog);
        // Checked again before every message: the account must still exist with the same self id,
        // and the target chat must exist and not be removed. canWrite only blocks when it is
        // explicitly false, since a missing value is not Boolean.FALSE.
        if (item == null || item.self != self || chat == null || chat.removed || Boolean.FALSE.equals(chat.raw.opt("canWrite"))) { done.accept("closed"); return; }
        // Reaching the end reports success, so an empty list completes at once.
        if (at == messages.size()) { done.accept(null); return; }
        MaxModels.Message message = messages.get(at);
        // Each message goes as a forward action that names the source chat and message id, with
        // empty text.
        MaxAccounts.get().send(account, dialog, "", null, MaxActions.forward(source, message.id), (r, e) -> {
            if (e != null) { done.accept(e); return; }
            sendNative(account, self, source, messages, dialog, at + 1, closed, done);
        });
    }

    static void attachments(BaseFragment fragment, String account, long source, MaxModels.Message message, FilesReady ready) {
        List<JSONObject> values = new ArrayList<>();
        for (int n = 0; n < message.attachments.length(); n++) {
            JSONObject item = message.attachments.optJSONObject(n);
            // Null entries and CONTROL, REPLY_KEYBOARD and INLINE_KEYBOARD attachments are
            // skipped, since they are not files.
            if (item != null && !"CONTROL".equals(item.optString("_type")) && !"REPLY_KEYBOARD".equals(item.optString("_type")) && !"INLINE_KEYBOARD".equals(item.optString("_type"))) values.add(item);
        }
        // Starts at index 0 with a new list; with nothing to copy, ready gets an empty list.
        download(account, source, message, values, 0, new ArrayList<>(), ready);
    }

    private static void download(String account, long source, MaxModels.Message message, List<JSONObject> values, int at, List<Copy> files, FilesReady ready) {
        if (at == values.size()) { ready.complete(files, null); return; }
        JSONObject item = values.get(at);
        String type = item.optString("_type");
        // url prefers "url", then "baseUrl", else empty. A missing name gets a default by type, so
        // an unnamed VIDEO becomes video.mp4 and an unknown type becomes "file".
        String url = item.optString("url", item.optString("baseUrl")), name = item.optString("name", "STICKER".equals(type) ? "sticker.webp" : "PHOTO".equals(type) ? "photo.jpg" : "VIDEO".equals(type) ? "video.mp4" : "AUDIO".equals(type) ? "audio.ogg" : "file");

        // Common last step: a link that MaxMedia.allowed rejects ends with "unsupported"; a
        // downloaded file is appended and recursion moves to the next index.
        Consumer<String> copy = link -> {
            if (!MaxMedia.allowed(link)) { ready.complete(null, "unsupported"); return; }
            MaxMedia.download(account, link, name, (file, e) -> {
                if (e != null) { ready.complete(null, e); return; }
                files.add(new Copy(file, type, item));
                download(account, source, message, values, at + 1, files, ready);
            });
        };
        // FILE attachments always ask the server for a URL by fileId, even when the attachment
        // already carries a url.
        if ("FILE".equals(type)) {
            MaxAccounts.get().file(account, source, message.id, item.optLong("fileId"), (r, e) -> { if (e != null) { ready.complete(null, e); return; } copy.accept(r.optString("url")); });
            return;
        }
        // A sticker without a URL is looked up by stickerId and the first returned sticker's url
        // is used; an empty reply without an error counts as "unsupported".
        if ("STICKER".equals(type) && url.isEmpty()) {
            MaxAccounts.get().query(account, 28, MaxConnection.json("type", "STICKER", "ids", new JSONArray().put(item.optLong("stickerId"))), (r, e) -> {
                JSONArray stickers = r == null ? null : r.optJSONArray("stickers");
                JSONObject sticker = stickers == null ? null : stickers.optJSONObject(0);
                if (e == null && sticker != null) copy.accept(sticker.optString("url")); else ready.complete(null, e == null ? "unsupported" : e);
            });
            return;
        }
        // Video or audio without a URL asks the server for candidate links by chat, remote message
        // id, media id and token.
        if (("VIDEO".equals(type) || "AUDIO".equals(type)) && url.isEmpty()) {
            boolean video = "VIDEO".equals(type);
            long id = item.optLong(video ? "videoId" : "audioId");
            MaxAccounts.get().query(account, video ? 83 : 301, MaxConnection.json("chatId", source, "messageId", MaxActions.remoteId(message.id), video ? "videoId" : "audioId", id, "token", item.optString("token")), (r, e) -> {
                if (e != null) { ready.complete(null, e); return; }
                String result = "";
                if (video) {
                    // The first allowed link wins in this order, so 1080 is the last choice: a
                    // reply with only MP4_1080 and MP4_360 picks MP4_360.
                    for (String key : new String[]{"MP4_720", "MP4_480", "MP4_360", "MP4_1080"})
                        if (MaxMedia.allowed(r.optString(key))) { result = r.optString(key); break; }
                } else for (String key : new String[]{"opus", "m4a", "mp3"})
                    if (MaxMedia.allowed(r.optString(key))) { result = r.optString(key); break; }
                // If no candidate was allowed, result stays empty and copy's allowed check decides
                // what happens.
                copy.accept(result);
            });
            return;
        }
        // All other types use the attachment's own url or baseUrl.
        copy.accept(url);
    }
}
