/*
 * Bottom sheet that previews a shared contact card given as JSON. It shows the name and number,
 * then resolves the card's digits to a user on the chosen account: first from the account's
 * contacts by phone, otherwise through a contacts.resolvePhone request. The resolved user decides
 * whether the profile, add and write rows are enabled or visible, and each notification in EVENTS
 * re-runs that refresh. Switching account cancels the pending request, moves the observers and
 * looks up again. A generation counter plus account and closed checks discard stale replies, and
 * dismiss() is the one teardown path.
 */
package org.telegram.ui.Components;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.PhoneFormat.PhoneFormat;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.NewContactBottomSheet;
import org.telegram.ui.ProfileActivity;

// Preview sheet for a shared contact card: the card's phone is looked up on
// the selected account, which offers opening the profile, adding the contact
// or writing a message.
public final class NearbyContactPreview extends BottomSheet implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Each of these notifications only re-runs refresh(); none of them starts a new lookup.
     */
    private static final int[] EVENTS = {
            NotificationCenter.contactsDidLoad,
            NotificationCenter.userInfoDidLoad,
            NotificationCenter.updateInterfaces,
            NotificationCenter.blockedUsersDidLoad,
            NotificationCenter.userIsPremiumBlockedUpadted,
    };

    private final BaseFragment parent;
    private final JSONObject card;
    private final String phone;
    private final TextView status;
    private final TextCell profile;
    private final TextCell add;
    private final TextCell write;
    private final TextCell server;
    /**
     * Id of the pending resolvePhone request, or 0 when none is pending.
     */
    private int request;
    /**
     * Bumped on every cancel and every new lookup; a reply is applied only if the value it
     * captured still matches.
     */
    private int generation;
    private TLRPC.User user;
    private AlertDialog accountDialog;
    /**
     * Set once in dismiss(); after that, refresh() and account switches do nothing.
     */
    private boolean closed;

    public NearbyContactPreview(BaseFragment fragment, JSONObject attachment) {
        super(fragment.getParentActivity(), false);
        parent = fragment;
        card = attachment;
        // Lookups start on the fragment's account until another one is picked.
        currentAccount = fragment.getCurrentAccount();
        // Keeps only the digits, for example "+12 34-5" becomes "12345". An empty result shows
        // NumberUnknown and skips the network lookup.
        phone = PhoneFormat.stripExceptNumbers(attachment.optString("phone"));

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setTextSize(20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        title.setText(ContactsController.formatName(attachment.optString("first"), attachment.optString("last")));
        root.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 16, 20, 4));
        TextView number = new TextView(getContext());
        number.setTextSize(15);
        number.setTextColor(Theme.getColor(Theme.key_dialogTextGray));
        number.setText(phone.isEmpty() ? LocaleController.getString(R.string.NumberUnknown) : PhoneFormat.getInstance().format("+" + phone));
        root.addView(number, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 0, 20, 8));

        // The lookup runs on the selected account, defaulting to the fragment's one
        server = row(root, R.drawable.msg_select, LocaleController.getString(R.string.TgNearbyChooseAccount), this::chooseAccount);

        status = new TextView(getContext());
        status.setTextSize(14);
        status.setTextColor(Theme.getColor(Theme.key_dialogTextGray));
        root.addView(status, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 4, 20, 8));
        profile = row(root, R.drawable.msg_openprofile, LocaleController.getString(R.string.OpenProfile), () -> open(false));
        add = row(root, R.drawable.msg_addcontact, LocaleController.getString(R.string.AddContact), this::addContact);
        write = row(root, R.drawable.msg_message, LocaleController.getString(R.string.SendMessage), () -> open(true));
        setCustomView(root);
        fixNavigationBar();

        // Observers are registered before the first lookup, so updates arriving while it runs
        // still refresh the rows.
        observe(true);
        resolve();
    }

    private TextCell row(LinearLayout parent, int icon, String text, Runnable action) {
        TextCell cell = new TextCell(getContext());
        cell.setTextAndIcon(text, icon, false);
        cell.setBackground(Theme.getSelectorDrawable(false));
        cell.setOnClickListener(v -> action.run());
        parent.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return cell;
    }

    private void observe(boolean add) {
        for (int event : EVENTS) {
            // Observers live on the current account's NotificationCenter, so they must be removed
            // before currentAccount changes.
            NotificationCenter center = NotificationCenter.getInstance(currentAccount);
            if (add) {
                center.addObserver(this, event);
            } else {
                center.removeObserver(this, event);
            }
        }
    }

    // User name of the account together with the name of its server
    private String accountName(int account) {
        return UserObject.getUserName(UserConfig.getInstance(account).getCurrentUser())
                + " · "
                + OwpengramServers.serverNameForAccount(account);
    }

    // Offers every activated account for the lookup
    private void chooseAccount() {
        // accounts and titles are filled in step, so the picked row index maps straight to its
        // account number.
        ArrayList<Integer> accounts = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (UserConfig.getInstance(account).isClientActivated()) {
                accounts.add(account);
                titles.add(accountName(account));
            }
        }
        // Only one picker can be open at a time; the dismiss listener clears the field so a new
        // one can open.
        if (accountDialog != null) return;
        accountDialog = new AlertDialog.Builder(getContext())
                .setTitle(LocaleController.getString(R.string.TgNearbyChooseAccount))
                .setItems(titles.toArray(new String[0]), (d, which) -> selectAccount(accounts.get(which)))
                .create();
        accountDialog.setOnDismissListener(d -> accountDialog = null);
        accountDialog.show();
    }

    private void selectAccount(int account) {
        // Ignores a choice that arrives after the sheet has closed.
        if (closed) return;
        // The order matters: the request is cancelled and the observers are removed on the old
        // account before currentAccount switches to the new one.
        cancelRequest();
        observe(false);
        currentAccount = account;
        observe(true);
        resolve();
    }

    private void cancelRequest() {
        // Bumped even when no request is pending, so a reply already queued on the UI thread is
        // dropped.
        generation++;
        if (request != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(request, true);
        }
        request = 0;
    }

    private void resolve() {
        // Cleared first, so the rows never show the previous account's user.
        user = null;
        server.setTextAndValueAndIcon(LocaleController.getString(R.string.TgNearbyChooseAccount), accountName(currentAccount), R.drawable.msg_select, false);
        ContactsController contacts = ContactsController.getInstance(currentAccount);
        TLRPC.TL_contact saved = contacts.contactsByPhone.get(phone);
        if (saved != null) {
            // A contact saved under the same digits resolves without a network request.
            user = MessagesController.getInstance(currentAccount).getUser(saved.user_id);
        }
        if (user != null) {
            refresh();
            return;
        }
        // This sets the not-found state; the status changes to Loading only if a network lookup
        // actually starts.
        refresh();
        if (phone.isEmpty() || !UserConfig.getInstance(currentAccount).isClientActivated()) {
            return;
        }
        status.setText(LocaleController.getString(R.string.Loading));
        int selected = currentAccount;
        // Captured by the reply callback and compared against generation when the answer arrives.
        int current = ++generation;
        TLRPC.TL_contacts_resolvePhone req = new TLRPC.TL_contacts_resolvePhone();
        req.phone = phone;
        request = ConnectionsManager.getInstance(selected).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Ignore answers for a closed sheet, another account or a superseded lookup
            if (closed || currentAccount != selected || generation != current) return;
            // Only reached for a current reply, so it cannot clear the id of a newer request.
            request = 0;
            if (response instanceof TLRPC.TL_contacts_resolvedPeer) {
                TLRPC.TL_contacts_resolvedPeer peer = (TLRPC.TL_contacts_resolvedPeer) response;
                MessagesController messages = MessagesController.getInstance(selected);
                // Users and chats are cached before getUser, so the lookup below can find the
                // resolved peer.
                messages.putUsers(peer.users, false);
                messages.putChats(peer.chats, false);
                long id = DialogObject.getPeerDialogId(peer.peer);
                // Only a positive dialog id is looked up as a user.
                if (id > 0) {
                    user = messages.getUser(id);
                }
            }
            refresh();
            if (error != null) {
                // Written after refresh(), so a failed request shows the lookup-failed text
                // instead of not-found.
                status.setText(LocaleController.getString(R.string.TgNearbyContactLookupFailed));
            }
        }));
    }

    // Whether the user or the phone is already among the account's contacts or its address book
    public static boolean saved(int account, String phone, TLRPC.User user) {
        ContactsController contacts = ContactsController.getInstance(account);
        // && binds tighter than ||, so a phone match counts even when user is null. Example: user
        // null with the phone in the address book returns true, which hides the add row.
        return user != null && (user.contact || contacts.isContact(user.id))
                || contacts.contactsByPhone.containsKey(phone)
                || contacts.contactsBookSPhones.containsKey(phone);
    }

    // Whether the account can send a message to the user: not deleted, not
    // self, not blocked, and not requiring Premium the account lacks
    public static boolean canWrite(int account, TLRPC.User user) {
        if (user == null || UserObject.isDeleted(user) || UserObject.isUserSelf(user)) return false;
        MessagesController controller = MessagesController.getInstance(account);
        TLRPC.UserFull full = controller.getUserFull(user.id);
        // On an account without Premium, a Premium requirement on either the user or their full
        // info blocks writing; full may be null if it has not loaded.
        if (!UserConfig.getInstance(account).isPremium() && (user.contact_require_premium || full != null && full.contact_require_premium)) return false;
        // indexOfKey < 0 means the user is not in the blocked list.
        return controller.blockePeers.indexOfKey(user.id) < 0
                && (full == null || !full.blocked)
                && DialogObject.isEmpty(controller.isUserContactBlocked(user.id, true));
    }

    private void refresh() {
        if (closed) return;
        // The profile row needs a user that is not deleted; when disabled it is drawn at 45%
        // opacity.
        profile.setEnabled(user != null && !UserObject.isDeleted(user));
        profile.setAlpha(profile.isEnabled() ? 1f : 0.45f);
        add.setVisibility(saved(currentAccount, phone, user) ? View.GONE : View.VISIBLE);
        write.setVisibility(canWrite(currentAccount, user) ? View.VISIBLE : View.GONE);
        // The not-found text shows while no user is resolved; otherwise the status is reduced to a
        // single space.
        status.setText(user == null ? LocaleController.getString(R.string.TgNearbyContactNotFound) : " ");
    }

    private void open(boolean chat) {
        // Writing is re-checked at tap time because blocking or Premium state may have changed
        // since the last refresh.
        if (user == null || chat && !canWrite(currentAccount, user)) return;
        Bundle args = new Bundle();
        args.putLong("user_id", user.id);
        BaseFragment target = chat ? new ChatActivity(args) : new ProfileActivity(args);
        // The new screen opens under the account used for the lookup, not necessarily the
        // fragment's account.
        target.setCurrentAccount(currentAccount);
        // If the chat cannot be opened, the sheet stays open.
        if (chat && !MessagesController.getInstance(currentAccount).checkCanOpenChat(args, parent)) {
            return;
        }
        dismiss();
        parent.presentFragment(target);
    }

    private void addContact() {
        // Does nothing if the contact is already saved, even though the row should be hidden then.
        if (saved(currentAccount, phone, user)) return;
        // The new-contact sheet is prefilled with "+" plus the digits and the card's first and
        // last name.
        NewContactBottomSheet sheet = new NewContactBottomSheet(parent, getContext(), currentAccount).setInitialPhoneNumber("+" + phone, true);
        sheet.setInitialName(card.optString("first"), card.optString("last"));
        dismiss();
        parent.showDialog(sheet);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Every event refreshes regardless of id or account; refresh() itself returns early once
        // the sheet is closed.
        refresh();
    }

    @Override
    public void dismiss() {
        // The closed flag makes teardown run once: cancel the lookup, remove the observers and
        // close any open account picker; super.dismiss still runs on every call.
        if (!closed) {
            closed = true;
            cancelRequest();
            observe(false);
            if (accountDialog != null) {
                accountDialog.dismiss();
            }
        }
        super.dismiss();
    }
}
