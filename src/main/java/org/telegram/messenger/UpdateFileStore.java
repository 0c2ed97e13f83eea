/*
 * Downloads an update package into a cache directory, resumes from a partly written prefix across
 * calls, and returns the staged apk once its size, SHA-256 and verifier checks all pass. prepare
 * holds an exclusive lock on a ".lock" file for the whole run. A small JSON state file records a
 * hash of the update metadata and the server's strong ETag, so a prefix is resumed only for the
 * same update and validator. A SecurityException during download or the final checks deletes the
 * prefix and state, while other IO failures keep them for the next attempt.
 */
package org.telegram.messenger;

import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateFileStore {
    /**
     * Matches a Content-Range value of the form "bytes first-last/total", with decimal digits only
     * and exactly one space after "bytes".
     */
    private static final Pattern RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
    private final File directory;

    /**
     * offset is the current prefix length, and etag is "" when no validator is held.
     */
    interface Source { Response open(long offset, String etag) throws IOException, JSONException; }
    interface Progress { void update(float progress) throws IOException; }
    interface Verifier { void verify(File file) throws PackageManager.NameNotFoundException, JSONException; }
    /**
     * A length below zero means the body length is unknown. close still closes closer when closing
     * body throws.
     */
    static final class Response implements Closeable {
        final InputStream body;
        final int status;
        final long length;
        final String range;
        final String etag;
        final String encoding;
        final Closeable closer;
        Response(InputStream body, int status, long length, String range, String etag, String encoding, Closeable closer) {
            this.body = body;
            this.status = status;
            this.length = length;
            this.range = range;
            this.etag = etag;
            this.encoding = encoding;
            this.closer = closer;
        }
        public void close() throws IOException {
            try {
                body.close();
            } finally {
                if (closer != null) {
                    closer.close();
                }
            }
        }
    }

    UpdateFileStore(File directory) {
        this.directory = directory;
    }

    /**
     * tryLock returns null when another process holds the lock, and throws
     * OverlappingFileLockException when this JVM already holds it. Both become IOException, so a
     * concurrent prepare or prune fails instead of waiting.
     */
    private static FileLock lock(RandomAccessFile file) throws IOException {
        try {
            FileLock lock = file.getChannel().tryLock();
            if (lock == null) {
                throw new IOException("Update cache busy");
            }
            return lock;
        } catch (OverlappingFileLockException e) {
            throw new IOException("Update cache busy", e);
        }
    }

    /**
     * Each field is length-prefixed ("abc" becomes "3:abc", a missing key "0:"), so neighbouring
     * values cannot run into one another. Changing any of the seven fields changes the hash and
     * invalidates a saved prefix.
     */
    static String binding(JSONObject update) throws NoSuchAlgorithmException {
        StringBuilder value = new StringBuilder();
        for (String key : new String[] {"platform", "channel", "package_name", "version_code", "file_url", "size", "sha256"}) {
            String text = update.optString(key);
            value.append(text.length()).append(':').append(text);
        }
        return hex(MessageDigest.getInstance("SHA-256").digest(value.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns "" for null, over 1024 chars, unquoted values such as a weak W/"x" tag, or inner
     * control characters, spaces, quotes or DEL. "" means no validator is used.
     */
    static String strongEtag(String etag) {
        if (etag == null || etag.length() < 2 || etag.length() > 1024) {
            return "";
        }
        if (etag.charAt(0) != '"' || etag.charAt(etag.length() - 1) != '"') {
            return "";
        }
        for (int index = 1; index < etag.length() - 1; index++) {
            char character = etag.charAt(index);
            if (character < 0x21 || character == '"' || character == 0x7F) {
                return "";
            }
        }
        return etag;
    }

    /**
     * Writes a ".next" sibling and fsyncs it, then renames it over the state, so a reader sees
     * either the complete old file or the complete new one.
     */
    private static void writeState(File state, JSONObject value) throws IOException {
        File temporary = new File(state.getPath() + ".next");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!temporary.renameTo(state)) {
            throw new IOException("Cannot persist update prefix");
        }
    }

    /**
     * A missing, unreadable, unparsable or over-8192-byte state yields an empty object, so the
     * binding check in prepare fails and the download starts fresh.
     */
    private static JSONObject readState(File state) {
        try {
            if (!state.isFile() || state.length() > 8192) {
                return new JSONObject();
            }
            try (InputStream in = new FileInputStream(state); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] array = new byte[1024];
                int read;
                while ((read = in.read(array)) != -1) {
                    // Checked again while reading, because the file may grow after the length
                    // check above.
                    if (out.size() + read > 8192) {
                        return new JSONObject();
                    }
                    out.write(array, 0, read);
                }
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    private static void discard(File file) throws IOException {
        // A missing file is fine. Only a failed delete of an existing file throws.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot discard update prefix");
        }
    }

    private void requireSpace(long bytes) throws IOException {
        // Requires 4 MiB of headroom, so 50 MiB still to fetch needs 54 MiB usable.
        if (directory.getUsableSpace() < bytes + 4L * 1024L * 1024L) {
            throw new IOException("Not enough space for update; prefix retained");
        }
    }

    File prepare(JSONObject update, Source source, Verifier verifier, Progress progress)
        throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        // Returns a cached apk at once when its name, length and checksum match and the verifier
        // accepts it. Otherwise it downloads into update.partial and renames the result into
        // place.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create update cache");
        }
        // The lock spans every read and write below. Try-with-resources releases the lock before
        // closing the file.
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(directory, ".lock"), "rw");
             FileLock lock = lock(lockFile)) {
            String expectedSha = update.getString("sha256");
            String binding = binding(update);
            long expectedSize = update.getLong("size");
            // Rejects anything but 64 lowercase hex digits, and sizes outside 1 byte to 1 GiB.
            if (!expectedSha.matches("[0-9a-f]{64}") || expectedSize <= 0 || expectedSize > 1024L * 1024L * 1024L) {
                throw new SecurityException("Invalid package metadata");
            }
            // expires_at is in epoch seconds, and an absent value never expires.
            if (update.optLong("expires_at", Long.MAX_VALUE) <= System.currentTimeMillis() / 1000L) {
                throw new SecurityException("Expired update");
            }
            // The name embeds version and digest, so a different package never matches this file.
            File apk = new File(directory, "tg-" + update.getInt("version_code") + "-" + expectedSha + ".apk");
            if (apk.isFile()) {
                if (apk.length() == expectedSize && expectedSha.equals(checksum(apk))) {
                    try {
                        verifier.verify(apk);
                        progress.update(1f);
                    } catch (Exception error) {
                        // A cached apk that fails verification is removed before the error
                        // propagates.
                        discard(apk);
                        throw error;
                    }
                    pruneLocked(apk);
                    return apk;
                }
                discard(apk);
            }
            File partial = new File(directory, "update.partial");
            File state = new File(directory, "update.partial.json");
            JSONObject saved = readState(state);
            // A prefix longer than the expected size cannot belong to this package.
            if (!binding.equals(saved.optString("binding")) || partial.length() > expectedSize) {
                discard(partial);
                discard(state);
                saved = new JSONObject();
            }
            String etag = strongEtag(saved.optString("etag"));
            // Persisting the binding before the first request ties every byte appended afterwards
            // to this update's metadata.
            writeState(state, new JSONObject()
                .put("binding", binding)
                .put("etag", etag));
            try {
                progress.update(partial.length() / (float) expectedSize);
                boolean validatorReset = false;
                // Each pass sends one request from the current file length. The loop repeats after
                // a validator reset, or after a 206 whose range ends before the package does.
                while (partial.length() < expectedSize) {
                    long offset = partial.length();
                    requireSpace(expectedSize - offset);
                    try (Response response = source.open(offset, etag)) {
                        // The first 416 at a nonzero offset drops the prefix and validator and
                        // retries from zero. A second 416 reaches the status check below and
                        // throws IOException.
                        if (response.status == 416 && offset > 0 && !validatorReset) {
                            discard(partial);
                            etag = "";
                            validatorReset = true;
                            writeState(state, new JSONObject().put("binding", binding).put("etag", ""));
                            continue;
                        }
                        if (response.status != 200 && response.status != 206) {
                            throw new IOException("Update HTTP " + response.status);
                        }
                        // Only an absent or identity Content-Encoding is accepted, because body
                        // bytes are appended at exact file offsets.
                        if (response.encoding != null && !response.encoding.isEmpty() && !response.encoding.equalsIgnoreCase("identity")) {
                            throw new SecurityException("Encoded update range");
                        }
                        // For a 200 the body must cover the whole package, from 0 to size - 1.
                        long end = expectedSize - 1;
                        String responseEtag = strongEtag(response.etag);
                        if (response.status == 206) {
                            Matcher matcher = RANGE.matcher(response.range != null ? response.range : "");
                            // With offset 1000 and size 5000, "bytes 1000-4999/5000" passes with
                            // end 4999, while "bytes 0-4999/5000" fails. end is assigned only
                            // after the start and total checks pass.
                            if (!matcher.matches()
                                || Long.parseLong(matcher.group(1)) != offset
                                || Long.parseLong(matcher.group(3)) != expectedSize
                                || (end = Long.parseLong(matcher.group(2))) < offset
                                || end >= expectedSize) {
                                throw new SecurityException("Invalid update Content-Range");
                            }
                            // A validator sent but not echoed back means the prefix may come from
                            // different content. The first mismatch restarts from zero, and a
                            // second is rejected.
                            if (!etag.isEmpty() && !etag.equals(responseEtag)) {
                                if (validatorReset) {
                                    throw new SecurityException("Changed update validator");
                                }
                                discard(partial);
                                etag = "";
                                validatorReset = true;
                                writeState(state, new JSONObject().put("binding", binding).put("etag", ""));
                                continue;
                            }
                        } else {
                            // A 200 carrying a Content-Range is rejected. Otherwise the full body
                            // replaces the prefix from zero.
                            if (response.range != null && !response.range.isEmpty()) {
                                throw new SecurityException("Unexpected update Content-Range");
                            }
                            discard(partial);
                            offset = 0;
                        }
                        // Checked again because a 200 resets offset to zero.
                        requireSpace(expectedSize - offset);
                        // A known length must equal the range size, so 1000-4999 needs exactly
                        // 4000 bytes.
                        if (response.length >= 0 && response.length != end - offset + 1) {
                            throw new SecurityException("Invalid update Content-Length");
                        }
                        // Stores the response's validator, or "" when the server sent none or a
                        // weak one, so the next resume sends the tag matching the bytes now
                        // appended.
                        writeState(state, new JSONObject().put("binding", binding).put("etag", responseEtag));
                        etag = responseEtag;
                        progress.update(offset / (float) expectedSize);
                        try (FileOutputStream out = new FileOutputStream(partial, true)) {
                            // the written prefix is synced even when the transfer fails, so it can be resumed
                            try {
                                byte[] array = new byte[64 * 1024];
                                int read;
                                while ((read = response.body.read(array)) != -1) {
                                    if (read == 0) {
                                        continue;
                                    }
                                    // Bytes past the range end are rejected before being written,
                                    // so the prefix never exceeds the declared range.
                                    if (offset + read > end + 1) {
                                        throw new SecurityException("Oversize update range");
                                    }
                                    // Reports the offset at the start of this chunk, before it is
                                    // written.
                                    progress.update(offset / (float) expectedSize);
                                    out.write(array, 0, read);
                                    offset += read;
                                }
                            } finally {
                                out.getFD().sync();
                            }
                        }
                        // On a short body the synced prefix stays on disk. EOFException is an
                        // IOException, so the catch below does not discard it.
                        if (offset != end + 1) {
                            throw new EOFException("Interrupted update; prefix retained");
                        }
                    }
                }
                // The whole-file checksum is the final check, and a mismatch after resumed pieces
                // discards everything.
                if (partial.length() != expectedSize || !expectedSha.equals(checksum(partial))) {
                    throw new SecurityException("Package checksum mismatch");
                }
                verifier.verify(partial);
                progress.update(1f);
                // Expiry is checked again because the download may have taken long.
                if (update.optLong("expires_at", Long.MAX_VALUE) <= System.currentTimeMillis() / 1000L) {
                    throw new SecurityException("Expired update");
                }
                if (!partial.renameTo(apk)) {
                    throw new IOException("Cannot stage update");
                }
                pruneLocked(apk);
            } catch (SecurityException error) {
                discard(partial);
                discard(state);
                throw error;
            }
            return apk;
        }
    }

    void prune(File keep) {
        // Takes the lock itself. When the lock is busy or cannot be opened, it returns without
        // deleting anything.
        if (!directory.isDirectory()) {
            return;
        }
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(directory, ".lock"), "rw");
             FileLock lock = lock(lockFile)) {
            pruneLocked(keep);
        } catch (IOException ignored) {
        }
    }

    // Caller must hold the cache lock.
    private void pruneLocked(File keep) {
        // Deletes every apk, partial and state file except keep, including a leftover ".next". The
        // .lock file stays, and failed deletes are ignored.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (!file.equals(keep) && (name.endsWith(".apk")
                    || name.endsWith(".partial")
                    || name.equals("update.partial.json")
                    || name.equals("update.partial.json.next"))) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Hashes the file in a streaming pass of 64 KiB reads.
     */
    static String checksum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] array = new byte[65536];
            int read;
            while ((read = input.read(array)) != -1) {
                digest.update(array, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff turns -1 into "ff" instead of a
     * sign-extended value.
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }
}
