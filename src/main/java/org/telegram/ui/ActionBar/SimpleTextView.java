/*
 * Draws a text as one line, cut with an ellipsis at the end so it fits the width between the
 * paddings, and centres it vertically between top and bottom padding. Setters that change the
 * text, its size or its typeface drop the cached layout and ask for a new measure and draw. onDraw
 * rebuilds the layout only when it was dropped or the view's content width changed. A colour
 * change only redraws, because the cached layout draws with this same paint.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/** A light single-line text view: the text is cut with an ellipsis and centred vertically. */
public class SimpleTextView extends View {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout layout;
    /**
     * The content width the cached layout was built for; -1 until the first build.
     */
    private int layoutWidth = -1;

    public SimpleTextView(Context context) {
        super(context);
        paint.setTextSize(AndroidUtilities.dp(14));
    }

    /** The size in dp. */
    public void setTextSize(int size) {
        paint.setTextSize(AndroidUtilities.dp(size));
        textChanged();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        textChanged();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setText(CharSequence value) {
        CharSequence next = value == null ? "" : value;
        // TextUtils.equals compares the characters, so setting equal text again costs no relayout;
        // null was already turned into "" above.
        if (TextUtils.equals(text, next)) return;
        text = next;
        textChanged();
    }

    public CharSequence getText() {
        return text;
    }

    public TextPaint getPaint() {
        return paint;
    }

    private void textChanged() {
        // Dropping the layout makes onDraw rebuild it with the new paint or text; requestLayout is
        // needed because the wanted width and height both depend on these.
        layout = null;
        requestLayout();
        invalidate();
    }

    private int textHeight() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // ascent is negative, so this is the full line height; for example, ascent -15 and descent
        // 4 give 19 px.
        return metrics.descent - metrics.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width of the whole text on one line, rounded up so that a width such as 120.3 px
        // gets 121 px and is not ellipsized by rounding down.
        int wanted = (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + getPaddingLeft() + getPaddingRight();
        int height = textHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clamped at 0 so that padding wider than the view gives no negative width to ellipsize.
        int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        if (layout == null || layoutWidth != width) {
            CharSequence shown = TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END);
            // The layout width is kept at 1 px or more even when the padding leaves no room.
            layout = new StaticLayout(shown, paint, Math.max(1, width), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            layoutWidth = width;
        }
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        canvas.save();
        // Centring offset: an inner height of 40 and a layout height of 19 move the text down 10.5
        // px below the top padding.
        canvas.translate(getPaddingLeft(), getPaddingTop() + (inner - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
