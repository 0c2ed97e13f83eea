package org.telegram.ui.Components;

import android.view.View;
import android.view.ViewGroup;

import org.telegram.messenger.AndroidUtilities;

/** A short message that slides in at the bottom of a screen and hides itself after a while. */
public class Bulletin {

    private static Bulletin visible;

    private final ViewGroup container;
    private final View layout;
    private final Runnable hideRunnable = this::hide;
    private int duration = 2750;
    private boolean showing;

    /** container may be null when there is no screen to show on; show() then does nothing. */
    Bulletin(ViewGroup container, View layout) {
        this.container = container;
        this.layout = layout;
    }

    /** Time in milliseconds the bulletin stays on screen. */
    public Bulletin setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public Bulletin show() {
        if (container == null || showing) return this;
        if (visible != null) visible.hideNow();
        visible = this;
        showing = true;
        container.addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.BOTTOM, 8, 0, 8, 8));
        layout.setAlpha(0f);
        layout.setTranslationY(AndroidUtilities.dp(64));
        layout.animate().alpha(1f).translationY(0).setDuration(200).setInterpolator(CubicBezierInterpolator.DEFAULT).start();
        AndroidUtilities.runOnUIThread(hideRunnable, duration);
        return this;
    }

    public void hide() {
        if (!showing) return;
        showing = false;
        if (visible == this) visible = null;
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        layout.animate().alpha(0f).translationY(AndroidUtilities.dp(64)).setDuration(180).withEndAction(() -> container.removeView(layout)).start();
    }

    private void hideNow() {
        showing = false;
        visible = null;
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        layout.animate().cancel();
        container.removeView(layout);
    }
}
