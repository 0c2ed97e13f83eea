/*
 * Turns two conversations into one time-ordered list. localGroup and peerGroup produce groups of
 * the shape this screen reads, both through normalize, which keeps only messages with text. build
 * reads the "left" and "right" groups, joins their titles into one header string and copies every
 * message with its group title added, then sorts the copies by "at". The adapter shows the String
 * row as a header cell and each JSONObject row as a detail cell. Only the header is enabled, and
 * tapping it opens the left group's peer chat if one is named.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.NearbyAttachments;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextDetailCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Shows a nearby chat and the peer's linked chat as one conversation. The input holds two groups,
 * "left" and "right", each {title, messages: [{text, at (ms), outgoing}]}; the left one may name
 * its nearby "peer", whose chat its header opens.
 */
public final class NearbyMergeChatsActivity extends BaseFragment {
    /**
     * Read by build and the click listener; build adds the group title to copies, never to these
     * objects.
     */
    private final JSONObject merge;
    /**
     * Position 0 holds the header String and the rest hold message objects; the adapter tells them
     * apart with instanceof.
     */
    private final List<Object> rows = new ArrayList<>();

    public NearbyMergeChatsActivity(JSONObject merge) {
        this.merge = merge;
    }

    /** The group of a nearby conversation; without listed messages they come from the inbox. */
    public static JSONObject localGroup(JSONObject conversation, String title) throws JSONException {
        // A null conversation is treated as empty: no peer, so no inbox messages, giving a group
        // with no messages.
        JSONObject source = conversation == null ? new JSONObject() : conversation;
        String peer = source.optString("peer");
        JSONArray messages = source.optJSONArray("messages");
        if (messages == null) {
            messages = new JSONArray();
            // The inbox is searched only when a peer is named; a message with content is shown as
            // its attachment summary instead of its text.
            if (!peer.isEmpty()) for (NearbyInbox.Message message : NearbySession.get().inbox.messages) {
                if (!peer.equals(message.peer)) continue;
                messages.put(new JSONObject().put("text", message.content == null ? message.text : NearbyAttachments.summary(message.content))
                        .put("at", message.at).put("outgoing", message.outgoing));
            }
        }
        // Listed and inbox messages alike pass through normalize.
        return new JSONObject().put("title", title).put("peer", peer).put("messages", normalize(messages));
    }

    /** The group of the peer's linked chat; a missing row gives an empty group. */
    public static JSONObject peerGroup(JSONObject row) throws JSONException {
        JSONObject source = row == null ? new JSONObject() : row;
        JSONArray messages = source.optJSONArray("messages");
        // Title from "title", else "name", else "".
        return new JSONObject().put("title", source.optString("title", source.optString("name")))
                .put("messages", normalize(messages == null ? new JSONArray() : messages));
    }

    private static JSONArray normalize(JSONArray messages) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            // Entries that are not objects or have empty text are dropped; a missing "at" becomes
            // 0, so such messages sort first, and a missing "outgoing" becomes false.
            if (message == null || message.optString("text").isEmpty()) continue;
            result.put(new JSONObject().put("text", message.optString("text")).put("at", message.optLong("at"))
                    .put("outgoing", message.optBoolean("outgoing")));
        }
        return result;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.LinkedContactMergeChats));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        // rows must be filled before the adapter reports its count.
        build();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        RecyclerListView list = new RecyclerListView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerListView.SelectionAdapter() {
            @Override
            public int getItemCount() {
                return rows.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Type 0 for the header string, type 1 for messages.
                return rows.get(position) instanceof String ? 0 : 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell = viewType == 0 ? new HeaderCell(parent.getContext()) : new TextDetailCell(parent.getContext());
                cell.setBackground(Theme.getSelectorDrawable(false));
                return new RecyclerListView.Holder(cell);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Object row = rows.get(position);
                if (row instanceof String) {
                    ((HeaderCell) holder.itemView).setText((String) row);
                    return;
                }
                JSONObject message = (JSONObject) row;
                // "at" is in milliseconds and the date formatter takes seconds: 90,000 ms becomes
                // 90. The detail reads group title, date and, for outgoing messages, the from-you
                // marker, joined by " · ".
                String detail = message.optString("group") + " · " + LocaleController.formatDateChat(message.optLong("at") / 1000)
                        + (message.optBoolean("outgoing") ? " · " + LocaleController.getString(R.string.FromYou) : "");
                ((TextDetailCell) holder.itemView).setTextAndValue(message.optString("text"), detail, position + 1 < rows.size());
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                // Only the header is enabled, so position 0 is the only row that reacts to taps.
                return holder.getItemViewType() == 0;
            }
        });
        list.setOnItemClickListener((view, position) -> {
            // The left group is read again at tap time; no left group or an empty peer means the
            // tap does nothing.
            String peer = merge.optJSONObject("left") == null ? "" : merge.optJSONObject("left").optString("peer");
            if (position == 0 && !peer.isEmpty()) presentFragment(new NearbyPrivateActivity(peer));
        });
        root.addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = root;
        return root;
    }

    /** One header naming both chats, then the messages of both in time order. */
    private void build() {
        // Cleared so that a second build does not append a second copy of every row.
        rows.clear();
        JSONObject left = merge.optJSONObject("left"), right = merge.optJSONObject("right");
        List<JSONObject> messages = new ArrayList<>();
        StringBuilder header = new StringBuilder();
        for (JSONObject group : new JSONObject[]{left, right}) {
            if (group == null) continue;
            String title = group.optString("title");
            // Non-empty titles are joined with " + ": "A" and "B" give "A + B", a right title
            // alone gives "B", and two empty titles leave "".
            if (!title.isEmpty()) header.append(header.length() == 0 ? "" : " + ").append(title);
            JSONArray items = group.optJSONArray("messages");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                try {
                    // Copied through its text form so "group" is added without touching the input;
                    // a copy that fails to parse is dropped.
                    messages.add(new JSONObject(item.toString()).put("group", title));
                } catch (JSONException ignored) {
                }
            }
        }
        // List.sort is stable, so messages with equal times keep left-group messages ahead of
        // right-group ones.
        messages.sort(Comparator.comparingLong(message -> message.optLong("at")));
        // Added even when empty, which keeps the header at position 0 where the click listener
        // expects it.
        rows.add(header.toString());
        rows.addAll(messages);
    }
}
