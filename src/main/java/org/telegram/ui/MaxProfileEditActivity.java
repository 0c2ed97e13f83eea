/*
 * Edits either the account's own profile (first name, last name, bio) or one contact's first and
 * last name, chosen by whether a route was passed in. createView builds a vertical form prefilled
 * from the account that MaxAccounts has loaded. The done button calls save, which checks the first
 * name and then sends a profile update or an "UPDATE" contact request through MaxAccounts. The
 * saving flag blocks a second request until the callback clears it; the callback then either
 * reports the failure through MaxUi or closes the screen.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxModels;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

final class MaxProfileEditActivity extends BaseFragment {
    /**
     * bio is created only when route is null, so it stays null in contact mode, and save reads it
     * only on that branch.
     */
    private EditTextBoldCursor first, last, bio;
    private final String account;
    private final LinkedContacts.Route route;
    /**
     * Set just before a request is sent and cleared by its callback; while it is true, further
     * done taps do nothing.
     */
    private boolean saving;

    MaxProfileEditActivity(String account, LinkedContacts.Route route) {
        this.account = account;
        this.route = route;
    }

    @Override public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(route == null ? R.string.MaxEditProfile : R.string.EditContact));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.createMenu().addItem(1, R.drawable.ic_ab_done);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override public void onItemClick(int id) {
                // -1 comes from the back button set above, and 1 is the done item added to the
                // menu.
                if (id == -1) finishFragment();
                else if (id == 1) save();
            }
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(20), AndroidUtilities.dp(24), 0);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        MaxModels.Account current = MaxAccounts.get().account(account);
        // contact is null when there is no route, the account is not loaded, or the peer is not in
        // the contact map. The name fields then take the account's own names when there is no
        // route, or "" when there is a route or no account.
        MaxModels.Contact contact = route == null || current == null ? null : current.contacts.get(route.peer);
        // Example: with no route and a loaded account whose first name is "Ann", the field shows
        // "Ann"; with a route whose peer is missing from the contact map, it starts empty.
        first = field(root, LocaleController.getString(R.string.FirstName), contact == null ? current == null || route != null ? "" : current.first : contact.first);
        last = field(root, LocaleController.getString(R.string.LastName), contact == null ? current == null || route != null ? "" : current.last : contact.last);
        // The bio field exists only in own-profile mode, and it may wrap to at most four visible
        // lines.
        if (route == null) {
            bio = field(root, LocaleController.getString(R.string.UserBio), current == null ? "" : current.description);
            bio.setSingleLine(false);
            bio.setMaxLines(4);
        }
        return fragmentView = root;
    }

    /**
     * Each field is appended to root in call order, so the form shows first name, last name and
     * then bio, each single-line and 64dp tall.
     */
    private EditTextBoldCursor field(LinearLayout root, String hint, String value) {
        EditTextBoldCursor field = new EditTextBoldCursor(root.getContext());
        field.setTextSize(18);
        field.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        field.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        field.setHint(hint);
        field.setText(value);
        field.setSingleLine(true);
        root.addView(field, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 64));
        return field;
    }

    private void save() {
        if (saving) return;
        // Only the first name is required, and whitespace-only input is rejected, since "  " trims
        // to empty; the error text reuses the field's label.
        if (first.getText().toString().trim().isEmpty()) {
            first.setError(LocaleController.getString(R.string.FirstName));
            return;
        }
        saving = true;
        // saving is cleared on both outcomes, so after a failure the user can tap done again.
        MaxConnection.Callback done = (json, failure) -> {
            saving = false;
            if (failure != null) MaxUi.error(this, failure);
            else finishFragment();
        };
        MaxAccounts manager = MaxAccounts.get();
        // The raw, untrimmed texts are sent. bio is non-null here because it was created for the
        // null-route case.
        if (route == null) manager.profile(account, first.getText().toString(), last.getText().toString(), bio.getText().toString(), done);
        else manager.contact(account, route.peer, "UPDATE", first.getText().toString(), last.getText().toString(), done);
    }
}
