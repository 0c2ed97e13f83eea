/*
 * Builds a horizontal choice row. Its radio button only displays state: the button is neither
 * clickable nor focusable, and the caller sets the checked value through the setters.
 * setTextAndValue is the one-line form of setTextAndText2AndValue, which shows the second line
 * only when it has text.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** Choice row for dialogs: a radio button, a text and an optional second line. */
public class RadioColorCell extends LinearLayout {

    private final RadioButton radioButton;
    private final TextView textView;
    private final TextView text2View;

    public RadioColorCell(Context context) {
        this(context, null);
    }

    public RadioColorCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        // The row is at least 50dp tall; a visible second line can make it taller.
        setMinimumHeight(AndroidUtilities.dp(50));
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(6), AndroidUtilities.dp(21), AndroidUtilities.dp(6));

        radioButton = new RadioButton(context);
        // The button cannot toggle itself, so its checked state changes only through the setters.
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        addView(radioButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 0, 12, 0));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 gives the text column all the width the radio button leaves.
        addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        texts.addView(textView);

        text2View = new TextView(context);
        text2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text2View.setTextColor(Theme.getColor(Theme.key_dialogTextGray, resourcesProvider));
        text2View.setVisibility(GONE);
        texts.addView(text2View);
    }

    public void setTextAndValue(CharSequence text, boolean checked) {
        setTextAndText2AndValue(text, null, checked);
    }

    public void setTextAndText2AndValue(CharSequence text, CharSequence text2, boolean checked) {
        textView.setText(text);
        text2View.setText(text2);
        // Null and empty both hide the second line, so the first line is centred beside the button
        // on its own.
        text2View.setVisibility(TextUtils.isEmpty(text2) ? GONE : VISIBLE);
        radioButton.setChecked(checked);
    }
}
