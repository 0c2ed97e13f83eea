/*
 * Lists the media, file and contact messages of one private nearby chat and opens them on tap.
 * refresh walks the session inbox from its end to its start, keeps this peer's messages whose
 * content is media or a contact, and turns each into a MessageObject through the shared
 * projection. The list is rebuilt on every inbox or media-ready callback; both post refresh to the
 * UI thread. Tapping a row tries the attachment viewer, then, for a missing non-video file, asks
 * the mesh to send it again, and otherwise opens the media viewer or an outside app.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.NearbyAttachments;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyMessageObject;
import org.telegram.messenger.nearby.NearbyProfile;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextDetailCell;
import org.telegram.ui.Components.EmptyTextProgressView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.NearbyAttachmentViewer;
import org.telegram.ui.Components.RecyclerListView;

/** The media, files and contacts of a private nearby chat, newest first. */
public class NearbySharedMediaActivity extends NearbyScreen {
    /**
     * Peer id of the chat: filters inbox messages, is the sender of incoming items, and is the
     * fallback display name.
     */
    private final String peer;
    /**
     * One converter for every item, bound to this peer's conversation once in the constructor.
     */
    private final NearbyMessageObject projection = new NearbyMessageObject();
    /**
     * Rebuilt in full by refresh; index 0 holds the last message of the inbox list.
     */
    private final List<Item> items = new ArrayList<>();
    private RecyclerListView.SelectionAdapter adapter;

    /**
     * Keeps the inbox message (date, direction), its raw content (hash, name, mime, media kind)
     * and the projected MessageObject that the viewers need.
     */
    private static final class Item {
        NearbyInbox.Message message;
        JSONObject content;
        MessageObject object;
    }

    public NearbySharedMediaActivity(String peer) {
        this.peer = peer;
        projection.setConversation(peer, "", "");
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.SharedContent));
        actionBar.setSubtitle(session.displayName(peer, peer));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back button set just above.
                if (id == -1) finishFragment();
            }
        });
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        RecyclerListView list = new RecyclerListView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter = new RecyclerListView.SelectionAdapter() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextDetailCell cell = new TextDetailCell(parent.getContext());
                cell.setBackground(Theme.getSelectorDrawable(false));
                return new RecyclerListView.Holder(cell);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Item item = items.get(position);
                String summary = NearbyAttachments.summary(item.content);
                // The inbox time is divided by 1000 because formatDateChat takes seconds; outgoing
                // rows add the FromYou label.
                String detail = label(item.content) + " · " + LocaleController.formatDateChat(item.message.at / 1000)
                        + (item.message.outgoing ? " · " + LocaleController.getString(R.string.FromYou) : "");
                ((TextDetailCell) holder.itemView).setTextAndValue(summary, detail, position + 1 < items.size());
            }

            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                return true;
            }
        });
        root.addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        EmptyTextProgressView empty = new EmptyTextProgressView(context);
        empty.setText(LocaleController.getString(R.string.NoResult));
        empty.showTextView();
        root.addView(empty, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The NoResult view shows whenever refresh finds nothing for this peer.
        list.setEmptyView(empty);
        list.setOnItemClickListener((view, position) -> {
            // The bounds check drops a click whose position no longer exists after a refresh.
            if (position >= 0 && position < items.size()) open(items.get(position));
        });
        fragmentView = root;
        // The first fill runs here, because refresh returns early until the adapter exists.
        refresh();
        return root;
    }

    /**
     * Content that is not media (contacts, for example) and any unknown media kind show as a
     * document; stickers and gifs count as photos, round videos as videos.
     */
    private static String label(JSONObject content) {
        if (!MeshContent.media(content)) return LocaleController.getString(R.string.AttachDocument);
        switch (content.optString("media")) {
            case "image":
            case "sticker":
            case "gif":
                return LocaleController.getString(R.string.AttachPhoto);
            case "video":
            case "round":
                return LocaleController.getString(R.string.AttachVideo);
            case "voice":
            case "audio":
                return LocaleController.getString(R.string.AttachAudio);
            default:
                return LocaleController.getString(R.string.AttachDocument);
        }
    }

    /** Contacts and files go to the attachment viewer; photos and videos to the media viewer. */
    private void open(Item item) {
        // A true result means the attachment viewer took the item, and nothing else runs.
        if (NearbyAttachmentViewer.open(this, item.object, item.content)) return;
        // Videos and round videos go on to the viewer without a local file; any other media needs
        // its file on disk first.
        if (!item.object.mediaExists && !item.object.isVideo() && !item.object.isRoundVideo()) {
            // Asks the sender again for the bytes by content hash: our own identity for outgoing
            // items, the peer for incoming ones; the toast then reports the download.
            session.mesh.retryPrivateMedia(item.message.outgoing ? session.identity() : peer, item.content.optString("hash"), "");
            onError("downloading");
            return;
        }
        MessageObject viewed = StreamingMedia.viewerMessage(item.object);
        // An outside app is used only when the media viewer declines and the file exists on disk.
        if (!NearbyMediaViewer.open(this, viewed) && item.object.mediaExists) {
            AndroidUtilities.openForView(new File(item.object.messageOwner.attachPath), item.content.optString("name", "media"),
                    item.content.optString("mime", "application/octet-stream"), getParentActivity(), getResourceProvider(), false);
        }
    }

    private void refresh() {
        // Inbox callbacks can come before createView; without an adapter there is nothing to fill.
        if (adapter == null) return;
        items.clear();
        List<NearbyInbox.Message> messages = session.inbox.messages;
        // Walking the inbox from its end makes items its reverse.
        for (int i = messages.size() - 1; i >= 0; i--) {
            NearbyInbox.Message message = messages.get(i);
            // Skips other peers, messages without content, and content that is neither media nor a
            // contact.
            if (!peer.equals(message.peer) || message.content == null
                    || !MeshContent.media(message.content) && !"contact".equals(message.content.optString("kind"))) continue;
            Item item = new Item();
            item.message = message;
            item.content = message.content;
            // The login goes on the object NearbyProfile.copy returns, while item.content stays
            // the inbox message's own content.
            JSONObject body = NearbyProfile.copy(message.content);
            try {
                // Our own login for outgoing items, the peer's display name for incoming ones; a
                // failed put leaves the login out.
                body.put("login", message.outgoing ? NearbySettings.login() : session.displayName(peer, peer));
            } catch (Exception ignored) {
            }
            // Only media gets a file, looked up in the mesh media store by hash; contacts get
            // null.
            File path = MeshContent.media(message.content) ? session.mesh.media.file(message.content.optString("hash")) : null;
            item.object = projection.create(currentAccount, message.id, message.outgoing ? session.identity() : peer,
                    message.at, body, message.outgoing, path);
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInbox(NearbyInbox.Snapshot snapshot) {
        // The listener may be called off the UI thread, and refresh touches items and the adapter,
        // so it is posted.
        AndroidUtilities.runOnUIThread(this::refresh);
    }

    @Override
    public void onMediaReady() {
        AndroidUtilities.runOnUIThread(this::refresh);
    }
}
