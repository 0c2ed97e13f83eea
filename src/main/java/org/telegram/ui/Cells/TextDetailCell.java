/*
 * Stacks a black text over a smaller gray value in a column at least 64dp tall. It draws a
 * one-pixel divider inset 21dp at the bottom when asked. setTextAndValue sets both lines and the
 * divider flag together and invalidates, so a change to the divider is drawn.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** Two-line row: a text and, below it in gray, what the text is (for example "Username"). */
public class TextDetailCell extends LinearLayout {

    private final TextView textView;
    private final TextView valueTextView;
    private final Paint dividerPaint = new Paint();
    private boolean needDivider;

    public TextDetailCell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Lets onDraw run so the divider is drawn.
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(AndroidUtilities.dp(64));
        setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(10), AndroidUtilities.dp(21), AndroidUtilities.dp(10));
        dividerPaint.setColor(Theme.getColor(Theme.key_windowBackgroundGray));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        addView(textView);

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        // A 3dp gap separates the two lines.
        addView(valueTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 3, 0, 0));
    }

    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider) {
        textView.setText(text);
        // The value view's visibility never changes, so an empty value still takes up a line of
        // height.
        valueTextView.setText(value);
        needDivider = divider;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 21dp inset matches the side padding, so the divider lines up with the text.
        if (needDivider) canvas.drawRect(AndroidUtilities.dp(21), getHeight() - 1, getWidth(), getHeight(), dividerPaint);
    }
}
