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
 * there. A device reads it from the file: this one does so for MPEG audio (an optional ID3v2 tag,
 * then frames), as frames × samples per frame / sample rate. Other files keep the plain shadow.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverMpeg extends ShadowMediaMetadataRetriever {
    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384}, // MPEG-1 layer II
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, // MPEG-1 layer III
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256}, // MPEG-2 layer I
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}}; // MPEG-2 layers II and III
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

    /** The length of MPEG audio in milliseconds, or -1 when the data doesn't start with a frame. */
    static long mpegMillis(byte[] data) {
        int at = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The tag's size is four 7-bit bytes; a footer adds ten more.
            at = 10 + ((data[6] & 127) << 21 | (data[7] & 127) << 14 | (data[8] & 127) << 7 | data[9] & 127) + ((data[5] & 16) != 0 ? 10 : 0);
        }
        double seconds = 0;
        int frames = 0;
        while (at + 4 <= data.length && (data[at] & 255) == 255 && (data[at + 1] & 224) == 224) {
            int version = data[at + 1] >> 3 & 3, layer = 4 - (data[at + 1] >> 1 & 3);
            int bitrateIndex = (data[at + 2] & 255) >> 4, rateIndex = data[at + 2] >> 2 & 3, padding = data[at + 2] >> 1 & 1;
            if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) break;
            boolean mpeg1 = version == 3;
            int bitrate = BITRATES[mpeg1 ? layer - 1 : layer == 1 ? 3 : 4][bitrateIndex - 1] * 1000;
            int rate = RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int samples = layer == 1 ? 384 : layer == 3 && !mpeg1 ? 576 : 1152;
            at += layer == 1 ? (12 * bitrate / rate + padding) * 4 : samples / 8 * bitrate / rate + padding;
            seconds += (double) samples / rate;
            frames++;
        }
        return frames == 0 ? -1 : Math.round(seconds * 1000);
    }
}
