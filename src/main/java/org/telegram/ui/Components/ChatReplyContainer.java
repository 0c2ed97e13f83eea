package org.telegram.ui.Components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.ActionBar.Theme;

/**
 * The preview of the message being replied to: an icon, an optional thumbnail, the name and the
 * text. It holds two layouts so that a new target can replace the old one with a crossfade.
 */
public class ChatReplyContainer extends FrameLayout {

    /** One preview: what the caller fills in for the current target. */
    public class Layout extends FrameLayout {
        public boolean active;
        public final ImageView icon;
        public final BackupImageView image;
        public final SimpleTextView name;
        public final SimpleTextView obj;
        public final SimpleTextView objHint;

        Layout(Context context) {
            super(context);
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            addView(icon, LayoutHelper.createFrame(52, 46, Gravity.LEFT | Gravity.TOP, 0, 1, 0, 0));
            image = new BackupImageView(context);
            image.setVisibility(GONE);
            addView(image, LayoutHelper.createFrame(34, 34, Gravity.LEFT | Gravity.TOP, 52, 7, 0, 0));
            name = new SimpleTextView(context);
            name.setTextSize(14);
            name.setTypeface(AndroidUtilities.bold());
            addView(name, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.LEFT | Gravity.TOP, 52, 6, 0, 0));
            obj = new SimpleTextView(context);
            obj.setTextSize(14);
            addView(obj, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.LEFT | Gravity.TOP, 52, 24, 0, 0));
            objHint = new SimpleTextView(context);
            objHint.setTextSize(14);
            objHint.setVisibility(GONE);
            addView(objHint, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.LEFT | Gravity.TOP, 52, 24, 0, 0));
            updateColors();
        }

        public void updateColors() {
            icon.setColorFilter(Theme.getColor(Theme.key_chat_replyPanelIcons, resourcesProvider));
            name.setTextColor(Theme.getColor(Theme.key_chat_inReplyNameText, resourcesProvider));
            obj.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            objHint.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
        }
    }

    private final Theme.ResourcesProvider resourcesProvider;
    private final Layout[] layouts = new Layout[2];
    private int current;

    public ChatReplyContainer(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        for (int i = 0; i < 2; i++) {
            layouts[i] = new Layout(context);
            addView(layouts[i], LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        layouts[1].setVisibility(GONE);
    }

    public Layout current() {
        return layouts[current];
    }

    /** Makes the other layout current: the old one slides up and fades out as the new one comes in. */
    public void switchLayouts() {
        Layout old = layouts[current];
        current = 1 - current;
        Layout next = layouts[current];
        old.active = false;
        old.animate().cancel();
        next.animate().cancel();
        old.animate().alpha(0f).translationY(-AndroidUtilities.dp(12)).setDuration(200).withEndAction(() -> {
            if (!old.active) old.setVisibility(GONE);
            old.setTranslationY(0);
        }).start();
        next.setVisibility(VISIBLE);
        next.setAlpha(0f);
        next.setTranslationY(AndroidUtilities.dp(12));
        next.animate().alpha(1f).translationY(0).setDuration(200).start();
    }
}
