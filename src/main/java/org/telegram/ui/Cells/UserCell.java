package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Row for a person: round avatar, name and status line, with an optional check box at the end.
 * The setters that fill it from a user object come with the user model.
 */
public class UserCell extends FrameLayout {

    private final int padding;
    private final int checkBoxType;
    private final BackupImageView avatarImageView;
    private final TextView nameTextView;
    private final TextView statusTextView;
    private final CheckBox checkBox;
    private int currentAccount = UserConfig.selectedAccount;
    private int callCellStyle = -1;

    /**
     * @param padding  extra start padding in dp
     * @param checkBox 0: no check box; 1: a check box shown while checked; 2: a check box always shown
     * @param admin    reserves nothing yet: the admin rank comes with the user model
     */
    public UserCell(Context context, int padding, int checkBox, boolean admin) {
        super(context);
        this.padding = padding;
        this.checkBoxType = checkBox;
        avatarImageView = new BackupImageView(context);
        avatarImageView.setRoundRadius(AndroidUtilities.dp(23));
        addView(avatarImageView, LayoutHelper.createFrame(46, 46, Gravity.LEFT | Gravity.CENTER_VERTICAL, 7 + padding, 0, 0, 0));

        nameTextView = new TextView(context);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameTextView.setTypeface(AndroidUtilities.bold());
        nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 68 + padding, 12, 56, 0));

        statusTextView = new TextView(context);
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        statusTextView.setSingleLine(true);
        statusTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(statusTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 68 + padding, 34, 56, 0));

        this.checkBox = new CheckBox(context);
        this.checkBox.setClickable(false);
        this.checkBox.setFocusable(false);
        this.checkBox.setVisibility(checkBox == 2 ? VISIBLE : GONE);
        addView(this.checkBox, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 12, 0));
    }

    /** Account whose data the row shows. */
    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    /**
     * Switches to the compact look of call and contact lists: a 56dp row with a 42dp avatar and
     * the texts moved up accordingly. style is kept for the setters that fill the row.
     */
    public void setCallCellStyle(int style) {
        callCellStyle = style;
        int avatar = 42;
        avatarImageView.setRoundRadius(AndroidUtilities.dp(avatar / 2f));
        avatarImageView.setLayoutParams(LayoutHelper.createFrame(avatar, avatar, Gravity.LEFT | Gravity.CENTER_VERTICAL, 9 + padding, 0, 0, 0));
        nameTextView.setLayoutParams(LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 64 + padding, 8, 56, 0));
        statusTextView.setLayoutParams(LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 64 + padding, 29, 56, 0));
        requestLayout();
    }

    /**
     * Shows user: name (or the user's name), status (or the phone number) and the avatar with
     * the user's initials; resId is an icon in place of the avatar when not 0.
     */
    public void setData(TLRPC.User user, CharSequence name, CharSequence status, int resId) {
        String fullName = user == null ? "" : ((user.first_name == null ? "" : user.first_name) + " " + (user.last_name == null ? "" : user.last_name)).trim();
        nameTextView.setText(name != null ? name : fullName);
        statusTextView.setText(status != null ? status : user != null && user.phone != null && !user.phone.isEmpty() ? "+" + user.phone : "");
        if (resId != 0) {
            avatarImageView.setImageDrawable(getContext().getDrawable(resId));
        } else {
            AvatarDrawable avatar = new AvatarDrawable();
            if (user != null) avatar.setInfo(user.id, user.first_name, user.last_name);
            avatarImageView.setImageDrawable(avatar);
        }
    }

    public void setChecked(boolean checked, boolean animated) {
        if (checkBoxType == 0) return;
        checkBox.setChecked(checked);
        if (!animated) checkBox.jumpDrawablesToCurrentState();
        if (checkBoxType == 1) checkBox.setVisibility(checked ? VISIBLE : GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(callCellStyle >= 0 ? 56 : 64), MeasureSpec.EXACTLY));
    }
}
