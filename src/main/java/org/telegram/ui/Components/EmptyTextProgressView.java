package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** Placeholder for an empty list: a centred message, or a spinner while results are loading. */
public class EmptyTextProgressView extends FrameLayout {

    private final TextView textView;
    private final RadialProgressView progressView;

    public EmptyTextProgressView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(AndroidUtilities.dp(20), 0, AndroidUtilities.dp(20), 0);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        progressView = new RadialProgressView(context);
        progressView.setVisibility(GONE);
        addView(progressView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void showTextView() {
        textView.setVisibility(VISIBLE);
        progressView.setVisibility(GONE);
    }

    public void showProgress() {
        textView.setVisibility(GONE);
        progressView.setVisibility(VISIBLE);
    }
}
