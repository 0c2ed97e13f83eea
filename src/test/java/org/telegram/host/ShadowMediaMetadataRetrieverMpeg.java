package org.telegram.host;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Host part: Robolectric's retriever answers only what a test told it, so every duration is null
 * there. A device reads it from the file: this one does so for MP3, MPEG layer III audio (an
 * optional ID3v2 tag, then frames), as frames × samples per frame / sample rate. Other files
 * keep the plain shadow.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverMpeg extends ShadowMediaMetadataRetriever {
    private static final int[][] BITRATES = {
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, // MPEG-1
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}; // MPEG-2 and 2.5
    private static final int[] RATES = {44100, 48000, 32000};
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        String value = super.extractMetadata(key);
        if (value != null || key != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) return value;
        try {
            long millis = mpegMillis(Files.readAllBytes(new File(path).toPath()));
            return millis < 0 ? null : Long.toString(millis);
        } catch (IOException e) {
            return null;
        }
    }

    /** The length of MP3 audio in milliseconds, or -1 when the data doesn't start with a frame. */
    private static long mpegMillis(byte[] data) {
        int at = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The tag's size is four 7-bit bytes; a footer adds ten more.
            at = 10 + ((data[6] & 127) << 21 | (data[7] & 127) << 14 | (data[8] & 127) << 7 | data[9] & 127) + ((data[5] & 16) != 0 ? 10 : 0);
        }
        double seconds = 0;
        int frames = 0;
        // Each frame header: 11 sync bits, then the version, then layer bits 01 (layer III).
        while (at + 4 <= data.length && (data[at] & 255) == 255 && (data[at + 1] & 230) == 226) {
            int version = data[at + 1] >> 3 & 3, bitrateIndex = (data[at + 2] & 255) >> 4, rateIndex = data[at + 2] >> 2 & 3;
            if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) break;
            boolean mpeg1 = version == 3;
            int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex - 1] * 1000;
            int rate = RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int samples = mpeg1 ? 1152 : 576;
            at += samples / 8 * bitrate / rate + (data[at + 2] >> 1 & 1);
            seconds += (double) samples / rate;
            frames++;
        }
        return frames == 0 ? -1 : Math.round(seconds * 1000);
    }
}
