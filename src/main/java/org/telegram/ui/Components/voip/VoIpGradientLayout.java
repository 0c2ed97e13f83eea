/*
 * Paints a call background as a diagonal linear gradient of the provider's connecting colours.
 * Once the call connects, it paints a second gradient in the connected colours, clipped to a
 * circle that grows from a chosen point until it covers the view. The provider holds the reveal
 * progress: switchToCallConnected drives it through an animator or sets it straight to 1, and
 * onDraw reads it back on each frame. resume starts a back-and-forth drift that shifts both
 * gradients, and pause cancels it; a conference layout never starts the drift. Detaching from the
 * window pauses the drift and ends any running reveal.
 */
package org.telegram.ui.Components.voip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.widget.FrameLayout;

/**
 * Call background: a slowly moving gradient in the connecting colours that a circle in the
 * connected colours grows over once the call connects. A conference background stays still.
 */
public class VoIpGradientLayout extends FrameLayout {
    private final VoIPBackgroundProvider provider;
    private final boolean conference;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private ValueAnimator motion;
    private ValueAnimator reveal;
    private float phase;
    private boolean connected;
    private float revealX, revealY;

    public VoIpGradientLayout(Context context, boolean conference, VoIPBackgroundProvider provider) {
        super(context);
        this.conference = conference;
        this.provider = provider;
        // FrameLayout skips onDraw by default; without this line the gradients would never be
        // painted.
        setWillNotDraw(false);
        provider.attach(this);
    }

    /** Switches to the connected colours, growing them from (x, y) when animated. */
    public void switchToCallConnected(int x, int y, boolean animated) {
        // A second call is ignored, so the reveal cannot restart and its origin cannot move once
        // set.
        if (connected) return;
        connected = true;
        revealX = x;
        revealY = y;
        if (!animated) {
            provider.setConnectedProgress(1);
            return;
        }
        reveal = ValueAnimator.ofFloat(0, 1);
        reveal.setDuration(400);
        reveal.addUpdateListener(a -> provider.setConnectedProgress((float) a.getAnimatedValue()));
        reveal.start();
    }

    public void resume() {
        // A running drift is left alone so animators do not stack, and conference backgrounds stay
        // still.
        if (motion != null || conference) return;
        motion = ValueAnimator.ofFloat(0, 1);
        motion.setDuration(12_000);
        motion.setRepeatCount(ValueAnimator.INFINITE);
        motion.setRepeatMode(ValueAnimator.REVERSE);
        motion.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
        motion.start();
    }

    public void pause() {
        if (motion != null) motion.cancel();
        motion = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float progress = provider.getConnectedProgress();
        draw(canvas, VoIPBackgroundProvider.CONNECTING, w, h);
        // At progress 0 only the connecting layer is painted.
        if (progress <= 0) return;
        canvas.save();
        // At progress 1 the connected layer covers the whole view, so no clip is needed.
        if (progress < 1) {
            clip.rewind();
            // The radius is the distance to the farthest corner, so at progress 1 the circle
            // covers the view. For w=1080, h=1920 and a reveal from (540, 1600): hypot(540, 1600)
            // ≈ 1689, so progress 0.5 clips to a radius of about 844.
            clip.addCircle(revealX, revealY, (float) Math.hypot(Math.max(revealX, w - revealX), Math.max(revealY, h - revealY)) * progress, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        draw(canvas, VoIPBackgroundProvider.CONNECTED, w, h);
        canvas.restore();
    }

    private void draw(Canvas canvas, int[] colors, int w, int h) {
        // The gradient line is stretched by phase·w/2 past each side. With w=1000 and phase 1 it
        // runs from (-500, 0) to (1500, h), so the colours slide as phase drifts between 0 and 1.
        float shift = phase * w / 2f;
        paint.setShader(new LinearGradient(-shift, 0, w + shift, h, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
        // end() jumps the reveal to its final value, so the provider is left fully connected
        // rather than stuck partway.
        if (reveal != null) reveal.end();
    }
}
