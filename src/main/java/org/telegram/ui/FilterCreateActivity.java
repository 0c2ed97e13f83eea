/*
 * Edits one account's chat folder: its name and the chats always shown in it. The constructor
 * seeds the included set from the folder and from the passed ids, and createView builds a name
 * field, a Select row and one row per included chat. chooseChats lets the user pick from a check
 * list that replaces the set on OK, and updateChats redraws the rows. save checks the name, gives
 * a new folder an id and calls saveFilterToServer. That method builds the request, sends it, and
 * on success copies the values into the folder, registers a new folder with the controller and
 * runs the finish callback, which notifies the listener and closes the screen.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Creates or edits a chat folder of one account: its name and the chats always shown in it. Save
 * sends the folder to the server and, once it is accepted, to the account's folder list.
 */
public class FilterCreateActivity extends BaseFragment {
    private static final int DONE = 1;

    private final MessagesController.DialogFilter filter;
    private final boolean creating;
    /**
     * Keeps the order in which chats were added and drops duplicates.
     */
    private final LinkedHashSet<Long> included = new LinkedHashSet<>();
    private Consumer<MessagesController.DialogFilter> onFilterSaved;
    private EditTextBoldCursor name;
    private LinearLayout chats;

    /**
     * @param filter      the folder to edit, or null for a new one
     * @param alwaysShow  chats added to the folder's chats from the start
     * @param account     the account whose folder this is
     */
    public FilterCreateActivity(MessagesController.DialogFilter filter, ArrayList<Long> alwaysShow, int account) {
        // creating is read before filter is replaced with a fresh DialogFilter.
        creating = filter == null;
        this.filter = filter == null ? new MessagesController.DialogFilter() : filter;
        setCurrentAccount(account);
        included.addAll(this.filter.alwaysShow);
        // Secret chats belong to a folder through their user.
        if (alwaysShow != null) for (long id : alwaysShow) included.add(DialogObject.isEncryptedDialog(id) ? LinkedContacts.peerForDialog(account, id) : id);
        // Id 0 is taken out so no row or peer is built for it.
        included.remove(0L);
    }

    /** Called with the folder once the server has saved it. */
    public void setOnFilterSaved(Consumer<MessagesController.DialogFilter> listener) {
        onFilterSaved = listener;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(creating ? LocaleController.getString(R.string.FilterNew) : filter.name);
        actionBar.createMenu().addItem(DONE, R.drawable.ic_ab_done).setContentDescription(LocaleController.getString(R.string.Save));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
                else if (id == DONE) save();
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        scroll.addView(content);
        HeaderCell header = new HeaderCell(context);
        header.setText(LocaleController.getString(R.string.LinkedContactName));
        content.addView(header);
        name = new EditTextBoldCursor(context);
        name.setSingleLine(true);
        // A folder without a name starts with an empty field.
        name.setText(filter.name == null ? "" : filter.name);
        name.setHint(LocaleController.getString(R.string.LinkedContactName));
        name.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        name.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        content.addView(name, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 21, 0, 21, 8));
        HeaderCell chatsHeader = new HeaderCell(context);
        chatsHeader.setText(LocaleController.getString(R.string.Chats));
        content.addView(chatsHeader);
        TextSettingsCell add = new TextSettingsCell(context);
        add.setTextAndIcon(LocaleController.getString(R.string.Select), R.drawable.msg_add, true);
        add.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        add.setBackground(Theme.getSelectorDrawable(false));
        add.setOnClickListener(v -> chooseChats());
        content.addView(add, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));
        chats = new LinearLayout(context);
        chats.setOrientation(LinearLayout.VERTICAL);
        content.addView(chats);
        updateChats();
        return fragmentView = scroll;
    }

    /** One row per chat in the folder; tapping a row takes the chat out. */
    private void updateChats() {
        chats.removeAllViews();
        for (long id : included) {
            ContactFolderCell cell = new ContactFolderCell(getContext());
            cell.setListContactStyle();
            // Positive ids get a user route and all other ids a channel route; a null route binds
            // an empty route list.
            LinkedContacts.Route route = id > 0 ? LinkedContacts.route(currentAccount, id) : LinkedContacts.channelRoute(currentAccount, id);
            cell.bind(null, route == null ? Collections.emptyList() : Collections.singletonList(route), DialogObject.getName(currentAccount, id), "", 0, false);
            cell.setBackground(Theme.getSelectorDrawable(false));
            cell.setOnClickListener(v -> {
                // Tapping a row removes the chat and rebuilds all rows.
                included.remove(id);
                updateChats();
            });
            chats.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
        }
    }

    /** A check list of the account's loaded chats; OK makes the checked ones the folder's chats. */
    private void chooseChats() {
        if (getParentActivity() == null) return;
        MessagesController controller = getMessagesController();
        ArrayList<Long> ids = new ArrayList<>();
        // Folders 0 and 1 are scanned; folder rows and secret chats are skipped.
        for (int folder = 0; folder <= 1; folder++) {
            for (TLRPC.Dialog dialog : controller.getDialogs(folder)) {
                if (dialog instanceof TLRPC.TL_dialogFolder || DialogObject.isEncryptedDialog(dialog.id)) continue;
                ids.add(dialog.id);
            }
        }
        // Included chats missing from the loaded lists are still added, so they stay checked and
        // survive OK.
        for (long id : included) if (!ids.contains(id)) ids.add(id);
        // The dialog works on a copy, so Cancel leaves included untouched.
        LinkedHashSet<Long> checked = new LinkedHashSet<>(included);
        ScrollView scroll = new ScrollView(getParentActivity());
        LinearLayout list = new LinearLayout(getParentActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        for (long id : ids) {
            CheckBoxCell cell = new CheckBoxCell(getParentActivity(), 1, getResourceProvider());
            cell.setText(DialogObject.getName(currentAccount, id), "", checked.contains(id), false);
            cell.setBackground(Theme.getSelectorDrawable(false));
            cell.setOnClickListener(v -> {
                if (!checked.remove(id)) checked.add(id);
                cell.setChecked(checked.contains(id), true);
            });
            list.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        showDialog(new AlertDialog.Builder(getParentActivity(), getResourceProvider())
                .setTitle(LocaleController.getString(R.string.Chats))
                .setView(scroll)
                .setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> {
                    included.clear();
                    // The new set follows the order of the check list, not the order in which
                    // boxes were ticked.
                    for (long id : ids) if (checked.contains(id)) included.add(id);
                    updateChats();
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    private void save() {
        String title = name.getText().toString().trim();
        // A blank name shakes the field and sends nothing.
        if (title.isEmpty()) {
            AndroidUtilities.shakeView(name);
            return;
        }
        // Once assigned, the id is kept, so a retry after a failed save reuses it.
        if (creating && filter.id == 0) filter.id = nextFilterId(getMessagesController());
        ArrayList<Long> never = new ArrayList<>(filter.neverShow);
        // Inclusion wins over exclusion: with neverShow [5, 7] and included {7}, the folder is
        // sent with never = [5].
        never.removeAll(included);
        // Flags, entities, colour and pinned chats pass through unchanged. atBegin false appends a
        // new folder, and both change flags force a chat list reload.
        saveFilterToServer(filter, filter.flags, title, filter.entities, filter.title_noanimate, filter.color, new ArrayList<>(included), never,
                filter.pinnedDialogs, creating, false, true, true, true, this, () -> {
                    if (onFilterSaved != null) onFilterSaved.accept(filter);
                    finishFragment();
                }, currentAccount);
    }

    /** The lowest folder id above every id in use; ids 0 and 1 are reserved. */
    private static int nextFilterId(MessagesController controller) {
        int id = 2;
        // For existing ids 2, 3 and 7 this returns 8; with no folders it returns 2.
        for (MessagesController.DialogFilter existing : controller.dialogFilters) id = Math.max(id, existing.id + 1);
        return id;
    }

    /**
     * Sends the folder with its new values to the account's server. When the server accepts it the
     * values are copied into filter, a new folder joins the account's list (first when atBegin),
     * the chat lists reload when chats or counters changed, and onFinish runs. A failure shows the
     * server's error on fragment.
     *
     * @param hasUserChanged     the chats of the folder changed
     * @param resetUnreadCounter the folder's unread counter must be counted again
     * @param progress           shows a spinner over fragment while the request runs
     */
    public static void saveFilterToServer(MessagesController.DialogFilter filter, int newFilterFlags, String newFilterName, ArrayList<TLRPC.MessageEntity> newFilterEntities,
                                          boolean newFilterNoanimate, int newFilterColor, ArrayList<Long> newAlwaysShow, ArrayList<Long> newNeverShow,
                                          LongSparseArray<Integer> newPinned, boolean creatingNew, boolean atBegin, boolean hasUserChanged, boolean resetUnreadCounter,
                                          boolean progress, BaseFragment fragment, Runnable onFinish, int account) {
        MessagesController controller = MessagesController.getInstance(account);
        TLRPC.TL_messages_updateDialogFilter request = new TLRPC.TL_messages_updateDialogFilter();
        request.id = filter.id;
        TLRPC.TL_dialogFilter remote = new TLRPC.TL_dialogFilter();
        remote.id = filter.id;
        remote.flags = newFilterFlags;
        remote.color = newFilterColor;
        remote.title_noanimate = newFilterNoanimate;
        remote.title = new TLRPC.TL_textWithEntities();
        remote.title.text = newFilterName;
        // Entities are sent only when the caller passes them.
        if (newFilterEntities != null) remote.title.entities = new ArrayList<>(newFilterEntities);
        ArrayList<Long> pinned = new ArrayList<>();
        if (newPinned != null) {
            for (int i = 0; i < newPinned.size(); i++) pinned.add(newPinned.keyAt(i));
            // Pinned ids are ordered by their stored value, lowest first: {10:2, 20:0} gives [20,
            // 10].
            pinned.sort((a, b) -> Integer.compare(newPinned.get(a), newPinned.get(b)));
        }
        for (long id : pinned) remote.pinned_peers.add(controller.getInputPeer(id));
        // Pinned chats are already in pinned_peers, so they are not listed again as included.
        for (long id : newAlwaysShow) if (!pinned.contains(id)) remote.include_peers.add(controller.getInputPeer(id));
        for (long id : newNeverShow) remote.exclude_peers.add(controller.getInputPeer(id));
        request.filter = remote;
        // The spinner appears only when asked for and the fragment has an activity, and it cannot
        // be cancelled.
        AlertDialog spinner = progress && fragment != null && fragment.getParentActivity() != null ? new AlertDialog(fragment.getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER) : null;
        if (spinner != null) {
            spinner.setCanCancel(false);
            fragment.showDialog(spinner);
        }
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (spinner != null) spinner.dismiss();
            // A failure or a false reply leaves filter unchanged and shows the server's text, or a
            // fallback message when that text is empty.
            if (error != null || response instanceof TLRPC.TL_boolFalse) {
                if (fragment != null) AlertsCreator.showSimpleAlert(fragment, error != null && !TextUtils.isEmpty(error.text) ? error.text : LocaleController.getString(R.string.LinkedContactFailed));
                return;
            }
            // The local folder changes only after the server has accepted the new values.
            filter.flags = newFilterFlags;
            filter.name = newFilterName;
            filter.entities = newFilterEntities == null ? new ArrayList<>() : new ArrayList<>(newFilterEntities);
            filter.title_noanimate = newFilterNoanimate;
            filter.color = newFilterColor;
            filter.alwaysShow = new ArrayList<>(newAlwaysShow);
            filter.neverShow = new ArrayList<>(newNeverShow);
            // The pinned map is cloned unless it is already the folder's own map.
            if (newPinned != null && newPinned != filter.pinnedDialogs) filter.pinnedDialogs = newPinned.clone();
            // The id lookup keeps a new folder from being added twice if success arrives again.
            if (creatingNew && controller.dialogFiltersById.get(filter.id) == null) {
                if (atBegin) controller.dialogFilters.add(0, filter);
                else controller.dialogFilters.add(filter);
                controller.dialogFiltersById.put(filter.id, filter);
            }
            // Changed chats or counters make the chat lists reload.
            if (hasUserChanged || resetUnreadCounter) NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.dialogsNeedReload);
            if (onFinish != null) onFinish.run();
        }));
    }
}
