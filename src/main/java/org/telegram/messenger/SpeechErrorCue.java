/*
 * Copies a bundled raw audio resource into the app cache directory on the global background queue,
 * then wraps that file with SpeechController.voice into a message tied to the anchor. The file is
 * written to a ".part" sibling, synced and renamed into place, so the final name only ever holds a
 * complete copy. The callback always runs on the UI thread, with either the message and a null
 * error or a null message and "unavailable".
 */
package org.telegram.messenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiConsumer;

final class SpeechErrorCue {
    private SpeechErrorCue() {
    }

    static void prepare(MessageObject anchor, BiConsumer<MessageObject, String> callback) {
        Utilities.globalQueue.postRunnable(() -> {
            MessageObject result = null;
            try {
                File file = new File(ApplicationLoader.applicationContext.getCacheDir(), "tts-error-cue-v1.ogg");
                // Reinstall when the cached file is missing or its length differs from the
                // expected byte count, for example after a truncated earlier copy.
                if (!file.isFile() || file.length() != 19354) {
                    File part = new File(file.getParentFile(), file.getName() + ".part");
                    try {
                        try (InputStream input = ApplicationLoader.applicationContext.getResources().openRawResource(R.raw.speech_playback_error);
                             FileOutputStream output = new FileOutputStream(part)) {
                            byte[] buffer = new byte[8192];
                            for (int read; (read = input.read(buffer)) != -1;) {
                                output.write(buffer, 0, read);
                            }
                            // Flush the copy to disk before the rename makes it visible under the
                            // final name.
                            output.getFD().sync();
                        }
                        if (!part.renameTo(file)) {
                            throw new IOException("error cue installation failed");
                        }
                    } finally {
                        // After a successful rename the part file no longer exists, so this only
                        // removes leftovers from a failed copy or rename.
                        part.delete();
                    }
                }
                result = SpeechController.voice(anchor, file, 4.8875);
            } catch (Exception e) {
                FileLog.e(e);
            }
            final MessageObject finalResult = result;
            // Any exception above leaves result null, which the callback sees as the "unavailable"
            // error.
            AndroidUtilities.runOnUIThread(() -> callback.accept(finalResult, finalResult == null ? "unavailable" : null));
        });
    }
}
