/*
 * Turns a query into a flat list of rows for a RecyclerView. searchDialogs resets all state, fills
 * localResults from the account's loaded dialogs and contacts, and schedules startNetworkSearch,
 * which sends contacts.search and the first messages.searchGlobal page. Each server reply is
 * dropped unless its captured generation still equals the field, so answers to an older query
 * never mix in. Every change to the three result lists goes through publish, which rebuilds rows
 * in a fixed order (chats, server peers, messages, loading row) and notifies the adapter; binding
 * reads only rows. Paging continues through loadMoreSearchMessages from the offset of the last raw
 * message of the previous page.
 */
package org.telegram.ui.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Cells.GraySectionCell;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.RadialProgressView;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Search over one account: its loaded chats and contacts at once, then (unless local-only) the
 * server's contacts.search for other peers and messages.searchGlobal for messages, paged on
 * demand. Rows are section headers (item "section"), users or chats, messages and a loading row.
 */
public class DialogsSearchAdapter extends RecyclerListView.SelectionAdapter {
    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder; dialog and message
     * rows both use a DialogCell and differ only in one constructor flag.
     */
    public static final int VIEW_TYPE_DIALOG = 0, VIEW_TYPE_SECTION = 1, VIEW_TYPE_MESSAGE = 2, VIEW_TYPE_LOADING = 7;
    /**
     * MESSAGES_PAGE is both the request limit and the end test, since a shorter page ends paging;
     * NETWORK_DELAY is the debounce in milliseconds before the server is asked.
     */
    private static final int MESSAGES_PAGE = 20, NETWORK_DELAY = 300;

    /**
     * Callbacks to the hosting screen; of these, this adapter calls only isSelected,
     * runResultsEnterAnimation, searchStateChanged and getSearchForumDialogId.
     */
    public interface DialogsSearchAdapterDelegate {
        boolean isSelected(long dialogId);

        void didPressedOnSubDialog(long dialogId);

        void needRemoveHint(long dialogId);

        void needClearList();

        void runResultsEnterAnimation();

        void searchStateChanged(boolean searching, boolean animated);

        /** A dialog to search messages in, or 0 for every chat. */
        long getSearchForumDialogId();

        void didPressedBlockedDialog(View view, long dialogId);
    }

    /**
     * One list position: its view type, the object getItem returns, and the header text, which
     * only section rows use.
     */
    private static final class Row {
        final int type;
        final Object item;
        final String header;

        Row(int type, Object item, String header) {
            this.type = type;
            this.item = item;
            this.header = header;
        }
    }

    private final Context context;
    private final Set<Long> excluded, only;
    private final boolean searchMessages, globalSearch;
    private final int dialogsType;
    private final Theme.ResourcesProvider resourcesProvider;
    private final int currentAccount;
    /**
     * Rebuilt from scratch by publish and the only source for getItemCount, getItemViewType and
     * binding; the three result lists below feed it.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    private final ArrayList<Object> localResults = new ArrayList<>(), globalResults = new ArrayList<>();
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    /**
     * Held in one field so cancelRunOnUIThread removes exactly the callback that was posted.
     */
    private final Runnable networkSearch = this::startNetworkSearch;
    private DialogsSearchAdapterDelegate delegate;
    private String query;
    private int folderId;
    /**
     * Incremented by each searchDialogs; callbacks compare their captured copy with it and discard
     * themselves when the two differ.
     */
    private int generation;
    /**
     * Request ids from ConnectionsManager, 0 when none is outstanding; isSearching and publish
     * both read them.
     */
    private int peersRequest, messagesRequest;
    /**
     * hasPendingNetwork is true between posting networkSearch and its run, so isSearching reports
     * a search during the debounce.
     */
    private boolean localOnly, messagesEndReached, hasPendingNetwork;
    /**
     * Offset for the next messages.searchGlobal page, taken from the last raw message of the
     * previous page; nextId 0 means the first page.
     */
    private int nextRate, nextId;
    private long nextPeer;

    /**
     * @param excludedDialogs dialogs never listed, or null
     * @param messagesSearch  1 also searches messages
     * @param dialogsType     0 every chat, 1 only users, 2 only groups and channels
     * @param onlyDialogs     when not null, the only dialogs that may be listed
     * @param globalSearch    also asks the server for peers outside the loaded chats
     */
    public DialogsSearchAdapter(Context context, Set<Long> excludedDialogs, int messagesSearch, int dialogsType, Set<Long> onlyDialogs, boolean globalSearch,
                                Theme.ResourcesProvider resourcesProvider, int account) {
        this.context = context;
        this.excluded = excludedDialogs;
        // Any value other than 1 turns message search off.
        this.searchMessages = messagesSearch == 1;
        this.dialogsType = dialogsType;
        this.only = onlyDialogs;
        this.globalSearch = globalSearch;
        this.resourcesProvider = resourcesProvider;
        this.currentAccount = account;
    }

    public void setDelegate(DialogsSearchAdapterDelegate delegate) {
        this.delegate = delegate;
    }

    /** Local-only search uses the loaded chats and contacts and sends nothing to the server. */
    public void setLocalOnly(boolean value) {
        localOnly = value;
    }

    /** The servers of this app offer no sponsored search results, so there is nothing to add. */
    public void setSponsoredSearch(boolean value) {
    }

    /** Whether the rows belong to the query last given to searchDialogs. */
    public boolean hasCurrentSearchResults() {
        return !TextUtils.isEmpty(query);
    }

    public boolean isSearching() {
        // True while either request is out, or during the debounce before startNetworkSearch runs.
        return peersRequest != 0 || messagesRequest != 0 || query != null && !localOnly && hasPendingNetwork;
    }

    public boolean isMessagesSearchEndReached() {
        // Also true when messages are not searched at all, so callers never ask for more pages in
        // that case.
        return !searchMessages || localOnly || messagesEndReached;
    }

    /**
     * Starts a search; null or empty clears the results. Local results are listed at once, the
     * server is asked 300 ms later unless immediately is set.
     */
    public void searchDialogs(String text, int folderId, boolean immediately) {
        // The pending debounce and in-flight requests are cancelled and generation bumped before
        // the lists are cleared, so no answer to the previous query can land in the new results.
        AndroidUtilities.cancelRunOnUIThread(networkSearch);
        cancelRequests();
        generation++;
        this.folderId = folderId;
        // Trimming can leave an empty string, e.g. "  " becomes "", which the next test treats
        // like null.
        query = TextUtils.isEmpty(text) ? null : text.trim();
        localResults.clear();
        globalResults.clear();
        messages.clear();
        messagesEndReached = false;
        nextRate = nextId = 0;
        nextPeer = 0;
        hasPendingNetwork = false;
        if (query != null && !query.isEmpty()) {
            // Lowercasing with Locale.ROOT makes the query compare the same way on every device
            // locale, matching the lowercasing in matches.
            searchLocal(query.toLowerCase(Locale.ROOT));
            // The server is involved only when it can add something: peers outside the loaded
            // chats, or messages.
            if (!localOnly && (globalSearch || searchMessages)) {
                hasPendingNetwork = true;
                AndroidUtilities.runOnUIThread(networkSearch, immediately ? 0 : NETWORK_DELAY);
            }
        } else {
            query = null;
        }
        // Local results are shown at once, before any server answer.
        publish();
        if (delegate != null) delegate.searchStateChanged(isSearching(), false);
    }

    public void clearRecentSearch() {
        searchDialogs(null, folderId, false);
    }

    private boolean allowed(long dialogId) {
        if (excluded != null && excluded.contains(dialogId)) return false;
        if (only != null && !only.contains(dialogId)) return false;
        // With type 1 only user dialogs pass, with any other non-zero type only non-user dialogs;
        // e.g. type 2 and a positive user id gives false == true, which is false.
        return dialogsType == 0 || (dialogsType == 1) == DialogObject.isUserDialog(dialogId);
    }

    private static boolean matches(String name, String username, String query) {
        if (name != null) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith(query) || lower.contains(" " + query) || lower.contains(query)) return true;
        }
        return username != null && username.toLowerCase(Locale.ROOT).startsWith(query.startsWith("@") ? query.substring(1) : query);
    }

    private void searchLocal(String lower) {
        // While searching inside one forum dialog, no loaded chats or contacts are listed, only
        // messages from the server.
        if (delegate != null && delegate.getSearchForumDialogId() != 0) return;
        MessagesController controller = MessagesController.getInstance(currentAccount);
        long self = UserConfig.getInstance(currentAccount).getClientUserId();
        // Keeps each dialog id once across the dialog pass and the contact pass.
        HashSet<Long> seen = new HashSet<>();
        for (TLRPC.Dialog dialog : controller.getDialogs(folderId)) {
            // Folder entries and secret chats are skipped; peer below can also return null for a
            // dialog whose user or chat is not loaded.
            if (dialog instanceof TLRPC.TL_dialogFolder || DialogObject.isEncryptedDialog(dialog.id) || !allowed(dialog.id)) continue;
            Object item = peer(controller, dialog.id);
            if (item == null) continue;
            // The account's own dialog is matched under the Saved Messages title, so searching
            // that title finds it.
            String name = dialog.id == self ? LocaleController.getString(R.string.SavedMessages) : DialogObject.getName(currentAccount, dialog.id);
            String username = item instanceof TLRPC.User ? UserObject.getPublicUsername((TLRPC.User) item) : null;
            if (matches(name, username, lower) && seen.add(dialog.id)) localResults.add(item);
        }
        // Contacts are added only in the main folder and after its dialogs, so a contact who
        // already has a dialog keeps the dialog's place.
        if (folderId != 0) return;
        for (TLRPC.TL_contact contact : ContactsController.getInstance(currentAccount).contacts) {
            TLRPC.User user = controller.getUser(contact.user_id);
            if (user == null || !allowed(user.id) || seen.contains(user.id)) continue;
            if (matches(UserObject.getUserName(user), UserObject.getPublicUsername(user), lower) && seen.add(user.id)) localResults.add(user);
        }
    }

    /**
     * Positive dialog ids are users, negative ones chats with the id negated; either lookup may
     * return null.
     */
    private static Object peer(MessagesController controller, long dialogId) {
        return dialogId > 0 ? controller.getUser(dialogId) : controller.getChat(-dialogId);
    }

    /**
     * Inverse of peer: maps a result back to its dialog id; anything else, including the header
     * string, gives 0.
     */
    private static long dialogId(Object item) {
        if (item instanceof TLRPC.User) return ((TLRPC.User) item).id;
        if (item instanceof TLRPC.Chat) return -((TLRPC.Chat) item).id;
        return item instanceof MessageObject ? ((MessageObject) item).getDialogId() : 0;
    }

    private void startNetworkSearch() {
        // Cleared first so isSearching now depends only on the request ids set below.
        hasPendingNetwork = false;
        if (query == null || localOnly) return;
        // generation and query are copied so each callback keeps the values of the search that
        // sent it.
        int current = generation;
        String text = query;
        ConnectionsManager connections = ConnectionsManager.getInstance(currentAccount);
        // Peer search is skipped inside a forum dialog, as in searchLocal.
        if (globalSearch && (delegate == null || delegate.getSearchForumDialogId() == 0)) {
            TLRPC.TL_contacts_search request = new TLRPC.TL_contacts_search();
            request.q = text;
            request.limit = 50;
            // The reply arrives off the UI thread and is moved onto it, where the lists and
            // generation are read.
            peersRequest = connections.sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (current != generation) return;
                peersRequest = 0;
                if (response instanceof TLRPC.TL_contacts_found) {
                    TLRPC.TL_contacts_found found = (TLRPC.TL_contacts_found) response;
                    MessagesController controller = MessagesController.getInstance(currentAccount);
                    // Users and chats from the reply are stored in the controller first, because
                    // peer below looks them up there.
                    controller.putUsers(found.users, false);
                    controller.putChats(found.chats, false);
                    MessagesStorage.getInstance(currentAccount).putUsersAndChats(found.users, found.chats, true, true);
                    HashSet<Long> seen = new HashSet<>();
                    // Seeding seen with the local ids keeps a peer already listed under Chats out
                    // of the server section.
                    for (Object item : localResults) seen.add(dialogId(item));
                    // my_results come before results, so the account's own matches lead the
                    // section.
                    ArrayList<TLRPC.Peer> peers = new ArrayList<>(found.my_results);
                    peers.addAll(found.results);
                    for (TLRPC.Peer peer : peers) {
                        long id = DialogObject.getPeerDialogId(peer);
                        Object item = peer(controller, id);
                        if (item != null && allowed(id) && seen.add(id)) globalResults.add(item);
                    }
                }
                // Runs for errors and unexpected responses too, so the screen still learns that
                // this request finished.
                finishRequest();
            }));
        }
        if (searchMessages) loadMessages(current, text);
        // Reported here because outstanding requests now replace the debounce as the reason for
        // searching.
        if (delegate != null) delegate.searchStateChanged(isSearching(), false);
    }

    /** Asks for the next page of messages after the last one listed. */
    public void loadMoreSearchMessages() {
        // Ignored while a page is loading or the first request still waits for its debounce, so at
        // most one message request is out at a time.
        if (query == null || localOnly || !searchMessages || messagesEndReached || messagesRequest != 0 || hasPendingNetwork) return;
        loadMessages(generation, query);
        // Publishing now adds the loading row, since messagesRequest is set and earlier messages
        // exist.
        publish();
    }

    private void loadMessages(int current, String text) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.TL_messages_searchGlobal request = new TLRPC.TL_messages_searchGlobal();
        request.q = text;
        request.limit = MESSAGES_PAGE;
        request.filter = new TLRPC.TL_inputMessagesFilterEmpty();
        // Bit 1 of flags marks folder_id as present in the request.
        request.flags |= 1;
        request.folder_id = folderId;
        // The first page uses an empty peer and zero offsets; later pages continue from the saved
        // date, id and peer.
        if (nextId == 0) {
            request.offset_peer = new TLRPC.TL_inputPeerEmpty();
        } else {
            request.offset_rate = nextRate;
            request.offset_id = nextId;
            request.offset_peer = controller.getInputPeer(nextPeer);
        }
        // Read once before sending, so the reply is filtered by the forum dialog that was current
        // at request time.
        long onlyDialog = delegate == null ? 0 : delegate.getSearchForumDialogId();
        messagesRequest = ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
            // Parsing runs on the network callback thread; only the finished page is handed to the
            // UI thread.
            ArrayList<MessageObject> page = new ArrayList<>();
            MessageObject[] lastRaw = new MessageObject[1];
            TLRPC.messages_Messages result = response instanceof TLRPC.messages_Messages ? (TLRPC.messages_Messages) response : null;
            if (result != null) {
                controller.putUsers(result.users, false);
                controller.putChats(result.chats, false);
                for (TLRPC.Message message : result.messages) {
                    MessageObject object = new MessageObject(currentAccount, message, false, true);
                    // The last message is remembered before filtering, so the next offset advances
                    // even when every message of the page is filtered out.
                    lastRaw[0] = object;
                    if ((onlyDialog == 0 || object.getDialogId() == onlyDialog) && allowed(object.getDialogId())) page.add(object);
                }
            }
            AndroidUtilities.runOnUIThread(() -> {
                // A stale reply is dropped whole, offsets included.
                if (current != generation) return;
                messagesRequest = 0;
                // A missing or failed response also ends paging; e.g. 13 messages for a limit of
                // 20 means there is no further page.
                messagesEndReached = result == null || result.messages.size() < MESSAGES_PAGE;
                if (lastRaw[0] != null) {
                    nextRate = lastRaw[0].messageOwner.date;
                    nextId = lastRaw[0].getId();
                    nextPeer = lastRaw[0].getDialogId();
                }
                messages.addAll(page);
                finishRequest();
            });
        });
    }

    /**
     * Common end of each server reply: rebuild rows, report the state animated, then play the
     * enter animation.
     */
    private void finishRequest() {
        publish();
        if (delegate != null) {
            delegate.searchStateChanged(isSearching(), true);
            delegate.runResultsEnterAnimation();
        }
    }

    private void cancelRequests() {
        ConnectionsManager connections = ConnectionsManager.getInstance(currentAccount);
        if (peersRequest != 0) connections.cancelRequest(peersRequest, true);
        if (messagesRequest != 0) connections.cancelRequest(messagesRequest, true);
        // Zeroed after cancelling so isSearching and publish no longer count these requests.
        peersRequest = messagesRequest = 0;
    }

    private void publish() {
        rows.clear();
        // With no query the rows stay empty and the list is cleared.
        if (query != null) {
            if (!localResults.isEmpty()) {
                rows.add(new Row(VIEW_TYPE_SECTION, "section", LocaleController.getString(R.string.Chats)));
                for (Object item : localResults) rows.add(new Row(VIEW_TYPE_DIALOG, item, null));
            }
            if (!globalResults.isEmpty()) {
                rows.add(new Row(VIEW_TYPE_SECTION, "section", LocaleController.getString(R.string.Search)));
                for (Object item : globalResults) rows.add(new Row(VIEW_TYPE_DIALOG, item, null));
            }
            if (!messages.isEmpty()) {
                rows.add(new Row(VIEW_TYPE_SECTION, "section", LocaleController.getString(R.string.AvatarPreviewSearchMessages)));
                for (MessageObject item : messages) rows.add(new Row(VIEW_TYPE_MESSAGE, item, null));
            }
            // The loading row follows the messages only while a further page is fetched; the first
            // page shows none.
            if (messagesRequest != 0 && !messages.isEmpty()) rows.add(new Row(VIEW_TYPE_LOADING, null, null));
        }
        notifyDataSetChanged();
    }

    /** A user, a chat, a message, the string "section" for headers, or null for the loading row. */
    public Object getItem(int position) {
        // Out-of-range positions give null, the same as the loading row.
        return position < 0 || position >= rows.size() ? null : rows.get(position).item;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        int type = holder.getItemViewType();
        // Only users, chats and messages respond to taps; headers and the loading row do not.
        return type == VIEW_TYPE_DIALOG || type == VIEW_TYPE_MESSAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_SECTION) {
            view = new GraySectionCell(context, resourcesProvider);
        } else if (viewType == VIEW_TYPE_LOADING) {
            RadialProgressView progress = new RadialProgressView(context, resourcesProvider);
            progress.setSize(AndroidUtilities.dp(28));
            progress.setMinimumHeight(AndroidUtilities.dp(48));
            view = progress;
        } else {
            view = new DialogCell(null, context, true, viewType == VIEW_TYPE_DIALOG, currentAccount, resourcesProvider);
        }
        // The loading row has a fixed 48 dp height; the others size to their content.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, viewType == VIEW_TYPE_LOADING ? AndroidUtilities.dp(48) : RecyclerView.LayoutParams.WRAP_CONTENT));
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (row.type == VIEW_TYPE_SECTION) {
            ((GraySectionCell) holder.itemView).setText(row.header);
            return;
        }
        if (row.type == VIEW_TYPE_LOADING) return;
        DialogCell cell = (DialogCell) holder.itemView;
        MessagesController controller = MessagesController.getInstance(currentAccount);
        DialogCell.CustomDialog dialog = new DialogCell.CustomDialog();
        // Users, chats and messages are all drawn through a CustomDialog built here from the
        // dialog id.
        long id = dialogId(row.item);
        dialog.id = (int) id;
        dialog.name = id == UserConfig.getInstance(currentAccount).getClientUserId() ? LocaleController.getString(R.string.SavedMessages) : DialogObject.getName(currentAccount, id);
        AvatarDrawable avatar = new AvatarDrawable();
        TLRPC.User user = id > 0 ? controller.getUser(id) : null;
        if (user != null) avatar.setInfo(user);
        else avatar.setInfo(Math.abs(id), dialog.name, null);
        dialog.avatar = avatar;
        if (row.item instanceof MessageObject) {
            MessageObject message = (MessageObject) row.item;
            dialog.message = message.messageText == null ? "" : message.messageText.toString();
            dialog.date = message.messageOwner.date;
            // 0 for messages sent by the account, -1 for others.
            dialog.sent = message.isOutOwner() ? 0 : -1;
        } else {
            String username = user != null ? UserObject.getPublicUsername(user) : null;
            // Peer rows show @username, else +phone, else nothing, and hide the date.
            dialog.message = username != null ? "@" + username : user != null && !TextUtils.isEmpty(user.phone) ? "+" + user.phone : "";
            dialog.hideDate = true;
        }
        // A separator is drawn only between two rows of the same type, so the last row of each
        // section has none.
        cell.useSeparator = position + 1 < rows.size() && rows.get(position + 1).type == row.type;
        // Selection is asked from the delegate on each bind, so a rebind reflects the host's
        // current state.
        cell.setSelected(delegate != null && delegate.isSelected(id));
        cell.setDialog(dialog);
    }
}
