/*
 * Builds a gray band of fixed height that holds one bold, single-line title, cut with an ellipsis
 * when it is too wide. The one-argument constructor passes a null resources provider to the full
 * one. Colours are fixed when the cell is built, and setText only swaps the label's text.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** Narrow gray bar with a section title, used between groups of results. */
public class GraySectionCell extends FrameLayout {

    private final TextView textView;

    public GraySectionCell(Context context) {
        this(context, null);
    }

    public GraySectionCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        // Height is fixed at 32 and the width fills the parent. The 16dp side padding sits on the
        // label, not on the frame, so the gray background still reaches both edges.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 32));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
