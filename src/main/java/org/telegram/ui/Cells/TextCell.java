/*
 * Lays out a row with an optional icon, a text that takes the remaining width and an optional
 * value, and draws a one-pixel divider along the bottom when asked. setTextAndIcon and
 * setTextAndValueAndColorfulIcon both go through setTextAndValueAndIcon, which resets the icon's
 * background and tint on every call. The colourful variant then overrides those two.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** Row with an icon, a text and an optional value at the end. */
public class TextCell extends LinearLayout {

    private final ImageView imageView;
    private final TextView textView;
    private final TextView valueTextView;
    private final Paint dividerPaint = new Paint();
    private boolean needDivider;

    public TextCell(Context context) {
        super(context);
        // A LinearLayout skips onDraw by default, and the divider is drawn there.
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(AndroidUtilities.dp(50));
        setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), 0);
        dividerPaint.setColor(Theme.getColor(Theme.key_windowBackgroundGray));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        // The 28dp icon slot has a 22dp gap after it.
        addView(imageView, LayoutHelper.createLinear(28, 28, 0, 0, 22, 0));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the text whatever space the icon and the value leave, so a
        // long text is cut by the ellipsis before the value is squeezed.
        addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        valueTextView.setSingleLine(true);
        valueTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(valueTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 8, 0, 0, 0));
    }

    public void setTextAndIcon(CharSequence text, int icon, boolean divider) {
        setTextAndValueAndIcon(text, null, icon, divider);
    }

    public void setTextAndValueAndIcon(CharSequence text, CharSequence value, int icon, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        // A null or empty value hides the value view, so the text can run to the end.
        valueTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        imageView.setImageResource(icon);
        // Icon 0 hides the slot and its margin, pulling the text back to the start padding.
        imageView.setVisibility(icon == 0 ? GONE : VISIBLE);
        // The background and tint are reset on every call, so a reused row that once showed a
        // colourful icon goes back to the plain gray one.
        imageView.setBackground(null);
        imageView.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon), PorterDuff.Mode.SRC_IN);
        needDivider = divider;
        invalidate();
    }

    /** Like setTextAndValueAndIcon, with a white icon on a rounded square shaded from color1 to color2. */
    public void setTextAndValueAndColorfulIcon(CharSequence text, CharSequence value, boolean animated, int icon, int color1, int color2, boolean divider) {
        // The plain setup runs first, then the null background and gray tint it set are replaced.
        setTextAndValueAndIcon(text, value, icon, divider);
        // The gradient runs from color1 at the top-left to color2 at the bottom-right.
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color1, color2});
        background.setCornerRadius(AndroidUtilities.dp(8));
        imageView.setBackground(background);
        imageView.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The divider starts at 71dp when the icon is shown (21dp padding, 28dp icon and 22dp gap)
        // and at 21dp without it, so it lines up with the text.
        if (needDivider) canvas.drawRect(AndroidUtilities.dp(imageView.getVisibility() == VISIBLE ? 71 : 21), getHeight() - 1, getWidth(), getHeight(), dividerPaint);
    }
}
