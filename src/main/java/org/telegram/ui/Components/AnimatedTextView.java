/*
 * Draws one line of text that changes by cross-fading and sliding. The view measures itself from
 * the current text's width plus the right padding and from the font's line height, and it hands
 * drawing to the nested drawable. That drawable holds the current text and, while a 250 ms change
 * runs, the previous one. A single progress value from 0 to 1 drives the alpha and vertical offset
 * of both texts. The view's setters write straight into the drawable's paint or fields, then ask
 * for a new layout and/or a redraw.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/** One line of text that changes with a cross-fade and a short vertical slide. */
public class AnimatedTextView extends View {

    private final AnimatedTextDrawable drawable;

    /**
     * @param fade     old and new text cross-fade
     * @param slide    old and new text slide vertically
     * @param moveDown the new text comes from above instead of from below
     */
    public AnimatedTextView(Context context, boolean fade, boolean slide, boolean moveDown) {
        super(context);
        drawable = new AnimatedTextDrawable(fade, slide, moveDown);
        // With this view as the callback, invalidateSelf() from the animator redraws the view, and
        // verifyDrawable below accepts the drawable for that.
        drawable.setCallback(this);
    }

    public AnimatedTextDrawable getDrawable() {
        return drawable;
    }

    public void setText(CharSequence text, boolean animated) {
        // The drawable redraws itself, so layout is only asked for when the measured width
        // changes; "12" to "34" in a monospaced font only redraws.
        boolean widthChanged = drawable.setText(text, animated);
        if (widthChanged) requestLayout();
    }

    /** Text size in pixels. */
    public void setTextSize(float size) {
        drawable.paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        drawable.paint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        drawable.paint.setColor(color);
        invalidate();
    }

    /** Text too long for the view fades out at its end instead of being cut. */
    public void setEllipsizeByGradient(boolean value) {
        drawable.ellipsizeByGradient = value;
        invalidate();
    }

    /** Space in pixels kept free after the text. */
    public void setRightPadding(int padding) {
        drawable.rightPadding = padding;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = drawable.paint.getFontMetrics();
        // Only the incoming text is measured, so a wider outgoing text is clipped while it fades;
        // resolveSize lets an exact spec win over this width.
        int width = (int) Math.ceil(drawable.textWidth(drawable.text)) + drawable.rightPadding + getPaddingLeft() + getPaddingRight();
        // The height comes from the font alone, so empty text still keeps a full line height.
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        drawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    /** Draws the current text and, while a change animates, the previous one. */
    public static class AnimatedTextDrawable extends Drawable {

        private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fadePaint = new Paint();
        private final boolean fade, slide, moveDown;
        private CharSequence text = "";
        private CharSequence oldText;
        private float progress = 1f;
        private ValueAnimator animator;
        private int overrideFullWidth;
        private int rightPadding;
        private boolean ellipsizeByGradient;

        AnimatedTextDrawable(boolean fade, boolean slide, boolean moveDown) {
            this.fade = fade;
            this.slide = slide;
            this.moveDown = moveDown;
            fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        /** Width in pixels the text is laid out in, instead of the bounds width; 0 uses the bounds. */
        public void setOverrideFullWidth(int width) {
            overrideFullWidth = width;
            invalidateSelf();
        }

        /** Returns true when the width of the text changed. */
        boolean setText(CharSequence value, boolean animated) {
            if (value == null) value = "";
            // The check goes by characters only, so the same string with other spans counts as
            // unchanged: it returns false and nothing animates.
            if (value.toString().equals(text.toString())) return false;
            // The width is taken before the text is replaced, comparing the new value with the
            // old.
            boolean widthChanged = textWidth(value) != textWidth(text);
            // A running change is cut short; when animated, the text shown so far becomes the new
            // outgoing text.
            if (animator != null) animator.cancel();
            // With neither fade nor slide an animation would look the same as none, so the text
            // switches at once.
            if (animated && (fade || slide)) {
                oldText = text;
                progress = 0f;
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(250);
                animator.setInterpolator(CubicBezierInterpolator.DEFAULT);
                animator.addUpdateListener(a -> {
                    progress = (float) a.getAnimatedValue();
                    // Dropping the old text at the end stops draw() from painting it again.
                    if (progress >= 1f) oldText = null;
                    invalidateSelf();
                });
                animator.start();
            } else {
                oldText = null;
                progress = 1f;
            }
            text = value;
            invalidateSelf();
            return widthChanged;
        }

        float textWidth(CharSequence value) {
            return value == null ? 0 : paint.measureText(value, 0, value.length());
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The override can only narrow the width: with bounds 200, right padding 20 and
            // override 150 this gives 130, but with override 300 it gives 180.
            int available = (overrideFullWidth > 0 ? Math.min(overrideFullWidth, bounds.width()) : bounds.width()) - rightPadding;
            if (available <= 0) return;
            // The wider of both texts decides, so the fade stays on through a change from a long
            // text to a short one.
            float widest = Math.max(textWidth(text), oldText == null ? 0 : textWidth(oldText));
            boolean gradient = ellipsizeByGradient && widest > available;
            canvas.save();
            canvas.clipRect(bounds.left, bounds.top, bounds.left + available, bounds.bottom);
            // An offscreen layer is needed so the DST_OUT paint erases only the text drawn into
            // it, not what lies beneath; the restore inside the gradient block pops it before the
            // outer clip.
            if (gradient) canvas.saveLayer(bounds.left, bounds.top, bounds.left + available, bounds.bottom, null);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // This centres the ascent-to-descent box: with ascent -20 and descent 5 the baseline
            // sits 7.5 px below the centre.
            float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
            // The shift is half the height. Without moveDown it is positive, so the old text rises
            // out of view while the new one rises from below into place.
            float shift = bounds.height() / 2f * (moveDown ? -1 : 1);
            // drawText overwrites the paint alpha, so the caller's alpha is kept here and restored
            // afterwards; with alpha 255 and progress 0.4, the old text draws at 153 and the new
            // at 102.
            int alpha = paint.getAlpha();
            if (oldText != null) drawText(canvas, oldText, bounds.left, baseline - (slide ? shift * progress : 0), fade ? alpha * (1 - progress) : alpha);
            drawText(canvas, text, bounds.left, baseline + (slide ? shift * (1 - progress) : 0), fade ? alpha * progress : alpha);
            paint.setAlpha(alpha);
            if (gradient) {
                float fadeWidth = AndroidUtilities.dp(16);
                float right = bounds.left + available;
                // The gradient runs from transparent to opaque; DST_OUT removes the destination by
                // the source alpha, so the text is whole 16 dp before the edge and gone at it.
                fadePaint.setShader(new LinearGradient(right - fadeWidth, 0, right, 0, 0x00000000, 0xff000000, Shader.TileMode.CLAMP));
                canvas.drawRect(right - fadeWidth, bounds.top, right, bounds.bottom, fadePaint);
                canvas.restore();
            }
            canvas.restore();
        }

        private void drawText(Canvas canvas, CharSequence value, float x, float y, float alpha) {
            paint.setAlpha((int) alpha);
            canvas.drawText(value, 0, value.length(), x, y, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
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
