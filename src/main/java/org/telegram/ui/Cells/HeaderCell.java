/*
 * Shows one bold, single-line section title in the theme's blue header colour, cut with an
 * ellipsis when it is too long. The height is the text plus 15dp of top padding and 6dp of bottom
 * padding, so the title sits closer to the content below than to the content above. setText
 * changes only the text.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** Section title in the accent colour. */
public class HeaderCell extends FrameLayout {

    private final TextView textView;

    public HeaderCell(Context context) {
        this(context, null);
    }

    public HeaderCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader, resourcesProvider));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The 21dp side padding matches the default inset of TextCell, TextCheckCell and
        // TextDetailCell.
        textView.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(15), AndroidUtilities.dp(21), AndroidUtilities.dp(6));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
