/*
 * Builds a horizontal settings row at least 50dp tall: an optional 24dp tinted icon, a title that
 * takes the spare width, and a blue value at the end, over an optional bottom divider. Every
 * public setter passes through setTextAndValue, which fills the texts, hides the icon and records
 * the divider. setTextAndIcon then shows the icon again for a non-zero resource, so it has to run
 * after that reset. onDraw reads the icon's visibility to choose where the divider starts.
 * setEnabled dims all children together.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** Settings row: an optional icon, a title and a value at the end. */
public class TextSettingsCell extends LinearLayout {

    /**
     * Side padding in dp, kept after construction because onDraw needs it to compute the divider
     * inset.
     */
    private final int padding;
    private final ImageView imageView;
    private final TextView textView;
    private final TextView valueTextView;
    private final Paint dividerPaint = new Paint();
    private boolean needDivider;

    public TextSettingsCell(Context context) {
        // Defaults to 21dp sides and a null resources provider.
        this(context, 21, null);
    }

    /** padding is the side padding in dp. */
    public TextSettingsCell(Context context, int padding, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.padding = padding;
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(AndroidUtilities.dp(50));
        setPadding(AndroidUtilities.dp(padding), 0, AndroidUtilities.dp(padding), 0);
        dividerPaint.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider), PorterDuff.Mode.SRC_IN);
        imageView.setVisibility(GONE);
        // A 24x24dp icon with a 26dp gap before the title; it stays GONE until setTextAndIcon
        // gives it a non-zero resource.
        addView(imageView, LayoutHelper.createLinear(24, 24, 0, 0, 26, 0));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take whatever the value leaves over, ellipsizing
        // instead of pushing the value off the row.
        addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
        valueTextView.setSingleLine(true);
        valueTextView.setEllipsize(TextUtils.TruncateAt.END);
        // The 8dp start margin keeps the value apart from a long title.
        addView(valueTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 8, 0, 0, 0));
    }

    public void setText(CharSequence text, boolean divider) {
        setTextAndValue(text, null, divider);
    }

    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        // A null or empty value is GONE, so the weighted title stretches across the whole row.
        valueTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        // Every text update hides the icon; setTextAndIcon re-shows it afterwards, and rows reused
        // for plain text lose a stale icon.
        imageView.setVisibility(GONE);
        setDivider(divider);
    }

    public void setTextAndIcon(CharSequence text, int icon, boolean divider) {
        setTextAndValue(text, null, divider);
        imageView.setImageResource(icon);
        // The resource is set even when it is 0; the visibility alone decides whether an icon
        // shows.
        imageView.setVisibility(icon == 0 ? GONE : VISIBLE);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The alpha goes on the children rather than the row: 0.5 when disabled, back to 1 when
        // enabled.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setAlpha(enabled ? 1f : 0.5f);
    }

    private void setDivider(boolean divider) {
        needDivider = divider;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!needDivider) return;
        // With an icon the divider starts after it: padding + 24 icon + 26 gap = padding + 50dp,
        // for example 71dp with the default 21. Without an icon it starts at the text, at 21dp.
        int inset = AndroidUtilities.dp(imageView.getVisibility() == VISIBLE ? padding + 50 : padding);
        canvas.drawRect(inset, getHeight() - 1, getWidth(), getHeight(), dividerPaint);
    }
}
