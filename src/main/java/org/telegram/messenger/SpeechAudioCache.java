/*
 * Keeps synthesized speech audio on disk in a folder under the media cache, with each entry found
 * by a digest of every input that changes the spoken result. key builds that digest. put copies a
 * produced audio file into place through a temp file and writes a small JSON sidecar naming the
 * file, its duration and its kind. get reads the sidecar back and rebuilds a voice message from
 * it. get and put are synchronized on the class, so a sidecar is never read while put is rewriting
 * it.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class SpeechAudioCache {

    /**
     * Creates the folder if it is missing on every call, so the file operations that follow find
     * it present.
     */
    private static File directory() {
        File directory = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "speech-retained");
        directory.mkdirs();
        return directory;
    }

    static String key(SpeechTimeline.Item item, int personalAccount, String path) {
        long userId = UserConfig.getInstance(personalAccount).getClientUserId();
        SharedPreferences preferences = ApplicationLoader.applicationContext
            .getSharedPreferences("speech", Context.MODE_PRIVATE);
        // Voice counts as enabled when no preference is stored, because the default is true.
        boolean enabled = SpeechController.hasPremiumPlus(personalAccount)
            && preferences.getBoolean("voice_enabled_" + userId, true);
        SpeechPrivacy.Scope scope = SpeechPrivacy.scope(item.message);
        // Holds the model name, a colon, then the revision, but the revision is added only for the
        // user's own enabled messages. For example, model m1 gives "m1:" plus the revision for the
        // user's own message and plain "m1:" for anyone else's, so the two get different keys.
        String model = preferences.getString("voice_model_" + userId, "") + ":"
            + (item.self && enabled
                ? preferences.getString("voice_revision_" + userId, "")
                : "");
        // Any change to scope, accounts, sender flags, the path, the model or the text (with the
        // marker stripped when a grant is found) gives a new key, so the old entry is simply no
        // longer found. Changing the fixed prefix orphans every existing entry.
        return DirectLanguage.hash(
            "retained-voice-v5-premium-plus\n" + scope.key + ":" + scope.external + "\n"
                + item.message.currentAccount + ":"
                + UserConfig.getInstance(item.message.currentAccount).getClientUserId()
                + "\n" + item.network + ":" + item.sender + ":" + item.self + ":"
                + (item.self && enabled) + "\n" + userId + "\n" + path + "\n" + model
                + "\n" + SpeechAuthor.text(item.message, SpeechAuthor.grant(
                    item.message, item.network, item.sender)) + "\n" + SpeechText.clean(item.message));
    }

    private static JSONObject metadata(String key) throws IOException, JSONException {
        File file = new File(directory(), key + ".json");
        // Returns null when the sidecar is missing or larger than 8192 bytes. The loop below
        // checks the size again, so no more than 8192 bytes are ever buffered even if the file
        // grows after this check.
        if (!file.isFile() || file.length() > 8192) {
            return null;
        }
        // AtomicFile reads the committed copy, so a put that stopped part-way through writing is
        // not seen here.
        try (InputStream input = new AtomicFile(file).openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 8192) {
                    return null;
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    synchronized static MessageObject get(String key, MessageObject source, boolean allowProvisional) {
        try {
            JSONObject data = metadata(key);
            // put passes false here when it checks for a personal entry, so a provisional entry
            // never counts as one.
            if (data == null || (!allowProvisional && "provisional".equals(data.optString("kind")))) {
                return null;
            }
            String name = data.getString("file");
            // The stored name must be this key plus one of the three kinds and an mp3 or ogg
            // extension, so a sidecar can only point at this key's own file in this folder.
            if (!name.matches(key + "-(?:personal|standard|provisional)\\.(?:mp3|ogg)")) {
                return null;
            }
            File audio = new File(directory(), name);
            return audio.isFile() && audio.length() != 0
                ? SpeechController.voice(source, audio, data.getDouble("duration"))
                : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized static MessageObject put(
        String key, MessageObject source, MessageObject result, String kind, String path) {
        // Checked before the try block, so a malformed key or kind reaches the caller as an
        // exception instead of being swallowed.
        if (!key.matches("[a-f0-9]{64}") || !kind.matches("personal|standard|provisional")) {
            throw new IllegalArgumentException();
        }
        try {
            JSONObject oldData = metadata(key);
            // An existing personal entry wins over a standard or provisional one while its audio
            // is still readable. If that audio is gone, the code goes on and overwrites the entry.
            if ("personal".equals(oldData == null ? null : oldData.optString("kind"))
                && !"personal".equals(kind)) {
                MessageObject personal = get(key, source, false);
                if (personal != null) {
                    return personal;
                }
            }
            File local = SpeechTimeline.local(result);
            // With no local file there is nothing to copy, so the caller gets its own result back.
            if (local == null) {
                return result;
            }
            String extension = local.getName().endsWith(".mp3") ? ".mp3" : ".ogg";
            File target = new File(directory(), key + "-" + kind + extension);
            // The temp file is made in the same folder, so the rename below stays within one
            // filesystem.
            File temp = File.createTempFile(key, ".part", directory());
            try {
                // Needs the file size plus 16 MiB of free space. For example, a 2 MiB clip needs
                // at least 18 MiB free, or the clip is left uncached.
                if (directory().getUsableSpace() < local.length() + 16 * 1024 * 1024) {
                    temp.delete();
                    return result;
                }
                try (InputStream input = new FileInputStream(local);
                     FileOutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    // Flushes the copy to disk before the rename, so the target name never points
                    // at data that is only partly written.
                    output.getFD().sync();
                }
                if (!temp.renameTo(target)) {
                    return result;
                }
                // The sidecar is written only after the audio is in place, so it never names a
                // file that does not exist yet.
                AtomicFile meta = new AtomicFile(new File(directory(), key + ".json"));
                FileOutputStream output = meta.startWrite();
                try {
                    output.write(new JSONObject()
                        .put("file", target.getName())
                        .put("duration", result.getDuration())
                        .put("kind", kind)
                        .toString().getBytes(StandardCharsets.UTF_8));
                    meta.finishWrite(output);
                } catch (Exception error) {
                    // Rolls the sidecar back to its previous content. The rethrown error then
                    // reaches the outer catch, which returns result.
                    meta.failWrite(output);
                    throw error;
                }
                // Deletes the file being replaced only when its name differs, for example
                // standard.ogg giving way to personal.mp3. It is also kept while it is the file
                // currently playing.
                if (oldData != null && !target.getName().equals(oldData.optString("file"))) {
                    String oldName = oldData.optString("file");
                    MessageObject playing = MediaController.getInstance().getPlayingMessageObject();
                    File oldFile = new File(directory(), oldName);
                    if (oldName.matches(key + "-(?:personal|standard|provisional)\\.(?:mp3|ogg)")
                        && (playing == null || !oldFile.getAbsolutePath()
                            .equals(playing.messageOwner.attachPath))) {
                        oldFile.delete();
                    }
                }
                return SpeechController.voice(source, target, result.getDuration());
            } finally {
                // Once the rename has succeeded the temp file no longer exists. On every other
                // path this removes the partial copy.
                temp.delete();
            }
        } catch (Exception ignored) {
            // On any failure the caller still gets the uncached result, which it can play.
            return result;
        }
    }
}
