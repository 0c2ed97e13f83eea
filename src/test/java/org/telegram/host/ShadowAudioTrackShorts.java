package org.telegram.host;

import android.media.AudioTrack;

import java.util.function.BiConsumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host part: Robolectric's AudioTrack shadow plays byte writes only, and a short[] write (which the
 * nearby voice playout uses) returns 0 there. This one takes the samples and hands them to
 * {@link #written}, when a test set it.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {
    public static volatile BiConsumer<AudioTrack, short[]> written;
    @RealObject private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] samples, int offset, int size, int format, boolean blocking) {
        BiConsumer<AudioTrack, short[]> listener = written;
        if (listener != null) {
            short[] copy = new short[size];
            System.arraycopy(samples, offset, copy, 0, size);
            listener.accept(track, copy);
        }
        return size;
    }
}
