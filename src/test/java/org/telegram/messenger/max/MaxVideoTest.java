package org.telegram.messenger.max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** What MaxVideo.prepare lets through to the upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MaxVideoTest.Probe.class)
public class MaxVideoTest {
    /** The device's media parser: reads "duration width height" from the file as text. */
    @Implements(MediaMetadataRetriever.class)
    public static class Probe extends ShadowMediaMetadataRetriever {
        private String[] fields = new String[0];

        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                fields = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).split(" ");
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        @Override
        protected String extractMetadata(int key) {
            int index = key == MediaMetadataRetriever.METADATA_KEY_DURATION ? 0 : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? 1 : 2;
            return index < fields.length ? fields[index] : null;
        }
    }

    private static Object[] prepare(String content, boolean round) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        List<Object[]> box = new ArrayList<>();
        MaxVideo.prepare(0, Uri.fromFile(file), null, round, (mp4, token, error) -> box.add(new Object[]{mp4, token, error}));
        long end = System.currentTimeMillis() + 5000;
        while (box.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse("no answer", box.isEmpty());
        return box.get(0);
    }

    @Test
    public void roundVideoOverSixtyOneSecondsIsRefused() throws Exception {
        Object[] refused = prepare("62000 480 480", true);
        assertNull(refused[0]);
        assertEquals("media", refused[2]);
        // The same length is fine for an ordinary video, and a round one of 61 s passes.
        assertNull(prepare("62000 480 480", false)[2]);
        Object[] round = prepare("61000 480 480", true);
        assertNull(round[2]);
        JSONObject token = (JSONObject) round[1];
        assertEquals(61000, token.getInt("duration"));
        assertTrue(token.getBoolean("round"));
        assertTrue(((File) round[0]).isFile());
    }
}
