package org.telegram.ui;

import android.content.Context;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

/** View helpers shared by the MAX screens. */
public final class MaxUi {
    private MaxUi() {
    }

    /** A text view in the theme's text color; size is in sp. */
    public static TextView text(Context context, String text, int size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        return view;
    }
}
