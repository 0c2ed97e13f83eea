/*
 * Frame that draws a rounded outline around its child field and writes a title into a gap in the
 * top edge. Two progress values drive the look, selection and error, each moved between 0 and 1 by
 * its own 150 ms animator. Both animators are built by one shared helper that invalidates the view
 * on every frame. onDraw blends the colour from hint to accent by selection and then to red by
 * error, and thickens the stroke from 1 to 2 dp. A tap on the frame shows the keyboard for the
 * field given to attachEditText.
 */
package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.RectF;
import android.text.TextPaint;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.function.Consumer;

/** Frame drawing a rounded outline around a text field, with its title set into the top edge. */
public class OutlineTextContainerView extends FrameLayout {

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final RectF gap = new RectF();
    private CharSequence title = "";
    private EditText editText;
    private float selection;
    private float error;
    private ValueAnimator selectionAnimator;
    private ValueAnimator errorAnimator;

    public OutlineTextContainerView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this call neither the outline nor the title
        // would be drawn.
        setWillNotDraw(false);
        outlinePaint.setStyle(Paint.Style.STROKE);
        titlePaint.setTextSize(AndroidUtilities.dp(13));
        // The tap does nothing until attachEditText has supplied a field.
        setOnClickListener(view -> {
            if (editText != null) AndroidUtilities.showKeyboard(editText);
        });
    }

    /** The field inside; taps on the outline move the focus to it. */
    public void attachEditText(EditText editText) {
        this.editText = editText;
    }

    public void setText(CharSequence text) {
        // null becomes an empty title, so onDraw can measure it and then skips the gap and the
        // text.
        title = text == null ? "" : text;
        invalidate();
    }

    /** Animates to the focused look (thicker, accent outline) or back. */
    public void animateSelection(boolean selected) {
        // The animation starts from the current value, so reversing partway through continues from
        // where it is.
        selectionAnimator = animate(selectionAnimator, selection, selected ? 1f : 0f, value -> selection = value);
    }

    /** Animates to the error look at 1 and back to the normal look at 0. */
    public void animateError(float value) {
        errorAnimator = animate(errorAnimator, error, value, v -> error = v);
    }

    private ValueAnimator animate(ValueAnimator running, float from, float to, Consumer<Float> setter) {
        // The running animator is cancelled first, so two animators never write the same field at
        // once.
        if (running != null) running.cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(150);
        animator.addUpdateListener(a -> {
            setter.accept((Float) a.getAnimatedValue());
            invalidate();
        });
        animator.start();
        return animator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int normal = Theme.getColor(Theme.key_windowBackgroundWhiteHintText);
        int accent = Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader);
        int red = Theme.getColor(Theme.key_text_RedRegular);
        // Example: selection 0.5 with error 0 gives the colour halfway between hint and accent;
        // error 1 gives red whatever the selection is.
        int color = ColorUtils.blendARGB(ColorUtils.blendARGB(normal, accent, selection), red, error);
        // The stroke runs from dp(1) to dp(2) as the larger of selection and error rises.
        float stroke = AndroidUtilities.dp(1) + AndroidUtilities.dp(1) * Math.max(selection, error);
        outlinePaint.setStrokeWidth(stroke);
        outlinePaint.setColor(color);
        titlePaint.setColor(ColorUtils.blendARGB(ColorUtils.blendARGB(normal, accent, selection), red, error));
        // The outline's top edge sits at half the title's text size, so the title lines up with
        // that edge.
        float top = titlePaint.getTextSize() / 2;
        // Inset by half the stroke, so the stroke is not cut off at the view's sides or bottom.
        rect.set(stroke / 2, top, getWidth() - stroke / 2, getHeight() - stroke / 2);
        float left = AndroidUtilities.dp(12);
        float width = title.length() == 0 ? 0 : titlePaint.measureText(title, 0, title.length());
        canvas.save();
        if (width > 0) {
            // The gap reaches 4 dp past each side of the title and down to top + stroke, so
            // DIFFERENCE clipping removes that stretch of the top line.
            gap.set(left - AndroidUtilities.dp(4), 0, left + width + AndroidUtilities.dp(4), top + stroke);
            canvas.clipRect(gap, Region.Op.DIFFERENCE);
        }
        float radius = AndroidUtilities.dp(8);
        canvas.drawRoundRect(rect, radius, radius, outlinePaint);
        canvas.restore();
        // Subtracting half of descent + ascent (ascent is negative) centres the text on the
        // outline's top edge.
        if (width > 0) canvas.drawText(title, 0, title.length(), left, top - (titlePaint.descent() + titlePaint.ascent()) / 2, titlePaint);
    }
}
