package org.telegram.ui.Components;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;

/**
 * Image view for animation resources. Lottie files are not rendered yet: for one a circular-arrow
 * placeholder of the requested size is shown, which turns once when the animation is played.
 * Plain drawables and drawable resources are shown as they are.
 */
public class RLottieImageView extends ImageView {

    private boolean autoRepeat;
    private ObjectAnimator animator;

    public RLottieImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER);
    }

    /** Shows the animation resource at width x height dp. */
    public void setAnimation(int resId, int width, int height) {
        setImageDrawable(new Placeholder(AndroidUtilities.dp(width), AndroidUtilities.dp(height)));
    }

    public void setAutoRepeat(boolean repeat) {
        autoRepeat = repeat;
    }

    public void playAnimation() {
        if (animator != null) animator.cancel();
        animator = ObjectAnimator.ofFloat(this, ROTATION, 0f, 360f);
        animator.setDuration(600);
        animator.setInterpolator(CubicBezierInterpolator.DEFAULT);
        animator.setRepeatCount(autoRepeat ? ValueAnimator.INFINITE : 0);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) animator.cancel();
        setRotation(0);
    }

    /** Open circle with an arrow head, in white like the icons it stands in for. */
    private static class Placeholder extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private final Path head = new Path();
        private final int width, height;

        Placeholder(int width, int height) {
            this.width = width;
            this.height = height;
            paint.setColor(0xffffffff);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) * 0.32f;
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.22f);
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(oval, -60, 300, false, paint);
            float size = radius * 0.5f;
            float hx = cx + radius * (float) Math.cos(Math.toRadians(-60)), hy = cy + radius * (float) Math.sin(Math.toRadians(-60));
            head.reset();
            head.moveTo(hx - size, hy - size * 0.2f);
            head.lineTo(hx + size * 0.6f, hy - size * 0.6f);
            head.lineTo(hx + size * 0.2f, hy + size);
            head.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(head, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
