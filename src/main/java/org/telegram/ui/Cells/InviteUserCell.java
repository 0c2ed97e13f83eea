/*
 * Renders a phone book contact as a row fixed at 64dp: a round avatar drawn from the contact's id
 * and names, a display name and the first phone number. setUser rebuilds all three from the
 * contact record on every call, so a reused row never keeps the previous contact's avatar or
 * number. The optional name argument replaces the formatted first and last name.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/** A phone book entry that is not on the server: initials, name and first phone number. */
public class InviteUserCell extends FrameLayout {
    private final BackupImageView avatar;
    private final TextView name, phone;

    public InviteUserCell(Context context) {
        super(context);
        avatar = new BackupImageView(context);
        // A radius of half the 46dp size makes the avatar a circle.
        avatar.setRoundRadius(AndroidUtilities.dp(23));
        addView(avatar, LayoutHelper.createFrame(46, 46, Gravity.LEFT | Gravity.CENTER_VERTICAL, 7, 0, 0, 0));
        name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        name.setTypeface(AndroidUtilities.bold());
        name.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Name and phone both start 68dp from the left, past the avatar. They sit 12dp and 34dp
        // from the top inside the 64dp row.
        addView(name, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 68, 12, 16, 0));
        phone = new TextView(context);
        phone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        phone.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        phone.setSingleLine(true);
        addView(phone, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 68, 34, 16, 0));
    }

    /** Shows the entry; name, when given, replaces the phone book name. */
    public void setUser(ContactsController.Contact contact, CharSequence name) {
        String full = ContactsController.formatName(contact.first_name, contact.last_name);
        // A null name falls back to the formatted first and last name.
        this.name.setText(name != null ? name : full);
        // An empty phone list shows an empty line instead of failing on get(0).
        phone.setText(contact.phones.isEmpty() ? "" : contact.phones.get(0));
        AvatarDrawable drawable = new AvatarDrawable();
        // The avatar drawable is built only from the contact id and names; no photo is loaded.
        drawable.setInfo(contact.contact_id, contact.first_name, contact.last_name);
        avatar.setImageDrawable(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to 64dp whatever the parent offers, which fits the fixed top
        // offsets of the two texts.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(64), MeasureSpec.EXACTLY));
    }
}
