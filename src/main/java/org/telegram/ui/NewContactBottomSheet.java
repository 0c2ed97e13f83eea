/*
 * Bottom sheet that imports one contact into an account and opens a chat with it. save checks the
 * fields, sends a contacts.importContacts request holding one contact, and handles the answer on
 * the UI thread. If the server returns no user for the number, an alert shows the server error or
 * NumberUnknown. Otherwise the user is stored and added to contacts, the sheet is dismissed, and a
 * ChatActivity opens on the parent fragment. The importing flag blocks a second request until the
 * first answers.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.PhoneFormat.PhoneFormat;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Adds a contact to an account: first and last name and a phone number, imported on the server.
 * When the number belongs to a user, that user joins the account's contacts and their chat opens.
 */
public class NewContactBottomSheet extends BottomSheet {
    /**
     * Gives the theme resource provider, shows the alerts and presents the chat.
     */
    private final BaseFragment parent;
    /**
     * The account whose connection, storage and contacts get the import.
     */
    private final int currentAccount;
    private final EditTextBoldCursor firstName, lastName, phone;
    private final TextView done;
    /**
     * True from sending the request until its answer is handled on the UI thread.
     */
    private boolean importing;

    public NewContactBottomSheet(BaseFragment parent, Context context) {
        // Uses the parent fragment's account.
        this(parent, context, parent.getCurrentAccount());
    }

    public NewContactBottomSheet(BaseFragment parent, Context context, int account) {
        super(context, true, parent.getResourceProvider());
        this.parent = parent;
        currentAccount = account;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        TextView title = new TextView(context);
        title.setText(LocaleController.getString(R.string.AddContact));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, parent.getResourceProvider()));
        content.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 8));
        firstName = field(context, R.string.FirstName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        content.addView(firstName, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        lastName = field(context, R.string.LastName, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        content.addView(lastName, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        phone = field(context, R.string.PhoneNumber, InputType.TYPE_CLASS_PHONE);
        content.addView(phone, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        done = new TextView(context);
        done.setText(LocaleController.getString(R.string.AddContact));
        done.setGravity(Gravity.CENTER);
        done.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        done.setTypeface(AndroidUtilities.bold());
        done.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        done.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        done.setOnClickListener(v -> save());
        content.addView(done, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 16, 0, 0));
        setCustomView(content);
    }

    /**
     * Single-line input themed with the parent's resource provider; the hint is a string resource
     * id.
     */
    private EditTextBoldCursor field(Context context, int hint, int inputType) {
        EditTextBoldCursor field = new EditTextBoldCursor(context);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setHint(LocaleController.getString(hint));
        field.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, parent.getResourceProvider()));
        field.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, parent.getResourceProvider()));
        return field;
    }

    /** Fills the number; with focus set the name field gets the focus, since the number is known. */
    public NewContactBottomSheet setInitialPhoneNumber(String number, boolean focus) {
        // A null number leaves the field empty.
        phone.setText(number == null ? "" : number);
        if (focus) firstName.requestFocus();
        return this;
    }

    public void setInitialName(String first, String last) {
        // Null names become empty fields.
        firstName.setText(first == null ? "" : first);
        lastName.setText(last == null ? "" : last);
    }

    private void save() {
        // Names are trimmed, so a first name of only spaces counts as empty; the last name may
        // stay empty.
        String first = firstName.getText().toString().trim(), last = lastName.getText().toString().trim();
        // The request carries the number as stripExceptNumbers returns it; typed formatting never
        // reaches the server.
        String digits = PhoneFormat.stripExceptNumbers(phone.getText().toString());
        // Checks run in order: first name, then number, and only the first failing field shakes.
        if (first.isEmpty()) {
            AndroidUtilities.shakeView(firstName);
            return;
        }
        if (digits.isEmpty()) {
            AndroidUtilities.shakeView(phone);
            return;
        }
        // Checked after validation, so a repeated tap while a request is pending does nothing.
        if (importing) return;
        importing = true;
        done.setEnabled(false);
        TLRPC.TL_inputPhoneContact contact = new TLRPC.TL_inputPhoneContact();
        // System.nanoTime gives each save its own client id for this single contact.
        contact.client_id = System.nanoTime();
        contact.phone = digits;
        contact.first_name = first;
        contact.last_name = last;
        TLRPC.TL_contacts_importContacts request = new TLRPC.TL_contacts_importContacts();
        request.contacts.add(contact);
        // The answer comes on a network thread; views and the importing flag are only touched on
        // the UI thread.
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Reset first, so the user can try again after any failure.
            importing = false;
            done.setEnabled(true);
            // Null when the request failed or the answer has another type.
            TLRPC.TL_contacts_importedContacts result = response instanceof TLRPC.TL_contacts_importedContacts ? (TLRPC.TL_contacts_importedContacts) response : null;
            TLRPC.User user = null;
            // An empty imported list means the number matched no user; the first imported entry's
            // user_id is then looked up in result.users.
            if (result != null && !result.imported.isEmpty()) {
                long id = result.imported.get(0).user_id;
                for (TLRPC.User item : result.users) if (item.id == id) user = item;
            }
            if (user == null) {
                // Shows the server's error text when there is one, else NumberUnknown.
                AlertsCreator.showSimpleAlert(parent, error != null && !TextUtils.isEmpty(error.text) ? error.text : LocaleController.getString(R.string.NumberUnknown));
                return;
            }
            // Stores the user first, then closes the sheet, then opens the chat by user_id.
            addToContacts(user);
            dismiss();
            Bundle args = new Bundle();
            args.putLong("user_id", user.id);
            parent.presentFragment(new ChatActivity(args));
        }));
    }

    /** Puts the imported user into the account's contact list and tells the lists. */
    private void addToContacts(TLRPC.User user) {
        // The flag is set before storing, so the stored copy is a contact.
        user.contact = true;
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(user);
        MessagesStorage.getInstance(currentAccount).putUsersAndChats(users, null, true, true);
        ContactsController.getInstance(currentAccount).addContact(user);
    }
}
