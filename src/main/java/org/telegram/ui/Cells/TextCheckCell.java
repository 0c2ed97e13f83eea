/*
 * Lays out a row with a title, an optional gray description and a switch that only displays state.
 * It draws a bottom divider at the same side padding given to the constructor. Three constructors
 * delegate to the full one, defaulting the padding to 21dp and the resources provider to null.
 * setTextAndCheck is the form of setTextAndValueAndCheck without a description. setChecked and
 * isChecked write and read the switch directly, and setEnabled dims every child.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** Row with a title, an optional description below it and a switch at the end. */
public class TextCheckCell extends LinearLayout {

    /**
     * Side padding in dp, kept so onDraw can start the divider at the same inset.
     */
    private final int padding;
    private final TextView textView;
    private final TextView valueTextView;
    private final Switch checkBox;
    private final Paint dividerPaint = new Paint();
    private boolean needDivider;

    public TextCheckCell(Context context) {
        this(context, 21, null);
    }

    /** padding is the side padding in dp. */
    public TextCheckCell(Context context, int padding) {
        this(context, padding, null);
    }

    public TextCheckCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        this(context, 21, resourcesProvider);
    }

    public TextCheckCell(Context context, int padding, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.padding = padding;
        // Lets onDraw run so the divider is drawn.
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(AndroidUtilities.dp(50));
        setPadding(AndroidUtilities.dp(padding), AndroidUtilities.dp(6), AndroidUtilities.dp(padding), AndroidUtilities.dp(6));
        dividerPaint.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // The text column takes all the width the switch leaves.
        addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(textView);

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        valueTextView.setVisibility(GONE);
        texts.addView(valueTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));

        checkBox = new Switch(context);
        // The switch cannot toggle itself; its state changes only through setChecked and the text
        // setters.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 12, 0, 0, 0));
    }

    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider) {
        setTextAndValueAndCheck(text, null, checked, false, divider);
    }

    /** multiline lets the description wrap instead of ending with an ellipsis. */
    public void setTextAndValueAndCheck(CharSequence text, CharSequence value, boolean checked, boolean multiline, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        // A null or empty value hides the description, leaving the title alone beside the switch.
        valueTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        // Both wrap settings are set on every call, so a reused row does not keep the previous
        // mode. multiline turns off single-line and the ellipsis together.
        valueTextView.setSingleLine(!multiline);
        valueTextView.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
        checkBox.setChecked(checked);
        needDivider = divider;
        invalidate();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only direct children change alpha, to 0.5 when disabled; the divider drawn in onDraw
        // keeps its full colour.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With the default padding of 21, the divider starts 21dp from the left, under the title.
        if (needDivider) canvas.drawRect(AndroidUtilities.dp(padding), getHeight() - 1, getWidth(), getHeight(), dividerPaint);
    }
}
