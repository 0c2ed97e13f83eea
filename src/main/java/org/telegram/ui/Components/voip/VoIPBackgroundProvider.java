package org.telegram.ui.Components.voip;

import android.view.View;

import java.util.ArrayList;

/**
 * Shared background state of a call screen: the gradient colours while connecting and once
 * connected, and how far the switch to the connected colours has gone. Views drawing over the
 * background register here to be redrawn when it changes.
 */
public class VoIPBackgroundProvider {
    static final int[] CONNECTING = {0xff20a4d7, 0xff3f8bea, 0xff8148ec, 0xffb456d8};
    static final int[] CONNECTED = {0xff08b0a3, 0xff17aa54, 0xff0fa9b1, 0xff4fb4ea};
    private final ArrayList<View> views = new ArrayList<>();
    private float connected;

    public void attach(View view) {
        if (!views.contains(view)) views.add(view);
    }

    public void detach(View view) {
        views.remove(view);
    }

    /** 0 while connecting, 1 once the connected colours fully cover the background. */
    public float getConnectedProgress() {
        return connected;
    }

    void setConnectedProgress(float value) {
        connected = Math.max(0, Math.min(1, value));
        for (View view : views) view.invalidate();
    }

    /** The colour of a translucent badge drawn over the background at the current state. */
    public int getDarkColor() {
        int base = blend(CONNECTING[1], CONNECTED[1], connected);
        return (0x33 << 24) | (scale(base >> 16) << 16) | (scale(base >> 8) << 8) | scale(base);
    }

    private static int scale(int channel) {
        return (channel & 0xff) * 6 / 10;
    }

    static int blend(int from, int to, float f) {
        int result = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (from >> shift) & 0xff, b = (to >> shift) & 0xff;
            result |= Math.round(a + (b - a) * f) << shift;
        }
        return result;
    }
}
