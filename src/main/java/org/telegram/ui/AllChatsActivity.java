/*
 * Builds and shows a merged chat list: rebuild() gathers rows from linked people, saved chats and
 * every shown Telegram account, and, when no single account is set, from Max chats, nearby private
 * chats, parties and the room. Each chat folded into a person or saved row is marked as claimed,
 * so it is not listed again on its own. Rows of the other folder are only counted, to caption the
 * archive row. Notification, contact, Max and inbox observers all lead into a 50 ms debounced
 * rebuild, and the selected row keys survive rebuilds for as long as their rows exist.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.nearby.MeshTimeline;
import org.telegram.messenger.nearby.NearbyAttachments;
import org.telegram.messenger.nearby.NearbyDialogs;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ContactFolderCell;
import org.telegram.ui.Components.EmptyTextProgressView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkedContactUI;
import org.telegram.ui.Components.MergedChatsSearchView;
import org.telegram.ui.Components.RecyclerListView;

/**
 * One chat list over every activated account, the Max accounts and the nearby mesh (private
 * chats, parties and the public room), newest first with pinned rows on top, in the main list
 * (folder 0) or the archive (folder 1). A linked person's chats make one row, and so do the saved
 * chats. Rows can be selected for the bulk actions of {@link AllChatsActions}, avatars dragged
 * onto other rows to link people, and the list searched. As a forward picker a tap hands the
 * chosen chat to a {@link ForwardDelegate}.
 */
public class AllChatsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Menu id of the search field item in the action bar.
     */
    private static final int SEARCH = 1;
    /**
     * Action mode item ids in the order the items are added; updateActionMode walks the same array
     * to show or hide each item.
     */
    private static final int[] ACTIONS = {AllChatsActions.PIN, AllChatsActions.READ, AllChatsActions.MUTE, AllChatsActions.ARCHIVE, AllChatsActions.FOLDER, AllChatsActions.CLEAR, AllChatsActions.DELETE};
    /**
     * Events observed on every account slot; each one only schedules a rebuild.
     */
    private static final int[] EVENTS = {NotificationCenter.dialogsNeedReload, NotificationCenter.updateInterfaces, NotificationCenter.appDidLogout, NotificationCenter.mainUserInfoChanged};
    /**
     * Row kinds stored in Entry.kind; they decide how a row is built, tapped, selected and turned
     * into action targets.
     */
    private static final int ARCHIVE = 0, TELEGRAM = 1, MAX = 2, NEARBY = 3, PARTY = 4, ROOM = 5, PERSON = 6, SAVED = 7;

    /** Receives the chat picked in forward mode, with the picker screen that is still open. */
    public interface ForwardDelegate {
        /**
         * monoForumPeer is always passed as 0 by this class.
         */
        void didSelect(BaseFragment picker, AllChatsActions.Target target, long monoForumPeer);
    }

    /** One row: a chat of one network, a person's or the saved chats, a party, the room or the archive. */
    public static final class Entry {
        /**
         * One of the kind constants above.
         */
        final int kind;
        /**
         * Identity of the row, such as "tg:2:777" or "person:5". Selection is stored by key, and
         * keys break ties when sorting, so equal rows keep a fixed order across rebuilds.
         */
        final String key;
        /**
         * Telegram account index; it stays -1 for rows that are not Telegram rows.
         */
        int account = -1;
        /**
         * Telegram dialog id, or the Max chat id for Max rows.
         */
        long dialog;
        /**
         * max holds the Max account uuid; peer holds the mesh peer id, "party:" plus the party id,
         * or "room".
         */
        String max, peer;
        NearbyParties.Party party;
        LinkedContacts.Person person;
        /**
         * For person and saved rows, every chat folded into the row; it is empty for the other
         * kinds.
         */
        List<LinkedContactUI.ChatRoute> chats = Collections.emptyList();
        /**
         * Chat opened on tap and used as the drag route; it stays null when no linked route was
         * found.
         */
        LinkedContactUI.ChatRoute chat;
        List<LinkedContacts.Route> routes = Collections.emptyList();
        String title = "", subtitle = "", preview = "";
        /**
         * date is in seconds for every kind; folder is 0 for the main list and 1 for the archive.
         */
        int date, unread, folder;
        boolean pinned, muted;

        Entry(int kind, String key) {
            this.kind = kind;
            this.key = key;
        }
    }

    /**
     * Rows of the current folder in display order, with the archive row first when it is present;
     * the adapter reads this list directly.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Entry keys of selected rows, kept in the order they were selected; a non-empty set puts taps
     * into selection mode.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    /**
     * Held in a field so that the same Runnable instance can be cancelled and re-posted.
     */
    private final Runnable rebuild = this::rebuild;
    /**
     * Kept as one instance so that unwatch and removeInboxObserver get the same object that was
     * registered.
     */
    private final Runnable changed = this::scheduleRebuild;
    /**
     * Folder this screen lists: 0 for the main list, 1 for the archive.
     */
    private int folderId;
    /**
     * Non-null only for a forward picker; it turns taps into picks and disables long-press
     * selection and the drop targets.
     */
    private ForwardDelegate forwardDelegate;
    private RecyclerListView listView;
    private RecyclerListView.SelectionAdapter adapter;
    private FrameLayout root;
    private MergedChatsSearchView searchView;
    /**
     * Chat chooser popup currently open, kept so that back and destroy can dismiss it.
     */
    private LinkedContactUI.Folder folder;
    /**
     * Where the last touch went down, in list coordinates; the long-press handler uses it to tell
     * whether the press began on the avatar.
     */
    private float downX, downY;

    public AllChatsActivity() {
        this(null);
    }

    /** @param args "folderId": 1 lists the archive */
    public AllChatsActivity(Bundle args) {
        super(args);
        // Any value other than 1 selects no row, because add() compares it with folders 0 and 1.
        folderId = args == null ? 0 : args.getInt("folderId");
    }

    /** A picker over the same list that hands the tapped chat to delegate. */
    public static AllChatsActivity forForward(ForwardDelegate delegate) {
        AllChatsActivity activity = new AllChatsActivity();
        activity.forwardDelegate = delegate;
        return activity;
    }

    public boolean isForwardPicker() {
        return forwardDelegate != null;
    }

    /** Drops the selection, e.g. after the selected chats were linked. */
    public void clearLinkedSelection() {
        selected.clear();
        // Hides the action mode, since the selection is now empty.
        updateActionMode();
        scheduleRebuild();
    }

    /** The one account listed, or -1 for every account together with Max and nearby. */
    protected int onlyAccount() {
        // Returning -1 lists every account plus Max and nearby; an override that returns an index
        // limits Telegram rows to that account and drops the Max and nearby rows.
        return -1;
    }

    /** The same kind of list for the archive. */
    protected AllChatsActivity archive() {
        Bundle args = new Bundle();
        args.putInt("folderId", 1);
        // A subclass with its own onlyAccount should also override this, so that the archive keeps
        // the same filter.
        return new AllChatsActivity(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // Registers on every account slot, not only activated ones, so that an account activated
        // later still triggers rebuilds.
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            for (int id : EVENTS) NotificationCenter.getInstance(account).addObserver(this, id);
        }
        LinkedContacts.get().watch(changed);
        MaxAccounts.get().watch(changed);
        NearbySession.get().observeInbox(changed);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Cancels any pending debounced rebuild so that it cannot run after the fragment is gone.
        AndroidUtilities.cancelRunOnUIThread(rebuild);
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            for (int id : EVENTS) NotificationCenter.getInstance(account).removeObserver(this, id);
        }
        LinkedContacts.get().unwatch(changed);
        MaxAccounts.get().unwatch(changed);
        NearbySession.get().removeInboxObserver(changed);
        if (searchView != null) searchView.close();
        if (folder != null) folder.dismissNow();
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        scheduleRebuild();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds at once rather than debounced, so that state changed on other screens shows as
        // soon as this one returns.
        rebuild();
    }

    @Override
    public boolean onBackPressed(boolean finish) {
        // Back first closes an open chooser popup, then clears the selection, and only then leaves
        // the screen; returning false tells the caller the press was consumed. Work is done only
        // when finish is true.
        if (folder != null && folder.isShowing()) {
            if (finish) folder.dismiss();
            return false;
        }
        if (!selected.isEmpty()) {
            if (finish) clearLinkedSelection();
            return false;
        }
        return super.onBackPressed(finish);
    }

    @Override
    public View createView(Context context) {
        // Shows a back arrow only when other fragments sit beneath this one.
        if (getParentLayout() != null && !getParentLayout().getFragmentStack().isEmpty()) {
            actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        }
        // The title is Forward for a picker, otherwise it depends on the folder.
        actionBar.setTitle(LocaleController.getString(forwardDelegate != null ? R.string.Forward : folderId == 1 ? R.string.ArchivedChats : R.string.Chats));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back button: it clears the selection when there is one, otherwise
                // it closes the screen.
                if (id == -1) {
                    if (!selected.isEmpty()) clearLinkedSelection();
                    else finishFragment();
                    return;
                }
                ArrayList<AllChatsActions.Target> targets = selectedTargets();
                // Ignores an action that is not available for the current targets, for example one
                // hidden by updateActionMode.
                if (!AllChatsActions.available(targets, id)) return;
                // Once the action is done, the selection is dropped and the list is rebuilt to
                // show the new pin, mute or folder state.
                AllChatsActions.run(AllChatsActivity.this, targets, id, () -> {
                    selected.clear();
                    updateActionMode();
                    scheduleRebuild();
                });
            }
        });
        ActionBarMenu menu = actionBar.createMenu();
        menu.addItem(SEARCH, R.drawable.outline_header_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
            @Override
            public void onSearchExpand() {
                openSearch();
            }

            @Override
            public void onTextChanged(EditText editText) {
                if (searchView != null) searchView.search(editText.getText().toString());
            }

            @Override
            public void onSearchCollapse() {
                closeSearch();
            }
        }).setSearchFieldHint(LocaleController.getString(R.string.Search));
        ActionBarMenu actionMode = actionBar.createActionMode();
        // Adds every action up front; updateActionMode later only shows or hides them.
        for (int id : ACTIONS) actionMode.addItemWithWidth(id, AllChatsActions.icon(id), AndroidUtilities.dp(48), null);

        root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        // The list has no item animator; every rebuild replaces the data with
        // notifyDataSetChanged.
        listView.setItemAnimator(null);
        listView.setAdapter(adapter = new Adapter());
        root.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        EmptyTextProgressView empty = new EmptyTextProgressView(context);
        empty.setText(LocaleController.getString(R.string.FilterNoChatsToDisplay));
        empty.showTextView();
        root.addView(empty, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The empty view appears whenever the adapter has no rows, which includes the archive when
        // nothing is archived.
        listView.setEmptyView(empty);
        listView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
                // Records only the down position and always returns false, so the list still gets
                // every touch.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                }
                return false;
            }
        });
        listView.setOnItemClickListener((view, position, x, y) -> {
            // Guards against positions left over from before a rebuild shrank the list.
            if (position < 0 || position >= entries.size()) return;
            // Outside selection mode, a tap on the cell's folder area is handled by the cell
            // itself; when performFolderClick returns false, the tap goes on to a normal row
            // click.
            if (view instanceof ContactFolderCell && selected.isEmpty() && ((ContactFolderCell) view).performFolderClick(x, y)) return;
            click(entries.get(position), view);
        });
        listView.setOnItemLongClickListener((view, position) -> {
            // Forward pickers have no selection and no dragging.
            if (position < 0 || position >= entries.size() || forwardDelegate != null) return false;
            Entry entry = entries.get(position);
            if (entry.kind == ARCHIVE) return false;
            LinkedContacts.Route route = mainRoute(entry);
            if (view instanceof ContactFolderCell && route != null && route.linkable()) {
                View avatar = ((ContactFolderCell) view).avatar;
                // Turns the list coordinates into cell coordinates before comparing them with the
                // avatar bounds; for example, a press at y 430 on a cell whose top is at 400 gives
                // y 30.
                float x = downX - view.getLeft(), y = downY - view.getTop();
                if (x >= avatar.getLeft() && x <= avatar.getRight() && y >= avatar.getTop() && y <= avatar.getBottom()) {
                    // A press that began on the avatar of a linkable route starts a drag, which
                    // can be dropped on another row to link people; the result of startDrag
                    // becomes the result of the long press.
                    return LinkedContactUI.startDrag(avatar, route);
                }
            }
            // Any other long press toggles selection, and with it the action mode.
            toggle(entry);
            return true;
        });
        rebuild();
        return fragmentView = root;
    }

    private void openSearch() {
        // Opens at most one search view, and only once createView has built the root.
        if (searchView != null || root == null) return;
        searchView = new MergedChatsSearchView(getContext(), onlyAccount(), null, folderId, getResourceProvider(), new MergedChatsSearchView.Delegate() {
            @Override
            public List<MergedChatsSearchView.LocalResult> localResults(String query) {
                ArrayList<MergedChatsSearchView.LocalResult> results = new ArrayList<>();
                // Matching ignores case with Locale.ROOT, so "Ann" finds "ANNA"; the archive row
                // is never a result.
                String needle = query.toLowerCase(Locale.ROOT);
                for (Entry entry : entries) {
                    if (entry.kind == ARCHIVE || !(entry.title + " " + entry.subtitle).toLowerCase(Locale.ROOT).contains(needle)) continue;
                    MergedChatsSearchView.LocalResult result = new MergedChatsSearchView.LocalResult(entry.title, entry.subtitle, entry.preview, entry.routes, view -> click(entry, view));
                    // Person rows are marked grouped, since one result stands for several chats.
                    result.grouped = entry.kind == PERSON;
                    results.add(result);
                }
                return results;
            }

            @Override
            public String title(int account) {
                return OwpengramServers.serverNameForAccount(account) + " · " + UserObject.getUserName(UserConfig.getInstance(account).getCurrentUser());
            }

            @Override
            public void open(int account, Object item, String query) {
                // Turns a search hit into a dialog id: users are positive, chats are negative,
                // messages give their own dialog, and a Long is used as it is.
                long dialog = item instanceof TLRPC.User ? ((TLRPC.User) item).id : item instanceof TLRPC.Chat ? -((TLRPC.Chat) item).id
                        : item instanceof MessageObject ? ((MessageObject) item).getDialogId() : item instanceof Long ? (Long) item : 0;
                // Items of any other type map to 0 and are ignored.
                if (dialog == 0) return;
                if (forwardDelegate != null) {
                    // In forward mode the hit becomes the pick instead of opening a chat.
                    forwardDelegate.didSelect(AllChatsActivity.this, new AllChatsActions.Target(account, dialog), 0);
                    return;
                }
                Bundle args = new Bundle();
                args.putLong(dialog > 0 ? "user_id" : "chat_id", Math.abs(dialog));
                // A message hit also passes its id, so the chat opens at that message.
                if (item instanceof MessageObject) args.putInt("message_id", ((MessageObject) item).getId());
                openChat(account, args);
            }

            @Override
            public void openMaxMessage(String account, long chat, String message, long time) {
                // Opens the Max chat that holds the matching message.
                presentFragment(new MaxChatActivity(account, chat));
            }
        });
        root.addView(searchView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void closeSearch() {
        if (searchView == null) return;
        searchView.close();
        root.removeView(searchView);
        // Cleared so that the next expand builds a new search view.
        searchView = null;
    }

    private void scheduleRebuild() {
        // Cancelling before posting makes a burst of events within 50 ms end in a single rebuild,
        // run 50 ms after the last event.
        AndroidUtilities.cancelRunOnUIThread(rebuild);
        AndroidUtilities.runOnUIThread(rebuild, 50);
    }

    // ---- building the rows

    private boolean accountShown(int account) {
        int only = onlyAccount();
        // An account is listed when its slot index is valid, its client is activated, and it
        // matches onlyAccount when that is set.
        return account >= 0 && UserConfig.getInstance(account).isClientActivated() && (only < 0 || only == account);
    }

    private void rebuild() {
        // Also cancels a pending debounced call, since this run already covers it.
        AndroidUtilities.cancelRunOnUIThread(rebuild);
        // Before createView there is no adapter, so there is nothing to fill.
        if (adapter == null) return;
        entries.clear();
        boolean everything = onlyAccount() < 0;
        LinkedContacts.Snapshot snapshot = LinkedContacts.get().snapshot();
        NearbySession session = NearbySession.get();
        long now = System.currentTimeMillis();
        HashMap<String, NearbyDialogs.Dialog> nearby = new HashMap<>();
        // Nearby dialogs are projected once with each value of the boolean flag and merged by peer
        // id; a peer found in both keeps the second result.
        if (everything) {
            for (NearbyDialogs.Dialog dialog : NearbyDialogs.project(session.inbox, "", now, false, peer -> session.displayName(peer.id, peer.name()))) nearby.put(dialog.peer.id, dialog);
            for (NearbyDialogs.Dialog dialog : NearbyDialogs.project(session.inbox, "", now, true, peer -> session.displayName(peer.id, peer.name()))) nearby.put(dialog.peer.id, dialog);
        }
        // Chat keys, in chatKey format, already shown inside a person or saved row; the
        // per-network loops below skip them.
        HashSet<String> claimed = new HashSet<>();
        // Number of chats in folder 1, whichever folder is listed; it decides whether the archive
        // row appears and sets its caption.
        int archived = 0;

        for (LinkedContacts.Person person : snapshot.people.values()) {
            ArrayList<LinkedContactUI.ChatRoute> chats = new ArrayList<>();
            for (LinkedContactUI.ChatRoute chat : LinkedContactUI.chats(person)) if (shown(chat)) chats.add(chat);
            // A person with no chat on the networks listed here gets no row.
            if (chats.isEmpty()) continue;
            for (LinkedContactUI.ChatRoute chat : chats) claimed.add(chatKey(chat));
            LinkedContactUI.ChatRoute main = LinkedContactUI.defaultChat(person, chats);
            // Falls back to the first shown chat when no default chat is among the shown ones.
            if (main == null) main = chats.get(0);
            Entry entry = new Entry(PERSON, "person:" + person.id);
            entry.person = person;
            entry.chats = chats;
            entry.chat = main;
            entry.routes = person.routes;
            entry.title = person.name;
            // The subtitle shows the chat count for several chats, otherwise the owner of the
            // single chat's route.
            entry.subtitle = chats.size() > 1 ? LocaleController.formatString("LinkedContactChats", R.string.LinkedContactChats, chats.size()) : LinkedContactUI.owner(main.route);
            describe(entry, chats, main, nearby);
            archived += add(entry);
        }

        ArrayList<LinkedContactUI.ChatRoute> saved = new ArrayList<>();
        for (LinkedContactUI.ChatRoute chat : LinkedContactUI.savedChats()) if (shown(chat)) saved.add(chat);
        if (!saved.isEmpty()) {
            // Sorted so that the first saved chat becomes the main chat, used for opening and for
            // the preview.
            LinkedContactUI.sortChats(saved);
            Entry entry = new Entry(SAVED, "saved");
            entry.chats = saved;
            entry.chat = saved.get(0);
            entry.routes = new ArrayList<>();
            for (LinkedContactUI.ChatRoute chat : saved) {
                entry.routes.add(chat.route);
                claimed.add(chatKey(chat));
            }
            entry.title = LocaleController.getString(R.string.SavedMessages);
            entry.subtitle = saved.size() > 1 ? LocaleController.formatString("LinkedContactChats", R.string.LinkedContactChats, saved.size()) : LinkedContactUI.owner(entry.chat.route);
            describe(entry, saved, entry.chat, nearby);
            // Overrides the folder set by describe, so the saved row always stays in the main
            // list.
            entry.folder = 0;
            archived += add(entry);
        }

        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (!accountShown(account)) continue;
            MessagesController controller = MessagesController.getInstance(account);
            for (TLRPC.Dialog dialog : controller.getAllDialogs()) {
                // Skips the server's own folder rows, since this screen builds its own archive
                // row, and skips dialogs already inside a person or saved row; the key
                // "account:dialog" matches chatKey.
                if (dialog instanceof TLRPC.TL_dialogFolder || claimed.contains(account + ":" + dialog.id)) continue;
                Entry entry = new Entry(TELEGRAM, "tg:" + account + ":" + dialog.id);
                entry.account = account;
                entry.dialog = dialog.id;
                // A secret chat is mapped to the peer it is with, so that it finds that person's
                // route.
                long peer = DialogObject.isEncryptedDialog(dialog.id) ? LinkedContacts.peerForDialog(account, dialog.id) : dialog.id;
                // Positive peers are looked up as user routes, all others as channel routes;
                // either lookup can return null, and the row then keeps no chat.
                LinkedContacts.Route route = peer > 0 ? LinkedContacts.route(account, peer) : LinkedContacts.channelRoute(account, peer);
                if (route != null) {
                    entry.routes = Collections.singletonList(route);
                    entry.chat = new LinkedContactUI.ChatRoute(route, dialog.id);
                }
                entry.title = DialogObject.getName(account, dialog.id);
                // Without a route, the subtitle names the account through its saved route.
                entry.subtitle = LinkedContactUI.owner(route != null ? route : LinkedContacts.savedRoute(account));
                entry.preview = telegramPreview(account, dialog.id);
                // Takes the later of the dialog date and the newest loaded message date, which can
                // be newer than the dialog record.
                entry.date = Math.max(dialog.last_message_date, lastMessageDate(controller, dialog.id));
                // Unread shows the count, or 1 for a chat only marked as unread, so such a chat
                // still gets a badge.
                entry.unread = dialog.unread_count > 0 ? dialog.unread_count : dialog.unread_mark ? 1 : 0;
                entry.pinned = dialog.pinned;
                entry.muted = controller.isDialogMuted(dialog.id, 0);
                entry.folder = dialog.folder_id;
                archived += add(entry);
            }
        }

        if (everything) {
            for (MaxModels.Account account : MaxAccounts.get().accounts()) {
                for (MaxModels.Chat chat : account.chats) {
                    // Skips removed chats, chats with id 0, and chats already inside a person row.
                    if (chat.removed || chat.id == 0 || claimed.contains("max:" + account.self + ":" + chat.id)) continue;
                    Entry entry = new Entry(MAX, "max:" + account.uuid + ":" + chat.id);
                    entry.max = account.uuid;
                    entry.dialog = chat.id;
                    LinkedContacts.Route route = chat.peer > 0 ? LinkedContacts.maxRoute(account, chat.peer) : null;
                    if (route != null) {
                        entry.routes = Collections.singletonList(route);
                        entry.chat = new LinkedContactUI.ChatRoute(route, chat.id);
                    }
                    entry.title = chat.title;
                    entry.subtitle = "MAX · " + account.name;
                    entry.preview = chat.preview;
                    // Max dates are in milliseconds; for example, 5000 becomes 5 seconds, to match
                    // the Telegram rows.
                    entry.date = (int) (chat.date / 1000);
                    entry.unread = chat.unread;
                    entry.pinned = chat.pinned;
                    entry.muted = chat.muted;
                    entry.folder = chat.archived ? 1 : 0;
                    archived += add(entry);
                }
            }
            for (NearbyDialogs.Dialog dialog : nearby.values()) {
                if (claimed.contains("nearby:" + dialog.peer.id)) continue;
                Entry entry = new Entry(NEARBY, "nearby:" + dialog.peer.id);
                entry.peer = dialog.peer.id;
                LinkedContacts.Route route = LinkedContacts.nearbyRoute(dialog.peer.id);
                if (route != null) {
                    entry.routes = Collections.singletonList(route);
                    entry.chat = new LinkedContactUI.ChatRoute(route, 0);
                }
                entry.title = session.displayName(dialog.peer.id, dialog.peer.name());
                entry.subtitle = LocaleController.getString(R.string.TgNearbyTitle);
                entry.preview = nearbyPreview(dialog);
                entry.date = (int) (dialog.date / 1000);
                entry.unread = dialog.unread > 0 ? dialog.unread : dialog.peer.markedUnread ? 1 : 0;
                entry.pinned = dialog.peer.pinned;
                entry.muted = NearbySettings.privateMuted(dialog.peer.id);
                entry.folder = dialog.peer.archived ? 1 : 0;
                archived += add(entry);
            }
            for (NearbyParties.Party party : session.parties.parties) {
                // Parties in state -1 get no row.
                if (party.state == -1) continue;
                Entry entry = new Entry(PARTY, "party:" + party.id);
                entry.peer = "party:" + party.id;
                entry.party = party;
                entry.title = party.title;
                entry.subtitle = LocaleController.getString(R.string.TgParties);
                timeline(entry, session.parties.timeline(party.id, party.general));
                // Pin, mute, read and archive state of a party comes from flags that
                // AllChatsActions keeps for the "party:" peer; unread is therefore just 0 or 1.
                AllChatsActions.Target target = new AllChatsActions.Target(entry.peer);
                entry.pinned = target.flag(AllChatsActions.PIN);
                entry.muted = target.flag(AllChatsActions.MUTE);
                entry.unread = target.flag(AllChatsActions.READ) ? 1 : 0;
                entry.folder = target.flag(AllChatsActions.ARCHIVE) ? 1 : 0;
                archived += add(entry);
            }
            // The room row exists only while nearby visibility is on; its flags come from
            // AllChatsActions as well.
            if (NearbySettings.visible()) {
                Entry entry = new Entry(ROOM, "room");
                entry.peer = "room";
                entry.title = LocaleController.getString(R.string.TgNearbyTitle);
                entry.subtitle = LocaleController.getString(R.string.TgNearbyTitle);
                timeline(entry, session.timeline);
                entry.pinned = AllChatsActions.roomFlag(AllChatsActions.PIN);
                entry.muted = AllChatsActions.roomFlag(AllChatsActions.MUTE);
                entry.unread = AllChatsActions.roomFlag(AllChatsActions.READ) ? 1 : 0;
                entry.folder = AllChatsActions.roomFlag(AllChatsActions.ARCHIVE) ? 1 : 0;
                archived += add(entry);
            }
        }

        // Pinned rows come first, then newer dates; equal rows are ordered by key. For example, a
        // pinned row dated 100 comes before an unpinned row dated 200.
        entries.sort((a, b) -> {
            if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
            if (a.date != b.date) return Integer.compare(b.date, a.date);
            return a.key.compareTo(b.key);
        });
        // The archive row is added after sorting, so it always stays at the top; it appears only
        // in the main list, outside forward mode, and when something is archived.
        if (folderId == 0 && archived > 0 && forwardDelegate == null) {
            Entry entry = new Entry(ARCHIVE, "archive");
            entry.title = LocaleController.getString(R.string.ArchivedChats);
            entry.preview = LocaleController.formatPluralString("Chats", archived);
            entries.add(0, entry);
        }
        HashSet<String> keys = new HashSet<>();
        for (Entry entry : entries) keys.add(entry.key);
        // Drops selected keys whose rows vanished, and refreshes the action mode only when the set
        // changed.
        if (selected.retainAll(keys)) updateActionMode();
        adapter.notifyDataSetChanged();
        // The search view re-runs its local matches against the new rows.
        if (searchView != null) searchView.refreshLocal();
    }

    /** Adds the entry when it belongs to this folder; returns 1 for an archived one. */
    private int add(Entry entry) {
        if (entry.folder == folderId) entries.add(entry);
        // Counts folder 1 even when this screen lists the archive, where the count goes unused.
        return entry.folder == 1 ? 1 : 0;
    }

    /** Whether a chat of a person or of the saved chats belongs to the networks listed here. */
    private boolean shown(LinkedContactUI.ChatRoute chat) {
        // Telegram chats follow the account filter; Max and nearby chats are shown only when every
        // account is listed.
        if (!chat.route.max() && !chat.route.nearby()) return accountShown(chat.route.account());
        return onlyAccount() < 0;
    }

    /**
     * Builds the same keys that rebuild checks in claimed, for example "2:-100" for dialog -100 of
     * account 2, or "nearby:" plus the mesh peer.
     */
    private static String chatKey(LinkedContactUI.ChatRoute chat) {
        if (chat.route.nearby()) return "nearby:" + chat.route.meshPeer;
        if (chat.route.max()) return "max:" + chat.route.owner + ":" + chat.dialog;
        return chat.route.account() + ":" + chat.dialog;
    }

    /** Fills preview, date, unread, pin, mute and folder of a row from its chats. */
    private void describe(Entry entry, List<LinkedContactUI.ChatRoute> chats, LinkedContactUI.ChatRoute main, HashMap<String, NearbyDialogs.Dialog> nearby) {
        // Starts as muted and ANDs in each chat found, so the row is muted only when every found
        // chat is muted; pinned is true when any chat is pinned, and unread counts add up.
        entry.muted = true;
        for (LinkedContactUI.ChatRoute chat : chats) {
            // The row date is the newest date over all its chats.
            entry.date = Math.max(entry.date, LinkedContactUI.date(chat));
            LinkedContacts.Route route = chat.route;
            if (route.max()) {
                MaxModels.Account account = route.maxAccount();
                MaxModels.Chat item = account == null ? null : account.chat(chat.dialog);
                // A chat whose data is not loaded adds nothing, except its date taken above.
                if (item == null) continue;
                entry.unread += item.unread;
                entry.pinned |= item.pinned;
                entry.muted &= item.muted;
            } else if (route.nearby()) {
                NearbyDialogs.Dialog dialog = nearby.get(route.meshPeer);
                if (dialog == null) continue;
                entry.unread += dialog.unread;
                entry.pinned |= dialog.peer.pinned;
                entry.muted &= NearbySettings.privateMuted(route.meshPeer);
            } else {
                int account = route.account();
                MessagesController controller = MessagesController.getInstance(account);
                TLRPC.Dialog dialog = controller.dialogs_dict.get(chat.dialog);
                if (dialog == null) continue;
                entry.unread += dialog.unread_count > 0 ? dialog.unread_count : dialog.unread_mark ? 1 : 0;
                entry.pinned |= dialog.pinned;
                entry.muted &= controller.isDialogMuted(chat.dialog, 0);
            }
        }
        // Folder and preview come from the main chat alone.
        entry.folder = folderOf(main);
        LinkedContacts.Route route = main.route;
        if (route.max()) {
            MaxModels.Account account = route.maxAccount();
            MaxModels.Chat item = account == null ? null : account.chat(main.dialog);
            entry.preview = item == null ? "" : item.preview;
        } else if (route.nearby()) {
            NearbyDialogs.Dialog dialog = nearby.get(route.meshPeer);
            entry.preview = dialog == null ? "" : nearbyPreview(dialog);
        } else {
            entry.preview = telegramPreview(route.account(), main.dialog);
        }
    }

    private static int folderOf(LinkedContactUI.ChatRoute chat) {
        if (chat.route.max()) {
            MaxModels.Account account = chat.route.maxAccount();
            MaxModels.Chat item = account == null ? null : account.chat(chat.dialog);
            return item != null && item.archived ? 1 : 0;
        }
        if (chat.route.nearby()) {
            NearbyInbox.Peer peer = NearbySession.get().inbox.peer(chat.route.meshPeer);
            return peer != null && peer.archived ? 1 : 0;
        }
        int account = chat.route.account();
        // A negative account or a dialog not loaded counts as folder 0.
        TLRPC.Dialog dialog = account < 0 ? null : MessagesController.getInstance(account).dialogs_dict.get(chat.dialog);
        return dialog == null ? 0 : dialog.folder_id;
    }

    private static MessageObject lastMessage(MessagesController controller, long dialog) {
        ArrayList<MessageObject> messages = controller.dialogMessage.get(dialog);
        MessageObject last = null;
        // Picks the message with the greatest date; with >=, a later list item wins a tie.
        if (messages != null) for (MessageObject message : messages) if (last == null || message.messageOwner.date >= last.messageOwner.date) last = message;
        return last;
    }

    private static int lastMessageDate(MessagesController controller, long dialog) {
        MessageObject last = lastMessage(controller, dialog);
        return last == null ? 0 : last.messageOwner.date;
    }

    private static String telegramPreview(int account, long dialog) {
        if (account < 0) return "";
        TLRPC.DraftMessage draft = MediaDataController.getInstance(account).getDraft(dialog, 0);
        // A non-empty draft is shown in place of the last message.
        if (draft instanceof TLRPC.TL_draftMessage && !TextUtils.isEmpty(draft.message)) {
            return LocaleController.getString(R.string.Draft) + ": " + draft.message;
        }
        MessageObject last = lastMessage(MessagesController.getInstance(account), dialog);
        if (last == null || last.messageText == null) return "";
        // Outgoing messages get a "from you" prefix; with no loaded message, the preview is empty.
        return (last.isOutOwner() ? LocaleController.getString(R.string.FromYou) + ": " : "") + last.messageText;
    }

    private static String nearbyPreview(NearbyDialogs.Dialog dialog) {
        // As in telegramPreview, a draft comes before the last message.
        if (!dialog.peer.draft.isEmpty()) return LocaleController.getString(R.string.Draft) + ": " + dialog.peer.draft;
        return (dialog.last.outgoing ? LocaleController.getString(R.string.FromYou) + ": " : "") + dialog.last.text;
    }

    /** Preview and date of a party or the room from the newest message of its timeline. */
    private static void timeline(Entry entry, MeshTimeline timeline) {
        MeshTimeline.Entry last = null;
        for (Object value : timeline.entries.values()) {
            MeshTimeline.Entry item = (MeshTimeline.Entry) value;
            // Operation entries are skipped, so that only real messages set the preview and the
            // date.
            if (MeshTimeline.operation(item.content)) continue;
            if (last == null || item.original.created > last.original.created) last = item;
        }
        // An empty timeline leaves the date at 0, so the row sorts below dated rows of equal pin
        // state.
        if (last == null) return;
        // created is in milliseconds and is turned into seconds like the other dates.
        entry.date = (int) (last.original.created / 1000);
        JSONObject content = last.content;
        // Entries with structured content show a summary of it; the others show their original
        // text.
        entry.preview = content == null ? last.original.text : NearbyAttachments.summary(content);
    }

    // ---- taps and selection

    /** The route a row stands for in drags and drops, or null. */
    private static LinkedContacts.Route mainRoute(Entry entry) {
        // A person uses its available route; saved rows and rows without a chat return null, which
        // makes them neither draggable nor linkable.
        if (entry.kind == PERSON) return LinkedContactUI.available(entry.person);
        return entry.kind == SAVED || entry.chat == null ? null : entry.chat.route;
    }

    private static AllChatsActions.Target target(LinkedContactUI.ChatRoute chat) {
        if (chat.route.max()) {
            MaxModels.Account account = chat.route.maxAccount();
            // Returns null when the Max account is gone, or, for Telegram, when the route has no
            // account; callers skip a null target.
            return account == null ? null : new AllChatsActions.Target(account.uuid, chat.dialog);
        }
        if (chat.route.nearby()) return new AllChatsActions.Target(chat.route.meshPeer);
        int account = chat.route.account();
        return account < 0 ? null : new AllChatsActions.Target(account, chat.dialog);
    }

    private static ArrayList<AllChatsActions.Target> targets(Entry entry) {
        ArrayList<AllChatsActions.Target> targets = new ArrayList<>();
        // The archive row yields an empty list, so it adds no targets.
        switch (entry.kind) {
            case TELEGRAM:
                targets.add(new AllChatsActions.Target(entry.account, entry.dialog));
                break;
            case MAX:
                targets.add(new AllChatsActions.Target(entry.max, entry.dialog));
                break;
            case NEARBY:
            case PARTY:
            case ROOM:
                targets.add(new AllChatsActions.Target(entry.peer));
                break;
            case PERSON:
            case SAVED:
                for (LinkedContactUI.ChatRoute chat : entry.chats) {
                    AllChatsActions.Target target = target(chat);
                    if (target != null) targets.add(target);
                }
                break;
        }
        return targets;
    }

    private ArrayList<AllChatsActions.Target> selectedTargets() {
        ArrayList<AllChatsActions.Target> targets = new ArrayList<>();
        // Targets follow display order, not the order of selection.
        for (Entry entry : entries) if (selected.contains(entry.key)) targets.addAll(targets(entry));
        return targets;
    }

    private void toggle(Entry entry) {
        // When remove finds no key, the key was not selected yet, so it is added; each call flips
        // the state.
        if (!selected.remove(entry.key)) selected.add(entry.key);
        updateActionMode();
        // Rebinds the rows so that their selected marks update.
        adapter.notifyDataSetChanged();
    }

    private void updateActionMode() {
        if (actionBar == null) return;
        if (selected.isEmpty()) {
            actionBar.hideActionMode();
            return;
        }
        ArrayList<AllChatsActions.Target> targets = selectedTargets();
        ActionBarMenu actionMode = actionBar.createActionMode();
        for (int id : ACTIONS) {
            ActionBarMenuItem item = actionMode.getItem(id);
            // Ids absent from the menu are skipped.
            if (item == null) continue;
            boolean available = AllChatsActions.available(targets, id);
            item.setVisibility(available ? View.VISIBLE : View.GONE);
            // Each action stays visible only when it applies to the whole current selection, and
            // its content description is worded for those targets.
            if (available) item.setContentDescription(AllChatsActions.label(targets, id));
        }
        actionBar.showActionMode();
    }

    private void click(Entry entry, View view) {
        // In selection mode taps toggle rows, but the archive row still opens the archive.
        if (!selected.isEmpty() && entry.kind != ARCHIVE) {
            toggle(entry);
            return;
        }
        if (entry.kind == ARCHIVE) {
            AllChatsActivity archive = archive();
            // Passes the delegate on, so the picker carries on in the archive.
            archive.forwardDelegate = forwardDelegate;
            presentFragment(archive);
            return;
        }
        if (forwardDelegate != null) {
            pick(entry, view);
            return;
        }
        switch (entry.kind) {
            case PERSON:
                LinkedContactUI.open(this, entry.chat);
                break;
            case SAVED:
                if (entry.chats.size() == 1) LinkedContactUI.open(this, entry.chat);
                else folder = LinkedContactUI.showSystem(this, view, entry.chats, entry.title, null);
                break;
            case TELEGRAM:
                // A Telegram row with a linked route opens through it; one without a route builds
                // the chat arguments here, using enc_id for a secret chat.
                if (entry.chat != null) {
                    LinkedContactUI.open(this, entry.chat);
                } else {
                    Bundle args = new Bundle();
                    if (DialogObject.isEncryptedDialog(entry.dialog)) args.putInt("enc_id", DialogObject.getEncryptedChatId(entry.dialog));
                    else args.putLong(entry.dialog > 0 ? "user_id" : "chat_id", Math.abs(entry.dialog));
                    openChat(entry.account, args);
                }
                break;
            case MAX:
                presentFragment(new MaxChatActivity(entry.max, entry.dialog));
                break;
            case NEARBY:
                if (entry.chat != null) LinkedContactUI.open(this, entry.chat);
                else presentFragment(new NearbyPrivateActivity(entry.peer));
                break;
            case PARTY:
                // A party in state 1 opens its chat; a party in any other state opens the party
                // screen.
                presentFragment(entry.party.state == 1 ? new NearbyPartyChatActivity(entry.party.id, entry.party.general) : new NearbyPartiesActivity(entry.party.id));
                break;
            case ROOM:
                presentFragment(new NearbyMeshActivity());
                break;
        }
    }

    /** Forward mode: a row of several chats asks which one. */
    private void pick(Entry entry, View view) {
        // A person or saved row with several chats lets the user choose one, and only that chat is
        // passed on.
        if ((entry.kind == PERSON || entry.kind == SAVED) && entry.chats.size() > 1) {
            folder = LinkedContactUI.selectChat(this, view, entry.person, entry.chats, entry.title, chat -> {
                AllChatsActions.Target target = target(chat);
                if (target != null) forwardDelegate.didSelect(this, target, 0);
            });
            return;
        }
        ArrayList<AllChatsActions.Target> targets = targets(entry);
        // Any other row passes its first target; a row without targets does nothing.
        if (!targets.isEmpty()) forwardDelegate.didSelect(this, targets.get(0), 0);
    }

    private void openChat(int account, Bundle args) {
        ChatActivity chat = new ChatActivity(args);
        // Scopes the opened chat to the account the dialog belongs to, not to the fragment's own
        // currentAccount.
        chat.setAccountNavigationScope(account);
        presentFragment(chat);
    }

    private void openFolder(Entry entry, View view) {
        // Person rows open the person's folder popup; saved rows open the saved-chats version.
        if (entry.kind == PERSON) folder = LinkedContactUI.show(this, view, entry.person, entry.chats, null);
        else folder = LinkedContactUI.showSystem(this, view, entry.chats, entry.title, null);
    }

    private final class Adapter extends RecyclerListView.SelectionAdapter {
        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row, the archive row included, uses the same ContactFolderCell.
            ContactFolderCell cell = new ContactFolderCell(parent.getContext());
            cell.setChatStyle(currentAccount, getResourceProvider());
            cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Entry entry = entries.get(position);
            ContactFolderCell cell = (ContactFolderCell) holder.itemView;
            cell.bind(entry.person, entry.routes, entry.title, entry.subtitle, entry.unread, selected.contains(entry.key));
            // Only the archive and the room get fixed placeholder icons; the other rows take their
            // avatar from bind.
            Drawable icon = entry.kind == ARCHIVE ? cell.getContext().getDrawable(R.drawable.msg_archive) : entry.kind == ROOM ? cell.getContext().getDrawable(R.drawable.tg_nearby_avatar) : null;
            if (icon != null) cell.avatar.placeholder(icon);
            cell.setPreview(entry.preview, entry.date);
            // The last argument is false only for the bottom row.
            cell.setChatState(entry.pinned, entry.muted, position < entries.size() - 1);
            // Tapping the folder area opens the chat list only for rows with several chats, and
            // never in forward mode.
            boolean folderRow = (entry.kind == PERSON || entry.kind == SAVED) && entry.chats.size() > 1 && forwardDelegate == null;
            cell.setFolderClick(folderRow ? () -> openFolder(entry, cell) : null);
            // Cells are recycled, so a cell that is not a drop target has its drag listener
            // cleared, or an earlier row's listener would stay on it.
            if (forwardDelegate == null && entry.kind != ARCHIVE) LinkedContactUI.dropTarget(AllChatsActivity.this, cell, mainRoute(entry));
            else cell.setOnDragListener(null);
        }
    }
}
