/*
 * Lists nearby people as avatar rows in one of four modes fixed at construction: 0 participants
 * from session.people(), 1 contacts, 2 private chats and 3 blocked people. refresh collects the
 * ids for the mode into ids, which the adapter reads by position. It runs after createView and on
 * every inbox or room update. In mode 0 the screen tells the session it is the shown public screen
 * while resumed. Tapping a row opens the private chat in mode 2 and the peer profile otherwise.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.MeshParticipant;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyDialogs;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EmptyTextProgressView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public final class NearbyPeopleActivity extends NearbyScreen {
    /**
     * Ordered peer ids without duplicates from the last refresh; a position here is an adapter
     * position.
     */
    private final ArrayList ids = new ArrayList();
    private RecyclerListView list;
    private RecyclerListView.SelectionAdapter adapter;
    private final int mode;

    public NearbyPeopleActivity(int mode) { this.mode = mode; }

    @Override public void onResume() {
        // In mode 0 the screen reports itself shown before the base resume and hidden after the
        // base pause; onFragmentDestroy passes false again, so the final state is hidden whichever
        // of the two runs last.
        if (mode == 0) session.showPublicScreen(this, true);
        super.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        if (mode == 0) session.showPublicScreen(this, false);
    }

    @Override public void onFragmentDestroy() {
        if (mode == 0) session.showPublicScreen(this, false);
        super.onFragmentDestroy();
    }

    @Override public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(mode == 3 ? R.string.TgNearbyBlockedPeople : mode == 1 ? R.string.TgNearbyContacts : mode == 2 ? R.string.TgNearbyPrivateChats : R.string.TgNearbyMembers));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        // Menu item id for archived chats; the item is added only in mode 2, and the click handler
        // compares against this id.
        int archived = 9712;
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override public void onItemClick(int id) {
                if (id == -1) finishFragment();
                else if (id == archived) presentFragment(new NearbyArchivedChatsActivity());
            }
        });
        if (mode == 2) {
            actionBar.createMenu().addItem(9713, R.drawable.ic_ab_other)
                    .addSubItem(archived, R.drawable.msg_archive, LocaleController.getString(R.string.ArchivedChats));
        }
        list = new RecyclerListView(context);
        list.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RecyclerListView.SelectionAdapter() {
            @Override public int getItemCount() { return ids.size(); }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
                ImageView image = new ImageView(context);
                row.addView(image, LayoutHelper.createLinear(48, 48));
                LinearLayout text = new LinearLayout(context);
                text.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(context);
                title.setTextSize(17);
                title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                text.addView(title);
                TextView status = new TextView(context);
                status.setTextSize(14);
                status.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
                text.addView(status);
                row.addView(text, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1F, 14, 0, 0, 0));
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                return new RecyclerListView.Holder(row);
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
                // Reads children by index, so it depends on the order onCreateViewHolder adds
                // them: image then text column, and inside that, title then status.
                String id = (String) ids.get(index);
                JSONObject card = NearbyPeerActivity.card(session, id);
                NearbyInbox.Peer local = session.inbox.peer(id);
                boolean online = session.online(id);
                LinearLayout row = (LinearLayout) holder.itemView;
                LinearLayout text = (LinearLayout) row.getChildAt(1);
                ((ImageView) row.getChildAt(0)).setImageDrawable(new NearbyAvatar(card.optString("avatar", "seed:" + id)));
                ((TextView) text.getChildAt(0)).setText(card.optString("name", id));
                ((TextView) text.getChildAt(1)).setText(LocaleController.getString(online ? R.string.TgNearbyPeerOnline : R.string.TgNearbyPeerOffline)
                        + (local != null && local.unread > 0 ? " · " + local.unread : "")
                        + (local != null && local.blocked ? " · " + LocaleController.getString(R.string.TgNearbyBlocked) : ""));
            }
            @Override public boolean isEnabled(RecyclerView.ViewHolder holder) { return true; }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((item, index) -> {
            // The index is checked against the current ids before use.
            if (index >= 0 && index < ids.size()) presentFragment(mode == 2 ? new NearbyPrivateActivity((String) ids.get(index)) : new NearbyPeerActivity((String) ids.get(index)));
        });
        // Long press exists only for private chats and opens the chat menu anchored to the pressed
        // row.
        if (mode == 2) list.setOnItemLongClickListener((item, index) -> {
            if (index < 0 || index >= ids.size()) return false;
            NearbyPrivateChatMenu.show(this, item, (String) ids.get(index), null, null);
            return true;
        });
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        root.addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        EmptyTextProgressView empty = new EmptyTextProgressView(context);
        empty.setText(LocaleController.getString(mode == 3 ? R.string.TgNearbyNoBlockedPeople : mode == 0 ? R.string.TgNearbyNobody : mode == 1 ? R.string.TgNearbyNoContacts : R.string.TgNearbyNoPrivateChats));
        empty.showTextView();
        root.addView(empty, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The empty view shows while ids is empty, with a message chosen per mode.
        list.setEmptyView(empty);
        fragmentView = root;
        refresh();
        return root;
    }

    private void refresh() {
        // Skipped until createView has created the adapter.
        if (adapter == null) return;
        // A LinkedHashSet drops repeated ids while keeping insertion order, which becomes the list
        // order.
        LinkedHashSet values = new LinkedHashSet();
        if (mode == 0) for (MeshParticipant profile : session.people()) {
            // The user's own identity is left out of the participant list.
            if (!profile.id.equals(session.identity())) values.add(profile.id);
        }
        // This loop runs in every mode but adds ids only in mode 1, and only for contacts.
        for (NearbyInbox.Peer local : session.inbox.peers) {
            if (mode == 1 && local.contact) values.add(local.id);
        }
        // Private chats keep the order returned by NearbyDialogs.project for the current time.
        if (mode == 2) for (NearbyDialogs.Dialog dialog : NearbyDialogs.project(session.inbox, "", System.currentTimeMillis())) values.add(dialog.peer.id);
        if (mode == 3) values.addAll(NearbySettings.blockedPeople());
        ids.clear();
        ids.addAll(values);
        // The whole list is redrawn on each refresh, and every bind reads fresh values from the
        // session.
        adapter.notifyDataSetChanged();
    }

    @Override public void onInbox(NearbyInbox.Snapshot snapshot) { refresh(); }
    @Override public void onRoom(List participants, List transit) { refresh(); }
}
