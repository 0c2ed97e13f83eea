/*
 * Builds one popup menu row: an icon on the left, one line of text cut with an ellipsis, and a
 * check box on the right only when needCheck is passed, with theme colours read once at
 * construction. setTextAndIcon fills the row later, and setChecked drives the box.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/** One row of a popup menu: an icon, a text and, for toggles, a check box on the right. */
public class ActionBarMenuSubItem extends FrameLayout {

    private final ImageView imageView;
    private final TextView textView;
    /**
     * Null unless needCheck was true; setChecked depends on this to do nothing for plain rows.
     */
    private CheckBox checkView;

    public ActionBarMenuSubItem(Context context, boolean needCheck, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setBackground(Theme.getSelectorDrawable(false, resourcesProvider));
        setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setColorFilter(Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, resourcesProvider), PorterDuff.Mode.SRC_IN);
        addView(imageView, new LayoutParams(AndroidUtilities.dp(24), LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        textView = new TextView(context);
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuItem, resourcesProvider));
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Moves the text past the icon column; setTextAndIcon sets this to 0 when the row has no
        // icon.
        textParams.leftMargin = AndroidUtilities.dp(43);
        // Ends long text before the check box, so the ellipsis does not fall under it.
        if (needCheck) textParams.rightMargin = AndroidUtilities.dp(34);
        addView(textView, textParams);
        if (needCheck) {
            checkView = new CheckBox(context);
            // The box only shows state; it takes no clicks or focus, so a tap on it reaches the
            // row.
            checkView.setClickable(false);
            checkView.setFocusable(false);
            addView(checkView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }
    }

    public void setTextAndIcon(CharSequence text, int icon) {
        textView.setText(text);
        if (icon != 0) imageView.setImageResource(icon);
        // Icon 0 means no icon: the view is GONE and the margin below drops to 0, so the text
        // starts at the row padding.
        imageView.setVisibility(icon != 0 ? VISIBLE : GONE);
        ((LayoutParams) textView.getLayoutParams()).leftMargin = icon != 0 ? AndroidUtilities.dp(43) : 0;
        // Changing the existing layout params does not trigger a layout by itself, so a layout is
        // requested here.
        textView.requestLayout();
    }

    public void setChecked(boolean checked) {
        if (checkView != null) checkView.setChecked(checked);
    }
}
