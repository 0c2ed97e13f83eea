/*
 * Lists nearby private dialogs from the shared NearbySession inbox, filtered by the action bar
 * search text. Tapping a dialog opens its chat, and a long press shows its menu. refresh()
 * rebuilds the dialogs list through NearbyDialogs.project using the current query, then redraws
 * the adapter. It runs on creation, on every search change, on resume, and whenever the inbox
 * observer fires while the screen is resumed. The adapter fills every row through the static
 * bind(), which maps one dialog onto a DialogCell.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyDialogs;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.EmptyTextProgressView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

/** Archived nearby private chats, with search. */
public final class NearbyArchivedChatsActivity extends BaseFragment {

    private final NearbySession session = NearbySession.get();
    private final ArrayList<NearbyDialogs.Dialog> dialogs = new ArrayList<>();
    /**
     * One Runnable instance is kept so that the object registered in onResume is the same one
     * removed later; a new method reference each time would be a different object.
     */
    private final Runnable observer = this::refresh;
    private RecyclerListView list;
    private RecyclerListView.SelectionAdapter adapter;
    /**
     * Stays empty until the user types, and is reset to empty when the search field collapses.
     */
    private String query = "";

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.ArchivedChats));
        actionBar.setSubtitle(LocaleController.getString(R.string.TgNearbyTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        actionBar.createMenu().addItem(1, R.drawable.outline_header_search).setIsSearchField(true)
                .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onTextChanged(EditText editText) {
                        // Each keystroke runs the whole projection again with the new text.
                        query = editText.getText().toString();
                        refresh();
                    }

                    @Override
                    public void onSearchCollapse() {
                        query = "";
                        refresh();
                    }
                }).setSearchFieldHint(LocaleController.getString(R.string.Search));
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        fragmentView = root;
        list = new RecyclerListView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter = new RecyclerListView.SelectionAdapter() {
            @Override
            public int getItemCount() {
                return dialogs.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerListView.Holder(new DialogCell(null, parent.getContext(), false, false,
                        currentAccount, getResourceProvider()));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                DialogCell cell = (DialogCell) holder.itemView;
                // Every row except the last draws a separator: with three dialogs, positions 0 and
                // 1 draw one and position 2 does not.
                cell.useSeparator = position + 1 < dialogs.size();
                bind(cell, dialogs.get(position), session);
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                return true;
            }
        });
        root.addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        EmptyTextProgressView empty = new EmptyTextProgressView(context);
        empty.setText(LocaleController.getString(R.string.FilterNoChatsToDisplay));
        empty.showTextView();
        root.addView(empty, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        list.setEmptyView(empty);
        list.setOnItemClickListener((view, position) -> {
            // The position is checked against the current list, because refresh() can rebuild the
            // list between layout and the click.
            if (position >= 0 && position < dialogs.size()) {
                presentFragment(new NearbyPrivateActivity(dialogs.get(position).peer.id));
            }
        });
        list.setOnItemLongClickListener((view, position) -> {
            if (position >= 0 && position < dialogs.size()) {
                NearbyPrivateChatMenu.show(this, view, dialogs.get(position).peer.id, null, null);
                // Returning true marks the long press as handled.
                return true;
            }
            return false;
        });
        refresh();
        return root;
    }

    /**
     * A new CustomDialog is built on every bind, so the cell shows session and settings state as
     * it is at bind time.
     */
    static void bind(DialogCell cell, NearbyDialogs.Dialog source, NearbySession session) {
        DialogCell.CustomDialog dialog = new DialogCell.CustomDialog();
        // The cell's numeric id is the hash code of the peer id.
        dialog.id = source.peer.id.hashCode();
        dialog.name = session.displayName(source.peer.id, source.peer.name());
        // A non-empty draft replaces the last-message preview and is prefixed with the localized
        // Draft label.
        dialog.message = source.peer.draft.isEmpty() ? source.last.text
                : LocaleController.getString(R.string.Draft) + ": " + source.peer.draft;
        // The date is converted from milliseconds to seconds: 90500 ms becomes 90.
        dialog.date = (int) (source.date / 1000);
        dialog.unread_count = source.unread;
        dialog.pinned = source.peer.pinned;
        dialog.muted = NearbySettings.privateMuted(source.peer.id);
        dialog.online = session.online(source.peer.id);
        // The avatar comes from the profile's avatar field, falling back to the peer's own avatar
        // when that field is absent.
        dialog.avatar = new NearbyAvatar(session.displayProfile(source.peer.id).optString("avatar", source.peer.avatar()));
        // Status ticks are -1 (none) when a draft is shown, when the last message is incoming or
        // when it failed. Otherwise they are 1 once the message is delivered and 0 while it is not
        // yet delivered.
        dialog.sent = source.peer.draft.isEmpty() && source.last.outgoing && !source.last.failed
                ? (source.last.delivered ? 1 : 0) : -1;
        cell.setDialog(dialog);
        cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The spoken description reads the name, the preview and the online state. It adds the
        // pluralised new-message count only when unread is above zero.
        cell.setContentDescription(dialog.name + ". " + dialog.message + ". "
                + LocaleController.getString(dialog.online
                ? R.string.TgNearbyPeerOnline : R.string.TgNearbyPeerOffline)
                + (source.unread > 0 ? ". " + LocaleController.formatPluralString("NewMessages",
                source.unread) : ""));
    }

    private void refresh() {
        // Does nothing until createView has set up the adapter, so an observer or resume call that
        // comes first has no effect.
        if (adapter == null) {
            return;
        }
        dialogs.clear();
        // The list is replaced as a whole and the adapter is notified of a full change. The last
        // argument lets the projection use the session's display names.
        dialogs.addAll(NearbyDialogs.project(session.inbox, query, System.currentTimeMillis(),
                true, peer -> session.displayName(peer.id, peer.name())));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The inbox is watched only while the screen is resumed, and the immediate refresh picks
        // up changes made while it was paused.
        session.observeInbox(observer);
        refresh();
    }

    @Override
    public void onPause() {
        session.removeInboxObserver(observer);
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        // The observer is removed again on destroy, so it is not left registered with the session.
        session.removeInboxObserver(observer);
        super.onFragmentDestroy();
    }
}
