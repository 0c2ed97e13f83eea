package org.telegram.ui.Components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.ActionBar.Theme;

/** The chat's bar in the action bar: its avatar, title and subtitle. */
public class ChatAvatarContainer extends FrameLayout {

    public final BackupImageView avatarImageView;
    private final SimpleTextView titleTextView;
    private final SimpleTextView subtitleTextView;
    private final BaseFragment parentFragment;

    public ChatAvatarContainer(Context context, BaseFragment fragment, boolean needTime, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        parentFragment = fragment;
        avatarImageView = new BackupImageView(context);
        avatarImageView.setRoundRadius(AndroidUtilities.dp(21));
        addView(avatarImageView, LayoutHelper.createFrame(42, 42, Gravity.LEFT | Gravity.TOP, 0, 7, 0, 0));
        titleTextView = new SimpleTextView(context);
        titleTextView.setTextSize(18);
        titleTextView.setTypeface(AndroidUtilities.bold());
        titleTextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle, resourcesProvider));
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 24, Gravity.LEFT | Gravity.TOP, 54, 6, 0, 0));
        subtitleTextView = new SimpleTextView(context);
        subtitleTextView.setTextSize(14);
        subtitleTextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubtitle, resourcesProvider));
        addView(subtitleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 54, 30, 0, 0));
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
    }

    /** An empty subtitle leaves the title alone, centred in the bar. */
    public void setSubtitle(CharSequence subtitle) {
        subtitleTextView.setText(subtitle);
        boolean empty = subtitle == null || subtitle.length() == 0;
        LayoutParams params = (LayoutParams) titleTextView.getLayoutParams();
        params.topMargin = AndroidUtilities.dp(empty ? 16 : 6);
        titleTextView.setLayoutParams(params);
    }

    public SimpleTextView getTitleTextView() {
        return titleTextView;
    }

    public SimpleTextView getSubtitleTextView() {
        return subtitleTextView;
    }

    public BackupImageView getAvatarImageView() {
        return avatarImageView;
    }
}
