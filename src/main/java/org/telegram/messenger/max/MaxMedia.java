/*
 * Moves media between the device and the service's storage hosts for each account: it uploads
 * photos, files, video and voice to service-issued URLs, downloads into a per-account cache
 * folder, and decodes bitmaps for images, avatars and video thumbnails. Blocking work runs on a
 * two-thread pool, and finished files are written under a temporary name and then renamed into
 * place. ACTIVE_FILES holds every path being written or read, so trimDisk and clearAccount leave
 * those files alone. Concurrent bitmap requests for one key share a single load through WAITERS,
 * and every caller gets the same result on the UI thread.
 */
package org.telegram.messenger.max;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.LruCache;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.Components.BackupImageView;

public abstract class MaxMedia {

    /**
     * Bitmap memory cache with a 12 MiB budget, counted by each bitmap's allocation size rather
     * than by entries; keys are "accountId:url" for network images or "video-thumb:..." for
     * thumbnails, and all accounts share it.
     */
    private static final LruCache<String, Bitmap> IMAGES = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Maps a cache key to the callbacks waiting on a load in progress; a key being present means a
     * fetch is already running. Every read or write of WAITERS and each IMAGES
     * lookup-then-register is done under synchronized(WAITERS).
     */
    private static final HashMap<String, ArrayList<Image>> WAITERS = new HashMap<>();
    /**
     * Weak keys let a discarded view drop its binding without an explicit clearAvatar call.
     */
    private static final WeakHashMap<BackupImageView, AvatarBinding> AVATAR_URLS = new WeakHashMap<>();
    /**
     * Absolute paths of temp, partial or source files in use; both cleanup routines skip them, so
     * each path must be added before writing starts and removed on every exit path.
     */
    private static final Set<String> ACTIVE_FILES = ConcurrentHashMap.newKeySet();
    /**
     * With two threads, at most two uploads, downloads or decodes run at once; further tasks queue
     * in submission order.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    // Only HTTPS URLs without credentials on the known service hosts are accepted.
    public static boolean allowed(String url) {
        // The host stays blank when the URL fails to parse, is not HTTPS, or carries a user name
        // or password, and a blank host equals no suffix. The leading dot in the suffix test means
        // a subdomain of a listed host is accepted, but a longer name that merely ends in the same
        // letters, such as "xok.ru", is not.
        final HttpUrl parsed = HttpUrl.parse(url);
        final String host = parsed != null && parsed.isHttps() && parsed.username().isEmpty() && parsed.password().isEmpty() ? parsed.host() : "";
        for (String suffix : new String[]{"max.ru", "oneme.ru", "okcdn.ru", "mycdn.me", "userapi.com", "ok.ru", "mail.ru"}) {
            if (host.equals(suffix) || host.endsWith("." + suffix)) return true;
        }
        return false;
    }

    /**
     * Copies the picked content to a temp file, posts it to the URL in the descriptor and reports
     * the attachment JSON, or an error code, to done on the worker thread. A photo uses info
     * itself as the descriptor; any other file uses the first element of info's "info" array. step
     * records the phase reached so the failure record names where it stopped.
     */
    public static void upload(String id, Uri uri, boolean photo, JSONObject info, Uploaded done) {
        IO.execute(() -> {
            File temp = null; String step = "source"; String origin = "";
            try {
                // The name defaults to the last path segment for file: URIs and to "file"
                // otherwise; the display-name query below may replace it, and query failures are
                // ignored.
                Context context = ApplicationLoader.applicationContext; String name = "file".equals(uri.getScheme()) ? new File(uri.getPath()).getName() : "file";
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                } catch (Exception ignored) {}
                // Any character other than a letter, digit, dot, underscore, space or hyphen
                // becomes an underscore, e.g. "a/b:c.jpg" gives "a_b_c.jpg".
                String fileName = (name == null ? "file" : name.replaceAll("[^\\p{L}\\p{N}._ -]", "_"));
                // Keeping the last 120 characters preserves the extension, which the MIME fallback
                // below relies on.
                if (fileName.length() > 120) fileName = fileName.substring(fileName.length() - 120);
                String mimeType = context.getContentResolver().getType(uri);
                // Used only when the resolver reports no type: the text after the last dot is
                // lowercased and looked up, so "IMG.JPG" is looked up as "jpg".
                if (mimeType == null) { int dot = fileName.lastIndexOf('.'); if (dot >= 0) mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(java.util.Locale.ROOT)); }
                String mime = mimeType != null ? mimeType : "application/octet-stream";
                // The temp file sits directly in the shared max-media root, not in an account
                // folder, under a random name, and is registered before any bytes are written so
                // trimDisk cannot delete it mid-copy.
                File directory = new File(context.getCacheDir(), "max-media"); directory.mkdirs();
                temp = new File(directory, UUID.randomUUID().toString());
                ACTIVE_FILES.add(temp.getAbsolutePath());
                try (InputStream input = context.getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(temp)) {
                    if (input == null) throw new IOException();
                    // Anything over 32 MiB makes copy throw "too_large", which the catch block
                    // passes through as that code.
                    copy(input, output, 32L * 1024 * 1024);
                }
                if (temp.length() == 0L) throw new IOException();
                step = "descriptor";
                JSONObject descriptor = photo ? info : info.getJSONArray("info").getJSONObject(0);
                String target = descriptor.optString("url");
                // The host check comes first, so the parse on the next line cannot return null.
                if (!allowed(target)) throw new IOException("origin");
                origin = HttpUrl.parse(target).host();
                RequestBody body = RequestBody.create(MediaType.parse(mime), temp);
                Request.Builder request = new Request.Builder().url(target);
                // A photo goes as a multipart form field named "file". Any other file goes as the
                // raw body, with a Content-Range covering the whole file, e.g. a 1000-byte file
                // sends "bytes 0-999/1000".
                if (photo) {
                    body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", fileName, body).build();
                } else request.header("Content-Disposition", "attachment; filename=" + Uri.encode(fileName))
                        .header("Content-Range", "bytes 0-" + (temp.length() - 1L) + "/" + temp.length());
                step = "http";
                try (Response response = MaxProxy.client(id).newCall(request.post(body).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException("upload");
                    JSONObject attachment;
                    if (photo) {
                        // The declared length is -1 when unknown and passes this check, so the
                        // copy limit below enforces the same 1 MiB cap while reading.
                        if (response.body().contentLength() > 1048576L) throw new IOException();
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        copy(response.body().byteStream(), data, 1048576L);
                        step = "decode";
                        attachment = photoAttachment(data.toString("UTF-8"));
                    } else attachment = MaxConnection.json("_type", "FILE", "fileId", descriptor.getLong("fileId"));
                    // If the account still exists, the temp file is moved into the account's photo
                    // cache under the token key, so the sent photo shows without a download;
                    // bindPhotos later renames it to the photoId key. Clearing temp keeps the
                    // finally block from deleting the moved file.
                    if (photo && MaxAccounts.get().account(id) != null) {
                        File cached = photoFile(id, "token:" + attachment.optString("photoToken"));
                        if (temp.renameTo(cached)) { ACTIVE_FILES.remove(temp.getAbsolutePath()); temp = null; trimDisk(cached); }
                    }
                    done.complete(attachment, null);
                }
            } catch (Exception failure) {
                // The host is logged only when it looks like a plain lowercase host name of at
                // most 253 characters.
                if (failure instanceof UnknownHostException && origin.matches("[a-z0-9.-]{1,253}")) Log.w("MaxTransport", "dns_origin=" + origin);
                MaxErrors.record(photo ? 80 : 87, "upload." + step + "." + failure.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT));
                // Only a "too_large" message survives as its own code; every other failure,
                // including "origin", reaches the caller as "upload".
                done.complete(null, failure.getMessage() != null && failure.getMessage().equals("too_large") ? "too_large" : "upload");
            } finally {
                if (temp != null) { ACTIVE_FILES.remove(temp.getAbsolutePath()); temp.delete(); }
            }
        });
    }

    /**
     * Posts an already recorded video file to the slot's URL, then copies it into the account's
     * video cache under uploaded's videoId, so cachedVideo finds it without a download. done runs
     * on the worker thread.
     */
    public static void uploadVideo(String id, File file, JSONObject slot, JSONObject uploaded, Uploaded done) {
        IO.execute(() -> {
            File partial = null;
            try {
                // An empty, missing or larger-than-32 MiB file fails before any network call and
                // is reported as "too_large".
                if (!file.isFile() || file.length() == 0L || file.length() > 32L * 1024 * 1024) throw new IOException("too_large");
                String target = slot.getJSONArray("info").getJSONObject(0).getString("url");
                if (!allowed(target)) throw new IOException("origin");
                Request request = new Request.Builder().url(target).header("Content-Disposition", "attachment; filename=video.mp4")
                        .header("Content-Range", "bytes 0-" + (file.length() - 1L) + "/" + file.length())
                        .post(RequestBody.create(MediaType.parse("video/mp4"), file)).build();
                try (Response response = MaxProxy.client(id).newCall(request).execute()) {
                    if (!response.isSuccessful()) throw new IOException("upload");
                }
                // If the account disappeared during the upload, nothing is cached and the caller
                // gets the "upload" code.
                if (MaxAccounts.get().account(id) == null) throw new IOException("closed");
                // The partial file is created in the cache file's own folder, so the final
                // renameTo stays within one directory.
                File cached = videoFile(id, uploaded.optLong("videoId")); partial = File.createTempFile("video-", ".partial", cached.getParentFile());
                ACTIVE_FILES.add(partial.getAbsolutePath());
                try (InputStream input = new FileInputStream(file); OutputStream output = new FileOutputStream(partial)) {
                    copy(input, output, 32L * 1024 * 1024);
                }
                // Renaming is the last step, so a cached video file is never seen half written.
                if (!partial.renameTo(cached)) throw new IOException(); trimDisk(cached);
                ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); partial = null; done.complete(uploaded, null);
            } catch (Exception failure) {
                if (partial != null) { ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); partial = null; }
                done.complete(null, "too_large".equals(failure.getMessage()) ? "too_large" : "upload");
            } finally {
                if (partial != null) { ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); }
            }
        });
    }

    private static File videoFile(String id, long video) {
        // The folder name is a name-based UUID of the UTF-8 account id, so one id always maps to
        // one folder and the raw id does not appear in the path.
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-media/" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8))); dir.mkdirs();
        return new File(dir, "video-" + video + ".mp4");
    }

    public static File cachedVideo(String id, JSONObject video) {
        // Returns null when the account is gone, the videoId is absent or not positive, or the
        // cached file is missing or empty.
        if (MaxAccounts.get().account(id) == null || video.optLong("videoId") <= 0L) return null;
        File file = videoFile(id, video.optLong("videoId"));
        return file.isFile() && file.length() > 0L ? file : null;
    }

    /**
     * A cache hit is posted to the UI thread. Otherwise a sources request is built and sent as
     * query 83, and a source URL is picked from the reply. That URL is downloaded into its
     * URL-keyed file, which is then copied into the videoId-keyed cache file. A request that
     * cannot be built reports "message_id" at once on the calling thread.
     */
    public static void video(String id, long message, String chat, JSONObject video, Downloaded done) {
        File cached = cachedVideo(id, video);
        if (cached != null) { AndroidUtilities.runOnUIThread(() -> done.complete(cached, null)); return; }
        final JSONObject request; try { request = MaxVideo.sources(message, chat, video); } catch (Exception ignored) { done.complete(null, "message_id"); return; }
        MaxAccounts.get().query(id, 83, request, (response, error) -> {
            if (error != null) { done.complete(null, error); return; }
            String source = MaxVideo.source(response); if (source.isEmpty()) { done.complete(null, "download"); return; }
            download(id, source, "video.mp4", (file, failure) -> {
                if (failure != null) { done.complete(null, failure); return; }
                IO.execute(() -> {
                    // The download is copied, not renamed, so the URL-keyed file stays for later
                    // download calls; both copies then age out through trimDisk.
                    File cachedFile = videoFile(id, video.optLong("videoId")); String result = null; File partial = null;
                    try {
                        partial = File.createTempFile("video-", ".partial", cachedFile.getParentFile()); ACTIVE_FILES.add(partial.getAbsolutePath());
                        try (InputStream input = new FileInputStream(file); OutputStream output = new FileOutputStream(partial)) { copy(input, output, 32L * 1024 * 1024); }
                        if (MaxAccounts.get().account(id) == null || !partial.renameTo(cachedFile)) throw new IOException("closed"); trimDisk(cachedFile); ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); partial = null;
                    } catch (Exception ignored) { result = "download";
                    } finally { if (partial != null) { ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); } }
                    // result is copied into an effectively final local so the UI-thread lambda can
                    // capture it.
                    String failed = result; AndroidUtilities.runOnUIThread(() -> done.complete(failed != null ? null : cachedFile, failed));
                });
            });
        });
    }

    /**
     * Same flow as uploadVideo for a voice note: a name ending in ".ogg" is sent as voice.ogg with
     * audio/ogg, and any other name as voice.m4a with audio/mp4. Failures are also recorded with
     * the exception class name.
     */
    public static void uploadVoice(String id, File file, JSONObject slot, JSONObject audio, Uploaded done) {
        IO.execute(() -> {
            File partial = null;
            try {
                if (!file.isFile() || file.length() == 0L || file.length() > 32L * 1024 * 1024) throw new IOException("too_large");
                String target = slot.getJSONArray("info").getJSONObject(0).getString("url");
                if (!allowed(target)) throw new IOException("origin");
                final boolean opus = file.getName().endsWith(".ogg");
                Request request = new Request.Builder().url(target).header("Content-Disposition", "attachment; filename=voice." + (opus ? "ogg" : "m4a"))
                        .header("Content-Range", "bytes 0-" + (file.length() - 1L) + "/" + file.length()).post(RequestBody.create(MediaType.parse(opus ? "audio/ogg" : "audio/mp4"), file)).build();
                try (Response response = MaxProxy.client(id).newCall(request).execute()) { if (!response.isSuccessful()) throw new IOException("upload"); }
                if (MaxAccounts.get().account(id) == null) throw new IOException("closed");
                // The cache name always ends in ".m4a", whatever format was uploaded.
                File cached = audioFile(id, audio.optLong("audioId")); partial = File.createTempFile("audio-", ".partial", cached.getParentFile()); ACTIVE_FILES.add(partial.getAbsolutePath());
                try (InputStream input = new FileInputStream(file); OutputStream output = new FileOutputStream(partial)) { copy(input, output, 32L * 1024 * 1024); }
                if (MaxAccounts.get().account(id) == null || !partial.renameTo(cached)) throw new IOException("closed"); trimDisk(cached);
                ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); partial = null; done.complete(audio, null);
            } catch (Exception failure) {
                if (partial != null) { ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); partial = null; }
                MaxErrors.record(82, "upload.voice." + failure.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT)); done.complete(null, "too_large".equals(failure.getMessage()) ? "too_large" : "upload");
            } finally {
                if (partial != null) { ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); }
            }
        });
    }

    private static File audioFile(String id, long audio) {
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-media/" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8))); dir.mkdirs();
        return new File(dir, "audio-" + audio + ".m4a");
    }

    /**
     * Returns null when the account is gone, audioId is absent or not positive, or the cached file
     * is missing or empty.
     */
    public static File cachedAudio(String id, JSONObject audio) {
        if (MaxAccounts.get().account(id) == null || audio.optLong("audioId") <= 0L) return null;
        File file = audioFile(id, audio.optLong("audioId"));
        return file.isFile() && file.length() > 0L ? file : null;
    }

    /**
     * Unlike video, a cache hit completes synchronously on the calling thread. The label is
     * voice.ogg when the chosen source equals the reply's "opus" field and voice.m4a otherwise.
     * The downloaded file is then copied into the audioId cache file and the result posted to the
     * UI thread.
     */
    public static void audio(String id, long message, String chat, JSONObject audio, Downloaded done) {
        File cached = cachedAudio(id, audio);
        if (cached != null) { done.complete(cached, null); return; }
        MaxAccounts.get().audio(id, message, chat, audio, (value, error) -> {
            if (error != null) { done.complete(null, error); return; }
            String source = MaxVoice.source(value); if (source.isEmpty()) { done.complete(null, "download"); return; }
            download(id, source, source.equals(value.optString("opus")) ? "voice.ogg" : "voice.m4a", (file, failure) -> {
                if (failure != null) { done.complete(null, failure); return; }
                // The partial file takes a random UUID name; the finally block always unregisters
                // and deletes it. After a successful rename that path no longer exists, so the
                // delete does nothing.
                IO.execute(() -> { File cachedFile = audioFile(id, audio.optLong("audioId")); File partial = new File(cachedFile.getParentFile(), UUID.randomUUID() + ".partial"); ACTIVE_FILES.add(partial.getAbsolutePath());
                    String result = null;
                    try {
                        try (InputStream input = new FileInputStream(file); OutputStream output = new FileOutputStream(partial)) { copy(input, output, 32L * 1024 * 1024); }
                        if (MaxAccounts.get().account(id) == null || !partial.renameTo(cachedFile)) throw new IOException("closed");
                        trimDisk(cachedFile);
                    } catch (Exception ignored) { result = "download";
                    } finally { ACTIVE_FILES.remove(partial.getAbsolutePath()); partial.delete(); }
                    String failed = result; AndroidUtilities.runOnUIThread(() -> done.complete(failed != null ? null : cachedFile, failed));
                });
            });
        });
    }

    /**
     * Accepts only a reply whose "photos" object holds exactly one entry with a non-empty string
     * token of at most 16384 characters. For example {"photos":{"a":{"token":"t"}}} yields a PHOTO
     * attachment with photoToken "t". Two tokened entries, or an "error_code" field, throw
     * JSONException.
     */
    public static JSONObject photoAttachment(String response) throws JSONException {
        JSONObject root = new JSONObject(response);
        if (root.has("error_code")) throw new JSONException("upload_response");
        JSONObject photos = root.getJSONObject("photos"); Iterator<String> keys = photos.keys(); int count = 0; String token = "";
        while (keys.hasNext()) { JSONObject photo = photos.optJSONObject(keys.next()); if (photo != null && photo.opt("token") instanceof String && !photo.optString("token").isEmpty()) { token = photo.optString("token"); count++; } }
        if (count != 1 || token.length() > 16 * 1024) throw new JSONException("upload_response");
        return MaxConnection.json("_type", "PHOTO", "photoToken", token);
    }

    // Copies the stream, failing with "too_large" once more than limit bytes were read.
    private static void copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[65536]; long total = 0L;
        // The limit is checked before each write, so output never exceeds it. With a 1 MiB limit
        // and full 65536-byte reads, 16 chunks total exactly 1048576 and are written; the 17th
        // brings the total to 1114112 and throws.
        for (int read; (read = input.read(buffer)) != -1; ) { total += read; if (total > limit) throw new IOException("too_large"); output.write(buffer, 0, read); }
    }

    private static File photoFile(String id, String key) {
        // Keys are hashed into a name-based UUID, so "token:..." and "id:..." keys give different
        // fixed-length names however long the token is.
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-media/" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)));
        dir.mkdirs(); return new File(dir, "photo-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + ".jpg");
    }

    public static File cachedPhoto(String id, JSONObject attachment) {
        if (MaxAccounts.get().account(id) == null) return null;
        // A positive photoId takes precedence over the token, matching the key bindPhotos renames
        // files to.
        final String key = attachment.optLong("photoId") > 0L ? "id:" + attachment.optLong("photoId") :
                attachment.optString("photoToken").isEmpty() ? "" : "token:" + attachment.optString("photoToken");
        if (key.isEmpty()) return null;
        File file = photoFile(id, key);
        if (!file.isFile() || file.length() == 0L) return null;
        // Touching the modification time moves the file to the back of trimDisk's oldest-first
        // deletion order.
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    /**
     * Pairs request and response attachments by index. For each PHOTO pair where the request had a
     * token and the response has a positive photoId, it renames the token-keyed file to the
     * id-keyed name so cachedPhoto finds it by photoId. Any existing id-keyed file wins, and a
     * failed rename leaves the token file in place.
     */
    public static void bindPhotos(String id, JSONObject request, JSONObject response) {
        JSONArray requestAttaches = request.optJSONArray("attaches"), responseAttaches = response.optJSONArray("attaches");
        if (requestAttaches == null || responseAttaches == null) return;
        for (int index = 0; index < Math.min(requestAttaches.length(), responseAttaches.length()); index++) {
            JSONObject requested = requestAttaches.optJSONObject(index), uploaded = responseAttaches.optJSONObject(index);
            if (requested == null || uploaded == null || !"PHOTO".equals(requested.optString("_type")) || !"PHOTO".equals(uploaded.optString("_type"))
                    || uploaded.optLong("photoId") <= 0L || requested.optString("photoToken").isEmpty()) continue;
            File temporary = photoFile(id, "token:" + requested.optString("photoToken"));
            File permanent = photoFile(id, "id:" + uploaded.optLong("photoId"));
            if (temporary.isFile() && !permanent.isFile()) temporary.renameTo(permanent);
        }
    }

    /**
     * Downloads url into the account folder under a name built from a UUID of the URL plus the
     * cleaned label, so the same URL and label map to one file that later calls return straight
     * away. Every result, success or error, reaches done on the UI thread as a file or as
     * "too_large" or "download".
     */
    public static void download(String id, String url, String label, Downloaded done) {
        IO.execute(() -> {
            File temp = null; try {
                if (!allowed(url)) throw new IOException("origin");
                File directory = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-media/" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)));
                directory.mkdirs();
                String safeLabel = label == null ? "file" : label.replaceAll("[^\\p{L}\\p{N}._ -]", "_");
                // Like the upload name, the label keeps its last 100 characters so its extension
                // survives.
                if (safeLabel.length() > 100) safeLabel = safeLabel.substring(safeLabel.length() - 100);
                File file = new File(directory, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + "-" + safeLabel);
                if (file.isFile()) { file.setLastModified(System.currentTimeMillis()); trimDisk(file); AndroidUtilities.runOnUIThread(() -> done.complete(file, null)); return; }
                temp = new File(directory, UUID.randomUUID() + ".partial"); ACTIVE_FILES.add(temp.getAbsolutePath());
                try (Response response = MaxProxy.client(id).newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException();
                    // A declared length over 32 MiB fails early; when the length is unknown, copy
                    // enforces the same limit.
                    if (response.body().contentLength() > 32L * 1024 * 1024) throw new IOException("too_large");
                    try (OutputStream output = new FileOutputStream(temp); InputStream input = response.body().byteStream()) { copy(input, output, 32L * 1024 * 1024); }
                }
                // An account removed during the transfer makes the download fail, and the finally
                // block deletes the partial file.
                if (MaxAccounts.get().account(id) == null)
                    throw new IOException("closed");
                if (!temp.renameTo(file))
                    throw new IOException();
                ACTIVE_FILES.remove(temp.getAbsolutePath()); temp = null; file.setLastModified(System.currentTimeMillis()); trimDisk(file); AndroidUtilities.runOnUIThread(() -> done.complete(file, null));
            } catch (Exception e) {
                String code = "too_large".equals(e.getMessage()) ? "too_large" : "download";
                AndroidUtilities.runOnUIThread(() -> done.complete(null, code));
            } finally {
                if (temp != null) { ACTIVE_FILES.remove(temp.getAbsolutePath()); temp.delete(); }
            }
        });
    }

    /**
     * Runs on the worker pool, so it starts after earlier-queued tasks, though one may still be
     * running on the other thread. Files in ACTIVE_FILES survive, and the folder delete then
     * succeeds only if nothing is left. All bitmaps are evicted, including other accounts'.
     */
    public static void clearAccount(String id) {
        IO.execute(() -> {
            File directory = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-media/" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)));
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) {
                if (file.isFile() && !ACTIVE_FILES.contains(file.getAbsolutePath())) file.delete();
            }
            directory.delete();
            IMAGES.evictAll();
        });
    }

    // Deletes files older than two weeks and, oldest first, files while the cache exceeds 128 MB.
    private static void trimDisk(File keep) {
        // Files come from the root and from one level of subfolders, so upload temp files at the
        // root are counted too.
        File root = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-media"); ArrayList<File> files = new ArrayList<>(); File[] direct = root.listFiles();
        if (direct != null) for (File child : direct) {
            if (child.isFile()) files.add(child); else if (child.isDirectory()) { File[] nested = child.listFiles(); if (nested != null) for (File file : nested) if (file.isFile()) files.add(file); }
        }
        files.sort(Comparator.comparingLong(File::lastModified));
        // The expiry cut-off is now minus 1209600000 ms, i.e. fourteen days.
        long size = 0L; for (File file : files) size += file.length(); long expire = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000L;
        // Files are visited oldest first, and size drops only when a delete succeeds. For example,
        // with 130 MB total and a 3 MB oldest file, that file goes, leaving 127 MB; after that
        // only expired files are removed.
        for (File file : files) if (!file.equals(keep) && !ACTIVE_FILES.contains(file.getAbsolutePath()) && (size > 128L * 1024 * 1024 || file.lastModified() < expire)) { long length = file.length(); if (file.delete()) size -= length; }
    }

    /**
     * Accepts only a non-empty file of at most 32 MiB whose canonical path lies inside the
     * max-media cache; anything else gets null on the UI thread. The key includes length and
     * modification time, so a rewritten file gets a fresh thumbnail.
     */
    public static void videoThumbnail(File file, Image done) {
        final String source; final String key;
        try {
            source = file.getCanonicalPath(); String root = new File(ApplicationLoader.applicationContext.getCacheDir(), "max-media").getCanonicalPath();
            if (!source.startsWith(root + File.separator) || !file.isFile() || file.length() == 0L || file.length() > 32L * 1024 * 1024) throw new IOException();
            key = "video-thumb:" + source + ":" + file.length() + ":" + file.lastModified();
        } catch (Exception ignored) { AndroidUtilities.runOnUIThread(() -> done.complete(null)); return; }
        synchronized (WAITERS) {
            Bitmap cached = IMAGES.get(key);
            if (cached != null) { AndroidUtilities.runOnUIThread(() -> done.complete(cached)); return; }
            // The first caller for a key creates the waiting list and goes on to start the load;
            // later callers only add themselves and return.
            ArrayList<Image> waiting = WAITERS.get(key); if (waiting == null) { waiting = new ArrayList<>(); waiting.add(done); WAITERS.put(key, waiting); } else { waiting.add(done); return; }
        }
        IO.execute(() -> {
            // The source path is registered while decoding so cleanup does not delete the video
            // mid-read.
            Bitmap bitmap = null; ACTIVE_FILES.add(source);
            try { bitmap = SendMessagesHelper.createVideoThumbnail(source, 1); } catch (Exception ignored) {} finally { ACTIVE_FILES.remove(source); }
            // Storing the bitmap and removing the waiters under one lock means a later caller
            // either finds the cached bitmap or, after a failure, starts a new load.
            ArrayList<Image> callbacks; synchronized (WAITERS) { if (bitmap != null) IMAGES.put(key, bitmap); callbacks = WAITERS.remove(key); }
            if (callbacks != null) { Bitmap result = bitmap; AndroidUtilities.runOnUIThread(() -> { for (Image callback : callbacks) callback.complete(result); }); }
        });
    }

    /**
     * Loads at most 8 MiB from an allowed URL through the account's client and decodes it
     * downsampled. Waiters on the same "accountId:url" key share one fetch, and every callback
     * gets the bitmap, or null on failure, on the UI thread.
     */
    public static void image(String id, String url, Image done) {
        String key = id + ":" + url;
        synchronized (WAITERS) {
            Bitmap cached = IMAGES.get(key);
            if (cached != null) { AndroidUtilities.runOnUIThread(() -> done.complete(cached)); return; }
            ArrayList<Image> waiting = WAITERS.get(key); if (waiting == null) { waiting = new ArrayList<>(); waiting.add(done); WAITERS.put(key, waiting); } else { waiting.add(done); return; }
        }
        IO.execute(() -> {
            Bitmap bitmap = null;
            try {
                if (!allowed(url)) throw new IOException();
                try (Response response = MaxProxy.client(id).newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    copy(response.body().byteStream(), output, 8L * 1024 * 1024);
                    byte[] data = output.toByteArray(); BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // The sample size is the largest side divided by 512, rounded up: a 2000x1500
                    // image gives (2000+511)/512 = 4, decoding to 500x375. If the bounds pass read
                    // nothing, the sides are -1, giving 0, which is raised to 1.
                    options.inSampleSize = Math.max(1, (Math.max(options.outWidth, options.outHeight) + 511) / 512); options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            } catch (Exception ignored) {}
            ArrayList<Image> callbacks; synchronized (WAITERS) { if (bitmap != null) IMAGES.put(key, bitmap); callbacks = WAITERS.remove(key); }
            if (callbacks != null) { Bitmap result = bitmap; AndroidUtilities.runOnUIThread(() -> { for (Image callback : callbacks) callback.complete(result); }); }
        });
    }

    public static void clearAvatar(BackupImageView view) { AVATAR_URLS.remove(view); }

    /**
     * Loading is skipped when the view already has the same key and is either still loading or
     * showing a bitmap. A fresh AvatarBinding is stored per request, and the callback applies its
     * bitmap only if that exact binding is still current, so a late reply for an older URL cannot
     * overwrite a newer one.
     */
    public static void avatar(String id, BackupImageView view, String url) {
        if (url == null || url.isEmpty()) { clearAvatar(view); return; }
        String key = id + ":" + url; AvatarBinding previous = AVATAR_URLS.get(view);
        if (previous != null && previous.key.equals(key) && (previous.pending || view.getImageReceiver().getBitmap() != null)) return;
        AvatarBinding binding = new AvatarBinding(key); AVATAR_URLS.put(view, binding);
        // A weak reference keeps a pending load from holding the view alive.
        WeakReference<BackupImageView> reference = new WeakReference<>(view);
        image(id, url, bitmap -> {
            BackupImageView current = reference.get();
            if (current != null && AVATAR_URLS.get(current) == binding) {
                binding.pending = false;
                // Dropping the binding after a failed or recycled bitmap lets the next avatar call
                // for the same URL try again.
                if (bitmap == null || bitmap.isRecycled()) AVATAR_URLS.remove(current);
                else current.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Per-view record of the requested key; pending stays true until its load answers, and
     * bindings are compared by identity, not by key.
     */
    private static final class AvatarBinding {
        final String key;
        boolean pending = true;
        AvatarBinding(String key) { this.key = key; }
    }

    public interface Image { void complete(Bitmap bitmap); }
    /**
     * Receives either a file with a null error, or null with an error code such as "too_large" or
     * "download".
     */
    public interface Downloaded { void complete(File file, String error); }
    public interface Uploaded { void complete(JSONObject descriptor, String error); }
}
