/*
 * A horizontal row that lays out a check box, a text that takes up to two lines and an optional
 * single-line value. setText fills all three and sets the divider flag, and onDraw paints a
 * one-pixel line under the row when that flag is set.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** Row with a check box, a text and an optional value at the end. */
public class CheckBoxCell extends LinearLayout {

    private final CheckBox checkBox;
    private final TextView textView;
    private final TextView valueTextView;
    private final Paint dividerPaint = new Paint();
    private boolean needDivider;

    public CheckBoxCell(Context context, int type) {
        this(context, type, null);
    }

    /** type 1 is for dialogs and uses the dialog text colours; other types use the list colours. */
    public CheckBoxCell(Context context, int type, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        boolean dialog = type == 1;
        // A LinearLayout skips onDraw by default, so without this the divider would never be
        // painted.
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(AndroidUtilities.dp(50));
        // The start padding is 8dp in dialogs and 13dp elsewhere; the end padding is 21dp for
        // both.
        setPadding(AndroidUtilities.dp(dialog ? 8 : 13), 0, AndroidUtilities.dp(21), 0);
        dividerPaint.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        checkBox = new CheckBox(context);
        // The box takes no clicks or focus, so taps reach the row and the caller changes the box
        // through setChecked or setText.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 0, 8, 0));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(dialog ? Theme.key_dialogTextBlack : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the text whatever width the box and the value leave, so a
        // long value makes the text ellipsize instead of overlapping.
        addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView.setTextColor(Theme.getColor(dialog ? Theme.key_dialogTextBlue : Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
        valueTextView.setSingleLine(true);
        addView(valueTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 8, 0, 0, 0));
    }

    public void setText(CharSequence text, String value, boolean checked, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        // A null or empty value is set to GONE, so it takes no width and the text can reach the
        // end padding.
        valueTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        checkBox.setChecked(checked);
        needDivider = divider;
        invalidate();
    }

    /** The box animates its change only when animated is true. */
    public void setChecked(boolean checked, boolean animated) {
        checkBox.setChecked(checked);
        // Jumping the drawables ends the check transition at once, so the new state shows with no
        // animation.
        if (!animated) checkBox.jumpDrawablesToCurrentState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the children are dimmed to half alpha; the row itself keeps full alpha, so the
        // divider does not fade.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line starts at the text's left edge, so it runs under the text but not under the
        // box.
        if (needDivider) canvas.drawRect(textView.getLeft(), getHeight() - 1, getWidth(), getHeight(), dividerPaint);
    }
}
