/*
 * Sends composer media to peers whose dialog ids fall in a reserved negative range, routing them
 * over the nearby mesh instead of the normal send path. Senders live in a static map keyed by ids
 * counted down from a base value, and the base id itself resolves to the session mesh's general
 * sendMedia. dispatch turns a document's attributes into JSON metadata, retains a copy of the
 * target, loads the file, then calls send, which either queues the file directly or first runs a
 * video conversion that it watches through NotificationCenter. Each in-flight step retains a hold
 * object on the NearbySession, releases it when its callback runs, and calls NearbyService.apply
 * after every retain and release. Further helpers read dimensions and durations from files and
 * derive preview file names.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.TLRPC;

/**
 * Converts the composer's native picker results into the mesh media protocol.
 */
public abstract class NearbyNativeMedia {
    /**
     * Starts at the base id, and register uses decrementAndGet, so the first registered id is
     * -8000000000002. Registered ids therefore never equal the base id that target() reserves for
     * the mesh-wide sender.
     */
    private static final AtomicLong nextDialog = new AtomicLong(-8000000000001L);
    /**
     * Raw map from Long ids to Sender values, which is why target() casts. A ConcurrentHashMap
     * lets register, releaseTarget and the delayed unregister run on different threads without
     * extra locking.
     */
    private static final Map senders = new ConcurrentHashMap();

    /**
     * A delivery route. Implementations must call run when the transfer finishes, because callers
     * release session holds and target ids from that callback.
     */
    public interface Sender {
        void send(Uri uri, String kind, JSONObject metadata, Runnable run);

        /**
         * The default cannot report failure: it accepts true once send's completion callback runs.
         * Routes that can detect failure, such as the one built by snapshotRoute, override it.
         */
        default void sendChecked(Uri uri, String kind, JSONObject metadata, Consumer<Boolean> result) {
            send(uri, kind, metadata, () -> result.accept(true));
        }

        /**
         * retainTarget registers whatever this returns under a new id. The default hands back the
         * same instance.
         */
        default Sender snapshot() {
            return this;
        }
    }

    /**
     * Returns a fresh id below every id handed out before. The caller owns the entry and must
     * remove it with releaseTarget or unregister.
     */
    public static long register(Sender sender) {
        long id = nextDialog.decrementAndGet();
        senders.put(id, sender);
        return id;
    }

    /**
     * Resolves the id, including the base id, and registers its snapshot under a new id, so the
     * route stays available even after the original id is unregistered. A result of 0 means no
     * sender was found, and every caller treats 0 as nothing to send.
     */
    public static long retainTarget(long id) {
        Sender sender = target(id);
        return sender == null ? 0 : register(sender.snapshot());
    }

    /**
     * Removes the entry at once, unlike unregister. Callers run it from their completion callbacks
     * after retainTarget.
     */
    public static void releaseTarget(long id) {
        senders.remove(id);
    }

    /**
     * Builds a route that captures the mesh, route, remote mesh and agent id. Both send variants
     * forward to the mesh with the target's reply fields merged into the metadata.
     */
    public static Sender snapshotRoute(NearbyMesh mesh, String route, String remoteMesh, String agentId, JSONObject target) {
        return new Sender() {
            public void send(Uri uri, String kind, JSONObject metadata, Runnable run) {
                mesh.sendConversationMedia(route, remoteMesh, agentId, uri, kind, decorate(metadata), run);
            }

            public void sendChecked(Uri uri, String kind, JSONObject metadata, Consumer<Boolean> result) {
                mesh.sendConversationMediaChecked(route, remoteMesh, agentId, uri, kind, decorate(metadata), result);
            }

            // Works on the result of NearbyProfile.copy. If copying a key fails, the error is
            // logged and the partly filled object is still returned, so the send goes ahead
            // without reply context.
            private JSONObject decorate(JSONObject metadata) {
                JSONObject out = NearbyProfile.copy(metadata);
                try {
                    // Carry only the reply and quote fields of the target across.
                    for (String key : new String[]{"reply", "quote", "reply_name"}) {
                        if (target.has(key))
                            out.put(key, target.get(key));
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
                return out;
            }
        };
    }

    /**
     * Removal is deferred by 60 seconds on the UI thread, so sends still holding this id keep
     * resolving it during that window.
     */
    public static void unregister(long id) {
        AndroidUtilities.runOnUIThread(() -> senders.remove(id), 60_000);
    }

    static Sender senderFor(long id) {
        return target(id);
    }

    /**
     * The base id gets a new lambda on each call, bound to whatever session NearbySession.get()
     * returns when it sends. Any other id is looked up in the map, and unknown ids give null.
     */
    private static Sender target(long id) {
        if (id == -8000000000001L)
            return (uri, kind, metadata, run) -> NearbySession.get().mesh.sendMedia(uri, kind, metadata, run);
        return (Sender) senders.get(id);
    }

    /**
     * Returns false only when the peer is outside the local range, so the normal send path runs.
     * For local peers it always returns true, even when nothing is sent because there is no
     * consent, no document or no sender.
     */
    public static boolean dispatch(int account, SendMessagesHelper.SendMessageParams params) {
        if (!isLocal(params.peer))
            return false;
        if (!NearbySettings.consent())
            return true;
        if (params.document == null)
            return true;
        // params.path is used only when it is an http(s) URL or an existing file. Otherwise the
        // attach path from FileLoader is used. For example, a path "/x/clip.mp4" that no longer
        // exists falls back to the document's attach path.
        String provided = params.path;
        String source = provided != null && (provided.startsWith("http://") ||
                provided.startsWith("https://") || new File(provided).isFile()) ? provided :
                FileLoader.getInstance(account).getPathToAttach(params.document, true).getAbsolutePath();
        JSONObject metadata = new JSONObject();
        // The starting kind is refined by the attributes in list order, and later matches override
        // earlier ones. An audio attribute gives voice or audio, with its duration and a Base64
        // waveform. A round video attribute gives round, and a sticker attribute gives sticker
        // with its alt text. Any attribute with a positive width or height writes w and h, and
        // later values overwrite earlier ones.
        String kind = MessageObject.isVideoDocument(params.document) ? "video" : "file";
        try {
            metadata.put("text", params.caption == null ? "" : params.caption)
                    .put("mime", params.document.mime_type)
                    .put("silent", !params.notify);
            for (TLRPC.DocumentAttribute attribute : params.document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                    kind = attribute.voice ? "voice" : "audio";
                    metadata.put("duration", attribute.duration);
                    if (attribute.waveform != null)
                        metadata.put("waveform", Base64.encodeToString(attribute.waveform, Base64.NO_WRAP));
                } else if (attribute instanceof TLRPC.TL_documentAttributeVideo && attribute.round_message) {
                    kind = "round";
                } else if (attribute instanceof TLRPC.TL_documentAttributeSticker) {
                    kind = "sticker";
                    metadata.put("alt", attribute.alt);
                }
                if (attribute.w > 0)
                    metadata.put("w", attribute.w);
                if (attribute.h > 0)
                    metadata.put("h", attribute.h);
            }
        } catch (Exception e) {
            // Metadata errors are only logged, and the send continues with whatever fields were
            // already filled in.
            FileLog.e(e);
        }
        // MessageObject's own classification takes priority over the attribute kind. For example,
        // a GIF document whose attributes set kind to "video" is sent as "gif".
        String sendKind;
        if (MessageObject.isStickerDocument(params.document) ||
                MessageObject.isAnimatedStickerDocument(params.document, true) ||
                MessageObject.isVideoSticker(params.document))
            sendKind = "sticker";
        else if (MessageObject.isGifDocument(params.document))
            sendKind = "gif";
        else
            sendKind = kind;
        // This copy is released only by the release runnable below, after the send finishes or the
        // download fails.
        long target = retainTarget(params.peer);
        if (target == 0)
            return true;
        NearbySession session = NearbySession.get();
        // The hold keeps the session retained across the asynchronous load and the send that
        // follows it.
        Object hold = new Object();
        session.retain(hold);
        NearbyService.apply(ApplicationLoader.applicationContext);
        // Exactly one path runs release: here when the file is null, or inside send as its done
        // callback, which send posts on every path that completes.
        NearbyMediaAssets.load(account, params.document, params.parentObject, source, file -> {
            // Hold the media lane until the send has completed.
            Runnable release = () -> {
                releaseTarget(target);
                session.release(hold);
                NearbyService.apply(ApplicationLoader.applicationContext);
            };
            if (file == null) {
                session.onError("media download");
                release.run();
                return;
            }
            send(account, file.getAbsolutePath(), sendKind, params.videoEditedInfo, metadata, target, release);
        });
        return true;
    }

    /**
     * Handles only GIF results for local peers. Without a document, it builds a stub from the
     * result content's mime type and passes the content URL as the path, which dispatch accepts
     * because it starts with http(s).
     */
    public static void sendInlineGif(int account, TLRPC.BotInlineResult result, long peer, boolean notify) {
        if (!isLocal(peer) || result == null || !"gif".equals(result.type))
            return;
        TLRPC.TL_document document = result.document instanceof TLRPC.TL_document ?
                (TLRPC.TL_document) result.document : new TLRPC.TL_document();
        if (result.document == null) {
            if (result.content == null)
                return;
            document.mime_type = result.content.mime_type;
            document.file_reference = new byte[0];
            document.attributes.add(new TLRPC.TL_documentAttributeAnimated());
        }
        dispatch(account, SendMessagesHelper.SendMessageParams.of(document, null,
                result.document == null ? result.content.url : null, peer,
                null, null, null, null, null, null, notify, 0, 0, 0, result, null, false));
    }

    /**
     * Convenience form without a completion callback.
     */
    public static void send(int account, String source, String kind, VideoEditedInfo edits, JSONObject metadata, long target) {
        send(account, source, kind, edits, metadata, target, null);
    }

    /**
     * done is posted to the application handler on each completed path: the early exit, after
     * delivery, on conversion failure, and on an exception. That is why sendAlbum and dispatch can
     * pass their continuation or release here.
     */
    public static void send(int account, String source, String kind, VideoEditedInfo edits, JSONObject metadata, long target, Runnable done) {
        Sender sender = target(target);
        if (sender == null || source == null || !NearbySettings.consent()) {
            if (done != null)
                ApplicationLoader.applicationHandler.post(done);
            return;
        }
        // Wraps the sender so its callback runs first, and the finally block still posts done if
        // that callback throws.
        Sender delivery = (uri, mediaKind, json, run) -> sender.send(uri, mediaKind, json, () -> {
            try {
                run.run();
            } finally {
                if (done != null)
                    ApplicationLoader.applicationHandler.post(done);
            }
        });
        NearbySession session = NearbySession.get();
        session.mesh.start();
        // Files with no edits, or with edits that need no conversion, are sent as they are.
        if (edits == null || !edits.needConvert()) {
            enqueue(session, new File(source), kind, metadata, delivery);
            return;
        }
        NearbySession completionSession = session;
        try {
            File cache = new File(ApplicationLoader.applicationContext.getCacheDir(), "nearby");
            cache.mkdirs();
            // The converted output goes to a temporary mp4 in the cache's nearby folder. The
            // MessageObject built below exists only to drive MediaController's conversion, and the
            // observer recognises this job by object identity.
            File output = File.createTempFile("converted-", ".mp4", cache);
            TLRPC.Message message = new TLRPC.TL_message();
            message.id = -Math.abs(output.getName().hashCode());
            message.peer_id = new TLRPC.TL_peerChat();
            message.peer_id.chat_id = 8000000000001L;
            message.dialog_id = -8000000000001L;
            message.message = "";
            message.attachPath = output.getAbsolutePath();
            MessageObject messageObject = new MessageObject(account, message, false, false);
            messageObject.videoEditedInfo = edits;
            // Sets the input path on the caller's VideoEditedInfo itself, so the caller's object
            // is changed too.
            edits.originalPath = source;
            NotificationCenter center = NotificationCenter.getInstance(account);
            // The one-element array lets the anonymous delegate refer to itself in finish, and
            // also serves as the hold object passed to retain and release.
            NotificationCenter.NotificationCenterDelegate[] observer = new NotificationCenter.NotificationCenterDelegate[1];
            observer[0] = new NotificationCenter.NotificationCenterDelegate() {
                @Override
                public void didReceivedNotification(int id, int token, Object... args) {
                    // Notifications that belong to other conversions are ignored.
                    if (args.length == 0 || args[0] != messageObject)
                        return;
                    if (id == NotificationCenter.filePreparingFailed) {
                        finish(false);
                    } else {
                        // A chunk notification whose fourth argument is not positive is ignored.
                        // The first positive one is taken as completion.
                        long size = ((Number) args[3]).longValue();
                        if (size > 0)
                            finish(true);
                    }
                }

                // Both observers are removed before anything else, so later notifications cannot
                // trigger this a second time. On success, the mp4 is queued and the kind "image"
                // becomes "video". On failure, the temporary file is deleted, the error is
                // reported and done is posted. In both cases the observer hold is released.
                private void finish(boolean ok) {
                    center.removeObserver(observer[0], NotificationCenter.fileNewChunkAvailable);
                    center.removeObserver(observer[0], NotificationCenter.filePreparingFailed);
                    if (ok)
                        enqueue(completionSession, output, "image".equals(kind) ? "video" : kind, metadata, delivery);
                    else {
                        output.delete();
                        completionSession.onError("media conversion");
                        if (done != null)
                            ApplicationLoader.applicationHandler.post(done);
                    }
                    completionSession.release(observer[0]);
                    NearbyService.apply(ApplicationLoader.applicationContext);
                }
            };
            // The observer itself is the in-flight handle until the terminal notification.
            session.retain(observer[0]);
            NearbyService.apply(ApplicationLoader.applicationContext);
            center.addObserver(observer[0], NotificationCenter.fileNewChunkAvailable);
            center.addObserver(observer[0], NotificationCenter.filePreparingFailed);
            // A conversion that cannot be scheduled is reported as a preparation failure.
            if (!MediaController.getInstance().scheduleVideoConvert(messageObject, edits, false, false, true))
                observer[0].didReceivedNotification(NotificationCenter.filePreparingFailed, account, messageObject);
        } catch (Exception e) {
            // Any exception while preparing the conversion is reported, and done is still posted
            // so callers waiting on it can continue.
            FileLog.e(e);
            completionSession.onError("media conversion");
            if (done != null)
                ApplicationLoader.applicationHandler.post(done);
        }
    }

    /**
     * Sends the entries one after another: step passes itself to send as done, so the next entry
     * starts only after the previous one completes. Each entry is nulled out in the caller's list
     * as it is taken. With three photos and the caption "hi", item 0 gets text "hi", while items 1
     * and 2 get empty text and album_caption "hi", all sharing one album id, count and timestamp.
     */
    public static void sendAlbum(int account, ArrayList<MediaController.PhotoEntry> selected, String caption, boolean asFiles, long target) {
        if (selected.isEmpty())
            return;
        String album = UUID.randomUUID().toString();
        long at = System.currentTimeMillis();
        long route = retainTarget(target);
        if (route == 0)
            return;
        Object hold = new Object();
        NearbySession session = NearbySession.get();
        session.retain(hold);
        Runnable step = new Runnable() {
            int index;

            public void run() {
                // Runs after the last entry: releases the target copy and the session hold.
                if (index >= selected.size()) {
                    releaseTarget(route);
                    session.release(hold);
                    NearbyService.apply(ApplicationLoader.applicationContext);
                    return;
                }
                int current = index;
                index++;
                MediaController.PhotoEntry entry = selected.set(current, null);
                try {
                    JSONObject meta = new JSONObject().put("text", current == 0 ? caption : "");
                    if (!asFiles && selected.size() > 1) {
                        meta.put("album", album)
                                .put("album_index", current)
                                .put("album_count", selected.size())
                                .put("album_at", at);
                        if (current > 0 && !caption.isEmpty())
                            meta.put("album_caption", caption);
                    }
                    // The edited image path is used for non-video entries sent as media. Videos
                    // and files use the original path, and files are sent without edits.
                    String source = entry.imagePath != null && !entry.isVideo && !asFiles ? entry.imagePath : entry.path;
                    send(account, source, asFiles ? "file" : entry.isVideo ? "video" : "image", asFiles ? null : entry.editedInfo, meta, route, this);
                } catch (Exception e) {
                    session.onError("media");
                    ApplicationLoader.applicationHandler.post(this);
                }
            }
        };
        step.run();
    }

    /**
     * Sends once, with no target copy, so the id must stay registered until the callback runs. The
     * hold is released from that callback.
     */
    public static void sendUri(Uri uri, String kind, JSONObject metadata, long target) {
        Sender sender = target(target);
        if (sender == null || uri == null || !NearbySettings.consent())
            return;
        NearbySession session = NearbySession.get();
        session.mesh.start();
        Object hold = new Object();
        session.retain(hold);
        sender.send(uri, kind, metadata, () -> {
            session.release(hold);
            NearbyService.apply(ApplicationLoader.applicationContext);
        });
    }

    /**
     * Each queued file retains its own hold, which is released when the sender calls back.
     */
    private static void enqueue(NearbySession session, File file, String kind, JSONObject metadata, Sender sender) {
        Object hold = new Object();
        session.retain(hold);
        NearbyService.apply(ApplicationLoader.applicationContext);
        sender.send(Uri.fromFile(file), kind, metadata, () -> {
            session.release(hold);
            NearbyService.apply(ApplicationLoader.applicationContext);
        });
    }

    /**
     * The first stream only confirms that the URI can be opened, and throws IOException when the
     * resolver returns null.
     */
    public static File uprightImage(Context context, Uri source) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            if (in == null)
                throw new IOException("image unavailable");
            AndroidUtilities.getImageOrientation(in);
        }
        // Decode with the orientation applied and re-encode the upright image.
        Bitmap bitmap = ImageLoader.loadBitmap(null, source, 2560, 2560, true);
        if (bitmap == null)
            throw new IOException("image decode");
        File output = null;
        try {
            File cache = new File(context.getCacheDir(), "nearby");
            cache.mkdirs();
            // Bitmaps with alpha are written as PNG and all others as JPEG at quality 92. On any
            // failure the partial file is deleted and the exception is rethrown. The bitmap is
            // recycled in every case.
            output = File.createTempFile("upright-", bitmap.hasAlpha() ? ".png" : ".jpg", cache);
            try (OutputStream out = new FileOutputStream(output)) {
                if (!bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92, out))
                    throw new IOException("image encode");
            }
        } catch (Exception e) {
            if (output != null)
                output.delete();
            throw e;
        } finally {
            bitmap.recycle();
        }
        return output;
    }

    /**
     * A missing key gives NaN, which fails seconds > 0. Zero, negative and infinite values are
     * rejected too, so {"duration": 0} returns false.
     */
    static boolean positiveDuration(JSONObject metadata) {
        if (metadata == null)
            return false;
        double seconds = metadata.optDouble("duration", Double.NaN);
        return seconds > 0 && !Double.isNaN(seconds) && !Double.isInfinite(seconds);
    }

    /**
     * The retriever's duration string is in milliseconds, so "2500" becomes 2.5 seconds.
     * Unparseable strings are ignored. The parsed Opus result is used only when there is still no
     * positive duration and it matches the metadata's hash and size (size defaults to -1). In that
     * case the mime type is also set to audio/ogg.
     */
    static void voiceDuration(JSONObject metadata, String metadataDuration, NearbyOpusMetadata.Result parsed) {
        try {
            if (metadataDuration != null) {
                double seconds = Long.parseLong(metadataDuration) / 1000.0;
                if (seconds > 0 && !Double.isNaN(seconds) && !Double.isInfinite(seconds))
                    metadata.put("duration", seconds);
            }
        } catch (NumberFormatException | JSONException ignored) {
        }
        if (!positiveDuration(metadata) && parsed != null &&
                parsed.matches(metadata.optString("hash"), metadata.optLong("size", -1))) {
            try {
                metadata.put("duration", parsed.seconds()).put("mime", "audio/ogg");
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Emoji and stickers keep their metadata unchanged. Because && binds tighter than ||, gif
     * takes the bitmap branch only when its mime is image/gif. Files that are not images decode no
     * bounds, so they return here unchanged and never reach the retriever.
     */
    static void inspect(File file, String kind, JSONObject metadata, NearbyOpusMetadata.Result voiceMetadata) {
        if ("emoji".equals(kind) || "sticker".equals(kind))
            return;
        String metadataDuration = null;
        try {
            if ("image".equals(kind) || "file".equals(kind) || "gif".equals(kind) &&
                    "image/gif".equals(metadata.optString("mime"))) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth > 0 && options.outHeight > 0)
                    metadata.put("w", options.outWidth).put("h", options.outHeight)
                            .put("mime", options.outMimeType == null ? "image/jpeg" : options.outMimeType);
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Voice duration is deferred to voiceDuration, which can fall back to the parsed
                // Opus data.
                if ("voice".equals(kind))
                    metadataDuration = duration;
                else if (duration != null)
                    metadata.put("duration", Long.parseLong(duration) / 1000.0);
                String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if (mime != null)
                    metadata.put("mime", mime);
                if ("audio".equals(kind)) {
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    // Title and artist are cut to at most 200 characters.
                    if (title != null)
                        metadata.put("title", title.substring(0, Math.min(200, title.length())));
                    if (artist != null)
                        metadata.put("artist", artist.substring(0, Math.min(200, artist.length())));
                }
                if ("video".equals(kind) || "round".equals(kind) || "gif".equals(kind)) {
                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // Missing dimensions default to 480. A rotation of 90 or 270 swaps them, so a
                    // 1920x1080 stream with rotation 90 is recorded as w 1080, h 1920.
                    int w = width == null ? 480 : Integer.parseInt(width), h = height == null ? 480 : Integer.parseInt(height);
                    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if ("90".equals(rotation) || "270".equals(rotation)) {
                        int swap = w;
                        w = h;
                        h = swap;
                    }
                    metadata.put("w", w).put("h", h);
                }
            } finally {
                retriever.release();
            }
        } catch (Exception ignored) {
        }
        // Runs even if inspection threw, so the Opus fallback can still supply a duration.
        if ("voice".equals(kind))
            voiceDuration(metadata, metadataDuration, voiceMetadata);
    }

    /**
     * The preview is a sibling file, so /a/b.mp4 maps to /a/b.mp4.preview-v3.jpg.
     */
    public static File previewPath(File file) {
        return derivedPreview(file, ".preview-v3.jpg");
    }

    private static File derivedPreview(File file, String suffix) {
        return new File(file.getParentFile(), file.getName() + suffix);
    }

    /**
     * Lists the v3, v2 and plain ".jpg" sibling names. removePreviews deletes each of them, and a
     * file that is missing is simply not deleted.
     */
    static File[] previewCandidates(File file) {
        return new File[]{previewPath(file), derivedPreview(file, ".preview-v2.jpg"), derivedPreview(file, ".jpg")};
    }

    static void removePreviews(File file) {
        for (File preview : previewCandidates(file))
            preview.delete();
    }

    /**
     * Accepts ids from -8000000000001 down to -8000001000000 inclusive, which is one million ids
     * including the base.
     */
    public static boolean isLocal(long peer) {
        return peer <= -8000000000001L && peer > -8000001000001L;
    }
}
