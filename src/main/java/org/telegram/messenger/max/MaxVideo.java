/*
 * Prepares local videos for upload to MAX and builds the JSON around them. prepare either hands an
 * edited file: URI to convert, which drives the app's video converter through NotificationCenter,
 * or copies the content on a background thread into a cache file. Both paths end in finish, which
 * checks size and duration and reads width and height. Results reach the caller's Ready callback
 * on the UI thread through done, as either a file plus a metadata token or the error too_large or
 * media. allocation, attachment, sources and source build or read the server JSON around the
 * upload and playback of the video.
 */
package org.telegram.messenger.max;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.TLRPC;

public abstract class MaxVideo {
    /**
     * Upper bound of 32 MiB (33,554,432 bytes), enforced while copying and again in finish.
     */
    private static final long LIMIT = 32L * 1024 * 1024;
    /**
     * One shared worker thread runs every copy and every finish check, so at most one such task
     * runs at a time.
     */
    private static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Source of stub message ids for convert; each conversion takes the next lower value, so the
     * ids stay distinct.
     */
    private static final AtomicInteger IDS = new AtomicInteger(-1200000);

    // A round video asks for an upload slot of type 1.
    public static JSONObject allocation(boolean round) {
        // A non-round video sends only the count of one slot.
        return round
            ? MaxConnection.json("count", 1, "type", 1, "uploaderType", 0)
            : MaxConnection.json("count", 1);
    }

    /**
     * Turns the first info entry of an upload token into a VIDEO attachment; a non-positive id, an
     * empty token or a URL that fails MaxMedia.allowed raises IOException, and missing keys raise
     * JSONException from the getters.
     */
    public static JSONObject attachment(JSONObject token, JSONObject descriptor) throws IOException, JSONException {
        JSONObject info = token.getJSONArray("info").getJSONObject(0);
        long videoId = info.getLong("videoId");
        String value = info.getString("token");
        if (videoId <= 0 || value.isEmpty() || !MaxMedia.allowed(info.getString("url"))) throw new IOException("descriptor");
        JSONObject attachment = MaxConnection.json("_type", "VIDEO", "videoId", videoId, "token", value);
        // Round videos also carry videoType 1, the descriptor's duration (0 when absent, through
        // optInt) and an empty wave array.
        if (descriptor.optBoolean("round")) {
            attachment.put("videoType", 1);
            attachment.put("duration", descriptor.optInt("duration"));
            attachment.put("wave", new JSONArray());
        }
        return attachment;
    }

    /**
     * Builds the request for a video's playback sources from the chat, the remote message id and
     * the attachment's videoId.
     */
    public static JSONObject sources(long chat, String message, JSONObject attachment) {
        JSONObject request = MaxConnection.json("chatId", chat, "messageId", MaxReadReceipt.remoteId(message), "videoId", attachment.optLong("videoId"));
        // A missing or non-positive videoId (optLong gives 0) raises IllegalArgumentException.
        if (attachment.optLong("videoId") <= 0) throw new IllegalArgumentException("video_id");
        try {
            // The token is added only when the attachment has a non-empty one; a JSONException is
            // rethrown unchecked as IllegalArgumentException.
            if (!attachment.optString("token").isEmpty()) request.put("token", attachment.getString("token"));
            return request;
        } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    // Preferred quality order; the first allowed URL wins.
    public static String source(JSONObject urls) {
        // 720p is tried first and 1080p only after 360p; 240p is the last resort, and an empty
        // result means no key passed MaxMedia.allowed.
        String[] order = {"MP4_720", "MP4_480", "MP4_360", "MP4_1080", "MP4_240"};
        for (String key : order) if (MaxMedia.allowed(urls.optString(key))) return urls.optString(key);
        return "";
    }

    /**
     * Called on the UI thread; on success mp4 and token are set and error is null, on failure only
     * error is set.
     */
    public interface Ready { void complete(File mp4, JSONObject token, String error); }

    // Converts a local file first when the edit requires it; otherwise copies
    // the content into the cache (up to LIMIT bytes) and validates the copy.
    public static void prepare(int account, Uri uri, VideoEditedInfo edit, boolean round, Ready ready) {
        // Conversion runs only for file: URIs, because convert needs a real path; it starts on the
        // UI thread, where its observers and timeout are set up.
        if (edit != null && edit.needConvert() && "file".equals(uri.getScheme())) {
            AndroidUtilities.runOnUIThread(() -> convert(account, new File(uri.getPath()), edit, round, ready));
            return;
        }
        // Any other URI, including a content: URI whose edit needs conversion, is copied unedited
        // on the IO thread.
        ioExecutor.execute(() -> {
            File source = null;
            try {
                File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-video");
                // The mkdirs result is ignored; if the directory is still missing, createTempFile
                // throws and the catch reports media.
                dir.mkdirs();
                source = File.createTempFile("upload-", ".mp4", dir);
                try (InputStream in = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(source)) {
                    // openInputStream can return null; that is reported as media.
                    if (in == null) throw new IOException();
                    byte[] bytes = new byte[65536];
                    long size = 0;
                    // The running size is checked before each write, so no more than LIMIT bytes
                    // reach the file; a 40 MiB stream fails once the total passes 33,554,432, and
                    // the partial file is deleted in the catch.
                    for (int read; (read = in.read(bytes)) != -1;) {
                        size += read;
                        if (size > LIMIT) throw new IOException("too_large");
                        out.write(bytes, 0, read);
                    }
                }
                // finish runs on the same IO thread and takes over the file, deleting it itself on
                // failure.
                finish(source, round, ready);
            } catch (Exception e) {
                if (source != null) source.delete();
                // Only the too_large message is passed on; every other exception is reported as
                // media.
                done(ready, null, null, "too_large".equals(e.getMessage()) ? "too_large" : "media");
            }
        });
    }

    // Runs Telegram's video converter on a stub message. The result is accepted
    // once a chunk notification reports a final size; a failure notification or
    // a two-minute timeout cancels the conversion.
    private static void convert(int account, File source, VideoEditedInfo edit, boolean round, Ready ready) {
        try {
            File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-video");
            dir.mkdirs();
            // The converter writes into this temp file through the stub's attachPath.
            File output = File.createTempFile("converted-", ".mp4", dir);

            // The stub exists to give the converter a MessageObject whose identity keys the
            // notifications below; its peer chat_id is the dialog id negated.
            TLRPC.Message stub = new TLRPC.TL_message();
            stub.id = IDS.decrementAndGet();
            stub.dialog_id = -9600000000000L;
            stub.peer_id = new TLRPC.TL_peerChat();
            stub.peer_id.chat_id = -stub.dialog_id;
            stub.message = "";
            stub.attachPath = output.getAbsolutePath();
            MessageObject object = new MessageObject(account, stub, false, false);
            object.videoEditedInfo = edit;
            // The caller's VideoEditedInfo is modified in place to point at the source file.
            edit.originalPath = source.getAbsolutePath();

            NotificationCenter center = NotificationCenter.getInstance(account);
            // A one-element array lets the delegate cancel a timeout runnable that is created only
            // after the delegate.
            Runnable[] failOnTimeout = new Runnable[1];
            NotificationCenter.NotificationCenterDelegate delegate = new NotificationCenter.NotificationCenterDelegate() {
                boolean ended;
                @Override
                public void didReceivedNotification(int id, int acc, Object... args) {
                    // Notifications for other messages are ignored by identity; a chunk
                    // notification ends the conversion only when its fourth argument, the final
                    // size, is positive.
                    if (args.length == 0 || args[0] != object) return;
                    if (id == NotificationCenter.filePreparingFailed) end(false);
                    else if (args.length > 3 && ((Number) args[3]).longValue() > 0) end(true);
                }
                void end(boolean ok) {
                    // ended makes the outcome one-shot: a chunk, failure or timeout arriving after
                    // the first result is ignored.
                    if (ended) return;
                    ended = true;
                    center.removeObserver(this, NotificationCenter.fileNewChunkAvailable);
                    center.removeObserver(this, NotificationCenter.filePreparingFailed);
                    // Cancelling the timeout here has no effect when the timeout itself triggered
                    // end.
                    AndroidUtilities.cancelRunOnUIThread(failOnTimeout[0]);
                    // Validation moves off the UI thread to the IO thread.
                    if (ok) ioExecutor.execute(() -> finish(output, round, ready));
                    else {
                        MediaController.getInstance().cancelVideoConvert(object);
                        output.delete();
                        done(ready, null, null, "media");
                    }
                }
            };
            // The timeout replays a failure notification for this object, so it takes the same
            // end(false) path.
            failOnTimeout[0] = () -> delegate.didReceivedNotification(NotificationCenter.filePreparingFailed, account, object);
            center.addObserver(delegate, NotificationCenter.fileNewChunkAvailable);
            center.addObserver(delegate, NotificationCenter.filePreparingFailed);
            // Two minutes is 120,000 ms; observers are added before scheduling so an early
            // notification is not missed.
            AndroidUtilities.runOnUIThread(failOnTimeout[0], 2L * 60 * 1000);

            // If the converter refuses the job, failure is triggered at once, which also removes
            // the observers and the timeout.
            if (!MediaController.getInstance().scheduleVideoConvert(object, edit, false, false, true)) failOnTimeout[0].run();
        } catch (Exception e) {
            // Errors during setup, such as a failed temp file, report media.
            done(ready, null, null, "media");
        }
    }

    // Checks size and duration (round videos at most 61 s) and reports the
    // video's metadata; the file is deleted on any failure.
    private static void finish(File source, boolean round, Ready ready) {
        try {
            // A missing, empty or over-limit file is reported as too_large.
            if (!source.isFile() || source.length() == 0 || source.length() > LIMIT) throw new IOException("too_large");
            MediaMetadataRetriever meta = new MediaMetadataRetriever();
            JSONObject token;
            try {
                meta.setDataSource(source.getAbsolutePath());
                // A missing metadata value makes parseInt throw, which is reported as media.
                int duration = Integer.parseInt(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int width = Integer.parseInt(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // Durations are in milliseconds: anything under 700 fails, and round videos may
                // last up to 61,000; a 61,500 ms round clip fails while a normal clip of that
                // length passes.
                if (duration < 700 || round && duration > 61000) throw new IOException("duration");
                token = MaxConnection.json("duration", duration, "width", width, "height", height, "round", round);
            } finally {
                // release runs even when parsing fails, freeing the retriever.
                meta.release();
            }
            done(ready, source, token, null);
        } catch (Exception e) {
            // The file is deleted on every failure here, so no rejected copy stays in the cache.
            source.delete();
            done(ready, null, null, "too_large".equals(e.getMessage()) ? "too_large" : "media");
        }
    }

    /**
     * Every result, from either thread, is posted to the UI thread before it reaches the callback.
     */
    private static void done(Ready ready, File file, JSONObject token, String error) {
        AndroidUtilities.runOnUIThread(() -> ready.complete(file, token, error));
    }
}
