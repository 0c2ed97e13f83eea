/*
 * Tracks whether the device audio mode shows a cellular call or ringing, and runs the callback
 * only when that yes/no state flips. On API 31 and later a mode-change listener, delivered through
 * the handler, calls refresh. Without a listener, or after a failed read, the owner must call poll
 * to pick up changes. Once closed, refresh does nothing and the listener is removed.
 */
package org.telegram.messenger.nearby;

import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

final class NearbyCellularCalls implements AutoCloseable {
    private static abstract class Api31 {
        static AutoCloseable observe(AudioManager audio, Handler handler, Runnable changed) {
            // The mode passed to the listener is ignored; refresh reads it again through getMode.
            AudioManager.OnModeChangedListener listener = mode -> changed.run();
            try {
                audio.addOnModeChangedListener(runnable -> handler.post(runnable), listener);
            } catch (RuntimeException exception) {
                // If registration throws, the listener is removed in case it was already added,
                // and any error from that removal is attached to the original exception.
                try {
                    audio.removeOnModeChangedListener(listener);
                } catch (RuntimeException removeException) {
                    exception.addSuppressed(removeException);
                }
                throw exception;
            }
            return () -> audio.removeOnModeChangedListener(listener);
        }
    }

    private final AudioManager audio;
    private final Runnable changed;
    private AutoCloseable observation;
    private int mode = AudioManager.MODE_NORMAL;
    private boolean readFailed;
    private boolean closed;

    NearbyCellularCalls(AudioManager audio, Handler handler, Runnable changed) {
        this.audio = audio;
        this.changed = changed;
        mode = read();
        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                observation = Api31.observe(audio, handler, this::refresh);
            } catch (RuntimeException ignored) {}
        }
        // Read again after registration; no platform callback should be missed in the gap.
        mode = read();
    }

    boolean active() {
        return cellularMode(mode);
    }

    private int read() {
        if (audio == null) return mode;
        try {
            int value = audio.getMode();
            // A negative mode counts as a failed read. The last known mode is kept, and poll keeps
            // calling refresh until a read succeeds.
            readFailed = value < 0;
            return readFailed ? mode : value;
        } catch (RuntimeException exception) {
            readFailed = true;
            return mode;
        }
    }

    void refresh() {
        if (closed) return;
        int next = read();
        if (next == mode) return;
        boolean before = active();
        mode = next;
        // Only a change between active and inactive is reported. RINGTONE to IN_CALL updates mode
        // silently, while NORMAL to RINGTONE runs the callback.
        if (before != active()) changed.run();
    }

    void poll() {
        if (observation == null || readFailed) refresh();
    }

    @Override
    public void close() {
        if (closed) return;
        // Set before the listener is removed, so a callback that is still queued returns early in
        // refresh.
        closed = true;
        AutoCloseable current = observation;
        observation = null;
        if (current != null) try {
            current.close();
        } catch (Exception ignored) {}
    }

    /**
     * MODE_NORMAL and MODE_IN_COMMUNICATION do not count as active.
     */
    static boolean cellularMode(int mode) {
        return mode == AudioManager.MODE_RINGTONE
                || mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_CALL_SCREENING
                || mode == AudioManager.MODE_CALL_REDIRECT;
    }
}
