/*
 * Fetches an advertiser's publication pages and their media over HTTPS from a fixed origin,
 * checking every field before anything reaches the UI. load and download both go through run,
 * which does the work on a small thread pool and posts the value or exception to the UI thread
 * unless the returned Request was cancelled first. open stores its connection in the Request so
 * cancel can disconnect it mid-transfer, and both read loops also check the cancelled flag between
 * chunks. Post and Page throw IOException on any bound or format violation, so a page is accepted
 * whole or rejected. Media are cached in files named after the post id and revision.
 */
package org.telegram.messenger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.owpengram.PublicServerTls;

public final class ClientPublications {
    private static final String ORIGIN = "https://ads.example";
    /**
     * Two threads cap how many loads and downloads run at once; further tasks wait in the pool's
     * queue.
     */
    private static final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Invoked on the UI thread with the work's value and a null error, or a null value and the
     * exception the work threw.
     */
    public interface Callback<T> {
        void done(T result, Exception error);
    }
    /**
     * cancel sets the flag before disconnecting, so a result already queued for the UI thread is
     * dropped, and the flag is volatile because the UI thread writes it while a worker reads it.
     */
    public static final class Request {
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private Future<?> task;
        public void cancel() {
            cancelled = true;
            if (connection != null) connection.disconnect();
            if (task != null) task.cancel(true);
        }
    }
    public static final class Post {
        public final String id; public final long revision; public final long at;
        public final String title; public final String text; public final String url; public final String button;
        public final JSONArray entities; public final JSONObject media;
        public Post(JSONObject j) throws IOException, URISyntaxException, JSONException {
            id = j.getString("id"); revision = j.getLong("revision"); at = j.getLong("at");
            title = bounded(j, "title", 64); text = bounded(j, "text", 4096); url = bounded(j, "url", 2048); button = bounded(j, "button", 32);
            if (!id.matches("[1-9][0-9]{0,18}") || revision < 1) throw new IOException("Invalid publication");
            URI u = new URI(url); if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null) throw new IOException("Invalid action");
            entities = j.optJSONArray("entities"); media = j.optJSONObject("media");
            // For id 5 and revision 2 the media url must be exactly "/client-ads/5/media/2", and
            // its size must lie between 1 byte and 64 MiB, which download later relies on as the
            // exact length.
            if (media != null && (!Arrays.asList("photo", "video", "audio", "gif", "sticker").contains(media.getString("kind"))
                    || !media.getString("url").equals("/client-ads/" + id + "/media/" + revision) || media.getLong("size") < 1 || media.getLong("size") > 64L * 1048576L)) throw new IOException("Invalid media");
        }
    }
    public static final class Page {
        public final String name, contacts, about, next; public final Post post; public final ArrayList<Post> posts = new ArrayList<>();
        /**
         * An empty next_before means there is no older page. The featured post is parsed
         * separately from the list, which holds at most 20 posts with distinct ids.
         */
        public Page(JSONObject j) throws IOException, URISyntaxException, JSONException {
            JSONObject a = j.getJSONObject("advertiser"); name = bounded(a, "name", 256); contacts = bounded(a, "contacts", 1024); about = bounded(a, "about", 2048); next = j.optString("next_before");
            if (!next.isEmpty() && !next.matches("[1-9][0-9]{0,18}")) throw new IOException("Invalid cursor");
            post = new Post(j.getJSONObject("post")); JSONArray all = j.getJSONArray("posts");
            if (all.length() > 20) throw new IOException("Too many posts"); Set<String> ids = new HashSet<>();
            for (int i = 0; i < all.length(); i++) { Post p = new Post(all.getJSONObject(i)); if (!ids.add(p.id)) throw new IOException("Duplicate publication"); posts.add(p); }
        }
    }
    private interface Work<T> { T run(Request request) throws IOException, URISyntaxException, JSONException; }
    /**
     * Length is counted in code points, so a character outside the basic plane counts once; a
     * missing key throws JSONException.
     */
    private static String bounded(JSONObject json, String key, int max) throws IOException, JSONException { String value = json.getString(key); if (value.codePointCount(0, value.length()) > max) throw new IOException("Publication too long"); return value; }
    private static <T> Request run(Work<T> work, Callback<T> callback) {
        Request request = new Request();
        // Every exception, runtime ones included, is caught and delivered to the callback instead
        // of escaping the worker.
        request.task = workers.submit(() -> { T value = null; Exception error = null; try { value = work.run(request); } catch (Exception e) { error = e; } final T result = value; final Exception failure = error;
            // The cancelled check runs on the UI thread at delivery, so a cancel made after the
            // work finished still suppresses the callback.
            AndroidUtilities.runOnUIThread(() -> { if (!request.cancelled) callback.done(result, failure); }); });
        return request;
    }
    private static InputStream open(Request request, String path) throws IOException {
        // The connection is stored before it connects so a concurrent cancel can disconnect it
        // during the handshake.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection(); request.connection = connection;
        // Redirects are off, so a 3xx response surfaces as an "HTTP 3xx" error instead of
        // contacting another host.
        connection.setSSLSocketFactory(PublicServerTls.socketFactory()); connection.setInstanceFollowRedirects(false);
        // Asking for identity encoding keeps the counted bytes equal to the body size the download
        // check compares against.
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setRequestProperty("Accept-Encoding", "identity");
        // Checked again here because cancel may have run before request.connection was set and so
        // had nothing to disconnect.
        if (request.cancelled) throw new InterruptedIOException(); int status = connection.getResponseCode();
        if (status != 200) throw new IOException("HTTP " + status); return connection.getInputStream();
    }
    public static Request load(String advertiser, String before, Callback<Page> callback) {
        // Validation happens on the caller's thread and throws synchronously; an empty before
        // requests the newest page.
        if (!advertiser.matches("[1-9][0-9]{0,18}") || (!before.isEmpty() && !before.matches("[1-9][0-9]{0,18}"))) throw new IllegalArgumentException("Invalid publication id");
        return run(request -> { try (InputStream input = open(request, "/client-ads/" + advertiser + (before.isEmpty() ? "" : "?before=" + before));
                ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int read;
                    while ((read = input.read(buffer)) != -1) { if (request.cancelled) throw new InterruptedIOException();
                        // The check precedes the write, so a body of exactly 524288 bytes is
                        // accepted and one byte more fails.
                        if (out.size() + read > 512 * 1024) throw new IOException("Page too large"); out.write(buffer, 0, read); }
                    return new Page(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
                } finally { if (request.connection != null) request.connection.disconnect(); } }, callback);
    }
    public static File mediaFile(Post post) {
        // Order matters: "image/webp" maps to webp before the generic image/ rule gives jpg, and a
        // missing or unrecognised mime falls back to mp4.
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "advertiser-media"); dir.mkdirs(); String mime = post.media == null ? "" : post.media.optString("mime"); String ext = mime.contains("tgsticker") ? "tgs" : mime.contains("webm") ? "webm" : mime.contains("webp") ? "webp" : mime.contains("gif") ? "gif" : mime.startsWith("image/") ? "jpg" : mime.equals("audio/mpeg") ? "mp3" : mime.equals("audio/wav") ? "wav" : mime.equals("audio/ogg") ? "ogg" : mime.equals("audio/flac") ? "flac" : "mp4";
        // Id 42, revision 3, mime "video/webm" gives "42-3.webm", so a new revision never reuses
        // an older file.
        return new File(dir, post.id + "-" + post.revision + "." + ext);
    }
    public static Request download(Post post, Callback<File> callback) {
        return run(request -> { if (post.media == null) throw new IOException("No media"); File target = mediaFile(post); long expected = post.media.getLong("size");
            // A file of the expected size counts as a cache hit; touching its modification time
            // keeps it newest for the eviction below.
            if (target.isFile() && target.length() == expected) { target.setLastModified(System.currentTimeMillis()); return target; }
            // The temporary file sits in the cache directory so the rename stays on one
            // filesystem, and its ".part" suffix keeps it out of eviction.
            File temp = File.createTempFile("download-", ".part", target.getParentFile());
            try (InputStream input = open(request, post.media.getString("url")); FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[32768]; int read; long total = 0;
                while ((read = input.read(buffer)) != -1) { if (request.cancelled) throw new InterruptedIOException();
                    // The running total is checked before writing, so a body longer than the
                    // declared size stops early.
                    if ((total += read) > expected) throw new IOException("Media too large"); out.write(buffer, 0, read); }
                // Syncing before the rename means the final name only ever points at fully written
                // bytes.
                if (total != expected) throw new IOException("Incomplete media"); out.getFD().sync();
                // After a successful rename the temp path no longer exists, so the delete in
                // finally only clears leftovers from failed attempts.
                if (!temp.renameTo(target)) throw new IOException("Cannot save media");
                // Trim the cache to 256 MB, evicting the least recently used files first.
                File[] old = target.getParentFile().listFiles((dir, name) -> !name.endsWith(".part")); if (old != null) { Arrays.sort(old, Comparator.comparingLong(File::lastModified)); long size = 0; for (File f : old) size += f.length(); for (File f : old) if (size <= 256L * 1048576L) break; else if (!f.equals(target)) { long len = f.length(); if (f.delete()) size -= len; } }
                return target;
            } finally { temp.delete(); if (request.connection != null) request.connection.disconnect(); } }, callback);
    }
    private ClientPublications() {}
}
