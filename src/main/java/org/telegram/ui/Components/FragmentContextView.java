package org.telegram.ui.Components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

/** The bar above a chat that shows a running or joinable call: tap to open it, a button to mute. */
public class FragmentContextView extends FrameLayout {
    private final TextView title;
    private final TextView subtitle;
    private final ImageView mute;
    private Runnable open;
    private Runnable muteAction;

    private FragmentContextView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault, resourcesProvider));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        title.setTextSize(14);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle, resourcesProvider));
        texts.addView(title);
        subtitle = new TextView(context);
        subtitle.setTextSize(12);
        subtitle.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubtitle, resourcesProvider));
        texts.addView(subtitle);
        addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 16, 6, 56, 6));
        mute = new ImageView(context);
        mute.setScaleType(ImageView.ScaleType.CENTER);
        mute.setOnClickListener(v -> {
            if (muteAction != null) muteAction.run();
        });
        addView(mute, LayoutHelper.createFrame(48, 48, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        setOnClickListener(v -> {
            if (open != null) open.run();
        });
        setVisibility(GONE);
    }

    public static FragmentContextView createOfflineCall(Context context, BaseFragment fragment, Theme.ResourcesProvider resourcesProvider) {
        return new FragmentContextView(context, resourcesProvider);
    }

    /** Shows or hides the bar; mute is null when the user can't toggle the microphone. */
    public void setOfflineCall(boolean shown, boolean active, boolean muted, String titleText, String subtitleText, Runnable openAction, Runnable muteToggle) {
        open = openAction;
        muteAction = muteToggle;
        title.setText(titleText);
        subtitle.setText(subtitleText);
        mute.setVisibility(muteToggle == null ? View.GONE : View.VISIBLE);
        mute.setImageResource(muted ? R.drawable.calls_unmute : R.drawable.msg_unmute);
        setVisibility(shown ? VISIBLE : GONE);
    }
}
