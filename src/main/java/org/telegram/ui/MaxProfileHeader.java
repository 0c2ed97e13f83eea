/*
 * Header view with a round avatar, a bold name, a gray status line and a row of equal-width action
 * buttons. update sets the text and puts in a letter placeholder when the person changes or no
 * image is left. It then stores the image source, asks MaxMedia for the avatar and empties the
 * action row, so callers add buttons with action after each update. The stored owner and URL let
 * retryAvatar request the image again, which onAttachedToWindow does whenever the view is
 * attached.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.max.MaxMedia;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

final class MaxProfileHeader extends LinearLayout {
    private final BackupImageView avatar;
    private final TextView title, status;
    private final LinearLayout actions;
    /**
     * imageKey holds "account:id" from the last update, and placeholderName holds the name drawn
     * in the current placeholder; empty strings mean nothing has been set yet.
     */
    private String imageKey = "", imageOwner = "", imageUrl = "", placeholderName = "";

    MaxProfileHeader(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(12));
        LinearLayout identity = new LinearLayout(context);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        identity.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        avatar = new BackupImageView(context);
        // A radius of half the 88dp size makes the avatar a circle.
        avatar.setRoundRadius(AndroidUtilities.dp(44));
        identity.addView(avatar, LayoutHelper.createLinear(88, 88));
        LinearLayout names = new LinearLayout(context);
        names.setOrientation(VERTICAL);
        title = MaxUi.text(context, "", 24);
        title.setTypeface(AndroidUtilities.bold());
        title.setMaxLines(3);
        names.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        status = MaxUi.text(context, "", 14);
        status.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        names.addView(status, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 6f, 0f, 0f));
        // Zero width with weight 1 gives the names column all the width left after the avatar,
        // with a 16dp gap between them.
        identity.addView(names, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 16, 0, 0, 0));
        addView(identity, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        actions = new LinearLayout(context);
        actions.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10), 0);
        addView(actions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests the avatar again from the last stored URL each time the header is attached.
        retryAvatar();
    }

    void retryAvatar() {
        // An empty URL means there is no image, so the placeholder stays.
        if (!imageUrl.isEmpty()) MaxMedia.avatar(imageOwner, avatar, imageUrl);
    }

    void update(String account, long id, String name, String line, String image, boolean ready) {
        // A ready flag appends a check mark to the name.
        title.setText(name + (ready ? " ✓" : ""));
        status.setText(line);
        // Identifies the person across updates; for example, account "a" with id 42 gives "a:42".
        String key = account + ":" + id;
        // A null image is normalized to empty so that the comparisons below treat both the same
        // way.
        if (image == null) image = "";
        // && binds tighter than ||. The placeholder is rebuilt when the key changes, or when there
        // is no image and either an image was shown before or the name changed. Same key, same
        // name and still no image keeps the existing placeholder; a renamed contact without an
        // image gets new initials.
        if (!imageKey.equals(key) || image.isEmpty() && (!imageUrl.isEmpty() || !placeholderName.equals(name))) {
            MaxMedia.clearAvatar(avatar);
            AvatarDrawable drawable = new AvatarDrawable();
            drawable.setInfo(id, name, null);
            avatar.setImageDrawable(drawable);
            placeholderName = name;
        }
        imageKey = key;
        imageOwner = account;
        imageUrl = image;
        // The image is requested on every update, even when the key is unchanged.
        retryAvatar();
        // Buttons from the previous update are dropped, so callers must call action again after
        // each update.
        actions.removeAllViews();
    }

    /**
     * Appends one icon-and-label button. Zero width with weight 1 makes all buttons share the row
     * equally; four buttons each get a quarter, minus the 4dp margins on each side.
     */
    void action(int icon, String label, Runnable click) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        item.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_windowBackgroundGray), Theme.getColor(Theme.key_listSelector)));
        ImageView image = new ImageView(getContext());
        image.setImageResource(icon);
        image.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        item.addView(image, LayoutHelper.createLinear(24, 24));
        TextView text = MaxUi.text(getContext(), label, 12);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        text.setMaxLines(2);
        item.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 5f, 0f, 0f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        actions.addView(item, params);
        item.setContentDescription(label);
        item.setOnClickListener(v -> click.run());
    }
}
