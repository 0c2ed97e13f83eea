/*
 * Turns the rows of a GroupChatSource into RecyclerView items and turns cell taps into calls on an
 * Actions implementation. snapshot() reads the whole source into per-row lists: entry keys, change
 * signatures, album groups, avatar-run keys and top/bottom joins. The item count and the public
 * lookups read those lists rather than the live source. refresh() takes a new snapshot and lets
 * DiffUtil compare old and new keys for identity and signatures for content, so only changed rows
 * rebind. Albums are built only while the attached list uses a GridLayoutManager, and a sponsored
 * row the user hid is shown as a header-type row.
 */
package org.telegram.ui.Components;

import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * Shows a {@link GroupChatSource} in a {@link GroupChatListView}: one row per entry, a date header
 * for entries without a message and a {@link ChatMessageCell} tagged with its entry for the others.
 * When the list lays out in a grid, consecutive messages of one group id form an album.
 */
public class GroupChatMessagesAdapter extends RecyclerListView.SelectionAdapter {

    /** What the screen does for the taps on a message. */
    public interface Actions {
        void open(GroupChatSource.Entry entry);
        void menu(GroupChatSource.Entry entry);
        void menu(GroupChatSource.Entry entry, View anchor);
        void select(GroupChatSource.Entry entry, View anchor);
        void reaction(GroupChatSource.Entry entry, String reaction);
        void profile(GroupChatSource.Entry entry);
        void vote(GroupChatSource.Entry entry, int option);
        void reply(GroupChatSource.Entry entry, int messageId);
        default void todo(GroupChatSource.Entry entry, int id, boolean checked) {}
        default void speech(GroupChatSource.Entry entry) {}
        default void botButton(GroupChatSource.Entry entry, TL_keyboard.KeyboardButtonProto button) {}
        /** Returns true when the span was handled; otherwise links open in the browser. */
        default boolean url(GroupChatSource.Entry entry, CharacterStyle span, boolean cached) { return false; }
        /** Whether eligible messages get the read-aloud button beside their bubble. */
        default boolean supportsInlineLanguageActions() { return false; }
        /** Whether the message gets a share button beside its bubble. */
        default boolean canShare(GroupChatSource.Entry entry) { return false; }
        default void share(GroupChatSource.Entry entry, View cell) {}
    }

    /**
     * Message rows use a ChatMessageCell; header rows use a centred date label, and hidden
     * sponsored rows also take the header type.
     */
    private static final int TYPE_MESSAGE = 0, TYPE_HEADER = 1;
    /**
     * Measured against messageOwner.date, so it is in seconds; the bound is inclusive.
     */
    private static final long JOIN_SECONDS = 300;

    private final int currentAccount;
    private final GroupChatSource source;
    private final Actions actions;
    /**
     * Keys of sponsored entries the user hid; they stay for the adapter's lifetime and feed both
     * the view type and the row signature.
     */
    private final HashSet<String> hiddenCampaigns = new HashSet<>();
    /**
     * Each snapshot assigns new lists here instead of clearing them, because refresh() holds on to
     * the previous pair to diff against.
     */
    private ArrayList<String> keys = new ArrayList<>(), signatures = new ArrayList<>();
    /**
     * Indexed by row and rebuilt in place by each snapshot; it holds null for rows outside an
     * album.
     */
    private final ArrayList<MessageObject.GroupedMessages> groups = new ArrayList<>();
    private final ArrayList<String> avatarKeys = new ArrayList<>();
    private final ArrayList<boolean[]> pinned = new ArrayList<>();
    /**
     * Albums kept from the previous snapshot, so an unchanged album keeps the same instance and
     * its identity hash in the signature stays stable, which avoids a rebind.
     */
    private final HashMap<Long, MessageObject.GroupedMessages> groupCache = new HashMap<>();
    /**
     * The attached list, read only to decide whether albums apply; null while detached.
     */
    private RecyclerView list;
    private boolean albums;

    public GroupChatMessagesAdapter(int account, GroupChatSource source, Actions actions) {
        currentAccount = account;
        this.source = source;
        this.actions = actions;
        // No list is attached yet, so this first snapshot builds no albums; it still gives a
        // correct item count before attaching.
        snapshot();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        list = recyclerView;
        // The list binds every row anew after attaching, so the rows are only read again here.
        snapshot();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        list = null;
    }

    /** Reads the source again and rebinds the rows whose key or version changed. */
    public void refresh() {
        ArrayList<String> oldKeys = keys, oldSignatures = signatures;
        snapshot();
        ArrayList<String> newKeys = keys, newSignatures = signatures;
        // Move detection is off, so a reordered row is dispatched as a removal plus an insertion.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldKeys.size(); }
            @Override public int getNewListSize() { return newKeys.size(); }
            @Override public boolean areItemsTheSame(int o, int n) { return Objects.equals(oldKeys.get(o), newKeys.get(n)); }
            @Override public boolean areContentsTheSame(int o, int n) { return Objects.equals(oldSignatures.get(o), newSignatures.get(n)); }
        }, false).dispatchUpdatesTo(this);
    }

    private void snapshot() {
        // Checked on every snapshot, so a change of layout manager takes effect at the next
        // refresh or attach.
        albums = list != null && list.getLayoutManager() instanceof GridLayoutManager;
        int count = source.size();
        keys = new ArrayList<>(count);
        signatures = new ArrayList<>(count);
        groups.clear();
        avatarKeys.clear();
        pinned.clear();
        HashMap<Long, MessageObject.GroupedMessages> used = new HashMap<>();
        for (int i = 0; i < count; i++) {
            GroupChatSource.Entry entry = source.entry(i);
            MessageObject.GroupedMessages group = null;
            // Sponsored rows, and every row outside a grid, get group id 0 and therefore no album.
            long groupId = albums && entry.object != null && entry.campaign == null ? entry.object.getGroupId() : 0;
            if (groupId != 0) {
                // Later rows of an album reuse the group found at its first row, so the scan below
                // runs once per group id.
                group = used.get(groupId);
                if (group == null) {
                    ArrayList<MessageObject> members = new ArrayList<>();
                    // Collects the consecutive rows from here that carry the same group id; the
                    // run stops at a header or a different id. For example, rows 4, 5 and 6 with
                    // id 7, followed by a header, give three members.
                    for (int j = i; j < count && source.entry(j).object != null && source.entry(j).object.getGroupId() == groupId; j++) {
                        members.add(source.entry(j).object);
                    }
                    // A lone message with a group id stays a plain row, and groups holds null for
                    // it.
                    if (members.size() > 1) {
                        group = groupCache.get(groupId);
                        // The cached album is reused only if it holds exactly these members. For
                        // example, when a fourth photo arrives the sizes differ, so a new layout
                        // is calculated.
                        if (group == null || !group.messages.containsAll(members) || group.messages.size() != members.size()) {
                            group = new MessageObject.GroupedMessages();
                            group.groupId = groupId;
                            group.messages.addAll(members);
                            group.calculate();
                        }
                        used.put(groupId, group);
                    }
                }
            }
            groups.add(group);
        }
        // Only albums seen in this snapshot are kept, so the cache never holds groups for rows
        // that are gone.
        groupCache.clear();
        groupCache.putAll(used);
        // runKey carries one avatar run forward; it is reset at any row that shows no avatar.
        String runKey = null;
        for (int i = 0; i < count; i++) {
            GroupChatSource.Entry entry = source.entry(i);
            // The joins with both neighbours are stored once here, so binding and the signature
            // use the same values.
            boolean top = joins(i, i - 1), bottom = joins(i, i + 1);
            pinned.add(new boolean[]{top, bottom});
            String avatarKey = null;
            if (source.isGroup() && entry.object != null && !entry.object.isOutOwner() && entry.object.messageOwner.action == null) {
                // A new run starts where a row does not join the one above, so joined messages
                // share the key of the run's first row. For example, rows 3 to 5 from user 42 all
                // get "u42:" plus row 3's key.
                if (!top || runKey == null) runKey = sender(entry.object) + ":" + entry.key;
                avatarKey = runKey;
            } else {
                runKey = null;
            }
            avatarKeys.add(avatarKey);
            MessageObject object = entry.object;
            MessageObject.GroupedMessages group = groups.get(i);
            // Any change in these parts rebinds the row: version, message instance and update
            // flags, selection, joins, date, album instance, hidden state, avatar or preview.
            // Identity hashes make a replaced object or album count as changed even when its
            // contents are equal.
            String signature = entry.version + "|" + (object == null ? "-" : System.identityHashCode(object) + ":" + object.forceUpdate + object.reactionsChanged)
                    + "|" + entry.selecting + entry.selected + top + bottom + entry.date + "|" + (group == null ? 0 : System.identityHashCode(group))
                    + "|" + hiddenCampaigns.contains(entry.key) + "|" + System.identityHashCode(entry.avatar) + entry.previewPath;
            keys.add(entry.key);
            signatures.add(signature);
        }
    }

    private static String sender(MessageObject object) {
        // Users are keyed by id; other senders are keyed by custom name under a different prefix,
        // so a name can never equal a user key.
        if (object.messageOwner.from_id != null && object.messageOwner.from_id.user_id != 0) return "u" + object.messageOwner.from_id.user_id;
        return "n" + object.customName;
    }

    /** Whether the message at {@code position} runs on from the one at {@code other}: same sender and side, close in time. */
    private boolean joins(int position, int other) {
        // Out-of-range neighbours, headers, sponsored rows, service messages and messages on
        // opposite sides never join.
        if (other < 0 || other >= source.size()) return false;
        GroupChatSource.Entry a = source.entry(position), b = source.entry(other);
        if (a.object == null || b.object == null || a.campaign != null || b.campaign != null) return false;
        MessageObject x = a.object, y = b.object;
        if (x.messageOwner.action != null || y.messageOwner.action != null || x.isOutOwner() != y.isOutOwner()) return false;
        // Members of one album always join, whatever their sender or time.
        if (x.getGroupId() != 0 && x.getGroupId() == y.getGroupId()) return true;
        // For example, dates 1000 and 1300 join (a difference of 300), while 1000 and 1301 do not.
        return sender(x).equals(sender(y)) && Math.abs(x.messageOwner.date - y.messageOwner.date) <= JOIN_SECONDS;
    }

    /** The album place of the row's message, or null outside an album. */
    public MessageObject.GroupedMessagePosition positionAt(int position) {
        MessageObject.GroupedMessages group = groupAt(position);
        // The album's positions map is keyed by the MessageObject, so the row's own object is the
        // lookup key.
        return group == null ? null : group.positions.get(source.entry(position).object);
    }

    public MessageObject.GroupedMessages groupAt(int position) {
        // Also bounded by the source size, since the source can shrink before the next snapshot.
        return position >= 0 && position < groups.size() && position < source.size() ? groups.get(position) : null;
    }

    public boolean hasAlbums() {
        for (MessageObject.GroupedMessages group : groups) if (group != null) return true;
        return false;
    }

    /** The run of messages that share one floating avatar, or null for rows without an avatar. */
    public String avatarGroupKey(int position) {
        return position >= 0 && position < avatarKeys.size() ? avatarKeys.get(position) : null;
    }

    /** Puts back the selection and swipe shift after an item animation reset the cell's translation. */
    public static void restoreSelectionTranslation(ChatMessageCell cell) {
        cell.applyTranslation();
    }

    @Override
    public int getItemCount() {
        // Counts the snapshot, not the live source, so RecyclerView sees size changes only through
        // refresh().
        return keys.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the current source size fall back to the header type, keeping the bind in
        // bounds.
        return position < source.size() && source.entry(position).object != null && !hidden(source.entry(position)) ? TYPE_MESSAGE : TYPE_HEADER;
    }

    private boolean hidden(GroupChatSource.Entry entry) {
        return entry.campaign != null && hiddenCampaigns.contains(entry.key);
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Only message rows take touches; headers and hidden sponsored rows do not.
        return holder.getItemViewType() == TYPE_MESSAGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The label is the frame's only child; onBindViewHolder finds it at index 0.
        if (viewType == TYPE_HEADER) {
            FrameLayout frame = new FrameLayout(parent.getContext());
            TextView text = new TextView(parent.getContext());
            text.setTextSize(13);
            text.setTextColor(Theme.getColor(Theme.key_chat_serviceText));
            text.setTypeface(AndroidUtilities.bold());
            text.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(3), AndroidUtilities.dp(10), AndroidUtilities.dp(3));
            text.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_chat_serviceBackground)));
            frame.addView(text, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 6, 0, 6));
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(frame);
        }
        ChatMessageCell cell = new ChatMessageCell(parent.getContext(), currentAccount);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setDelegate(new CellDelegate());
        return new RecyclerListView.Holder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A snapshot can be longer than a shrunk source; such rows bind nothing.
        if (position >= source.size()) return;
        GroupChatSource.Entry entry = source.entry(position);
        if (holder.getItemViewType() == TYPE_HEADER) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            TextView text = (TextView) frame.getChildAt(0);
            frame.setTag(entry);
            text.setText(entry.date != 0 ? LocaleController.formatDateChat(entry.date) : "");
            // Header-type rows that hold a message, which are the hidden sponsored ones, show no
            // label.
            text.setVisibility(entry.date != 0 && entry.object == null ? View.VISIBLE : View.GONE);
            return;
        }
        ChatMessageCell cell = (ChatMessageCell) holder.itemView;
        cell.setTag(entry);
        if (entry.object == null) {
            // Clears the cell, so it shows no stale message from a recycled row.
            cell.setMessageObject(null, null, false, false);
            return;
        }
        boolean hidden = entry.campaign != null && hiddenCampaigns.contains(entry.key);
        cell.setVisibility(hidden ? View.GONE : View.VISIBLE);
        cell.setIsChat(source.isGroup());
        cell.setAvatar(entry.avatar);
        cell.setPreviewPath(entry.previewPath);
        cell.setSponsored(entry.campaign != null);
        cell.setSelection(entry.selecting, entry.selected);
        // The read-aloud button is created once per cell and kept across rebinds. Its callback
        // reads the cell's tag at tap time, so a recycled cell speaks for the entry it currently
        // shows.
        if (actions.supportsInlineLanguageActions() && entry.campaign == null && MessageInlineActions.eligible(entry.object)) {
            if (cell.getInlineActions() == null) {
                cell.setInlineActions(new MessageInlineActions(cell.getContext(), null, () -> {
                    if (cell.getTag() instanceof GroupChatSource.Entry) actions.speech((GroupChatSource.Entry) cell.getTag());
                }));
            }
        } else {
            cell.setInlineActions(null);
        }
        // Falls back to no joins when the snapshot is shorter than the position.
        boolean[] joined = position < pinned.size() ? pinned.get(position) : new boolean[2];
        // Passes the join with the next row before the join with the previous one.
        cell.setMessageObject(entry.object, groupAt(position), joined[1], joined[0]);
        // Clearing the flag after binding drops it from the next signature, so a reaction change
        // rebinds the row once.
        entry.object.reactionsChanged = false;
    }

    private GroupChatSource.Entry entry(ChatMessageCell cell) {
        // Returns null for cells with no entry tag, so every delegate method below ignores taps on
        // them.
        return cell.getTag() instanceof GroupChatSource.Entry ? (GroupChatSource.Entry) cell.getTag() : null;
    }

    /** Turns the taps of a cell into the screen's actions for the entry the cell shows. */
    private final class CellDelegate implements ChatMessageCell.ChatMessageCellDelegate {
        @Override
        public void didPressMessage(ChatMessageCell cell) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry == null) return;
            // Service messages open the plain menu; other messages anchor the menu to their cell.
            if (entry.object.messageOwner.action != null) actions.menu(entry);
            else actions.menu(entry, cell);
        }

        @Override
        public void didPressSelect(ChatMessageCell cell) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.select(entry, cell);
        }

        @Override
        public void didPressImage(ChatMessageCell cell) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.open(entry);
        }

        @Override
        public void didPressUserAvatar(ChatMessageCell cell) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.profile(entry);
        }

        @Override
        public void didPressReplyMessage(ChatMessageCell cell, int id) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.reply(entry, id);
        }

        @Override
        public void didPressReaction(ChatMessageCell cell, String emoticon) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.reaction(entry, emoticon);
        }

        @Override
        public void didPressVoteButton(ChatMessageCell cell, int option) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.vote(entry, option);
        }

        @Override
        public void didPressTodo(ChatMessageCell cell, int id, boolean checked) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.todo(entry, id, checked);
        }

        @Override
        public boolean didPressUrl(ChatMessageCell cell, CharacterStyle span, boolean longPress) {
            GroupChatSource.Entry entry = entry(cell);
            // The cell's longPress flag is passed on as the cached argument of Actions.url.
            return entry != null && actions.url(entry, span, longPress);
        }

        @Override
        public void didPressBotButton(ChatMessageCell cell, TL_keyboard.KeyboardButtonProto button) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.botButton(entry, button);
        }

        @Override
        public boolean needShareButton(ChatMessageCell cell) {
            GroupChatSource.Entry entry = entry(cell);
            // Sponsored rows never get a share button, whatever Actions answers.
            return entry != null && entry.campaign == null && actions.canShare(entry);
        }

        @Override
        public void didPressShare(ChatMessageCell cell) {
            GroupChatSource.Entry entry = entry(cell);
            if (entry != null) actions.share(entry, cell);
        }

        @Override
        public void didPressHideAd(ChatMessageCell cell) {
            GroupChatSource.Entry entry = entry(cell);
            // The entry key is what gets recorded as hidden, so an entry without a key cannot be
            // hidden.
            if (entry == null || TextUtils.isEmpty(entry.key)) return;
            // The key is stored and the list rediffed only in the confirmation callback. After
            // that the row's signature changes and its view type becomes the header.
            SponsoredMessageActions.hidePublisher(LaunchActivity.getSafeLastFragment(), () -> {
                hiddenCampaigns.add(entry.key);
                refresh();
            });
        }
    }
}
