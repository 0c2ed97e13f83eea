/*
 * Opens PhotoViewer for a nearby media message. When an album source is given, it gathers the
 * message's album siblings, ordered by their album index. The viewer's open and close animation
 * finds the matching on-screen ChatMessageCell by walking the fragment's view tree. The session is
 * retained for as long as the viewer is shown. On hide, the photo images of matching cells are
 * made visible again and the session is released.
 */
package org.telegram.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.GroupChatSource;

public abstract class NearbyMediaViewer {
    public static boolean open(BaseFragment fragment, MessageObject selected) {
        return open(fragment, selected, null);
    }

    public static boolean open(BaseFragment fragment, MessageObject selected, GroupChatSource source) {
        if (selected == null) {
            return false;
        }

        ArrayList<MessageObject> items = new ArrayList<>();
        // Siblings are collected only when a source is given and the message is grouped. An item
        // qualifies if it is a photo or video, and it must exist locally unless it is a video.
        if (source != null && selected.getGroupId() != 0) {
            for (int i = 0; i < source.size(); ++i) {
                MessageObject item = source.entry(i).object;
                if (sameAlbum(selected, item) && (item.mediaExists || item.isVideo()) && (item.isPhoto() || item.isVideo())) {
                    items.add(StreamingMedia.viewerMessage(item));
                }
            }
            // Every collected item must carry a numeric "nearby_album_index"; otherwise parseInt
            // throws here.
            items.sort(java.util.Comparator.comparingInt(item -> Integer.parseInt(item.messageOwner.params.get("nearby_album_index"))));
        }

        int opened = -1;
        // Setting i to items.size() stops the loop at the first match.
        for (int i = 0; i < items.size(); ++i) {
            if (sameMessage(items.get(i), selected)) {
                opened = i;
                i = items.size();
            }
        }
        // The selected message may not be in the list (no source, not grouped, or filtered out,
        // like a photo not yet downloaded). The viewer then opens with just that message.
        if (opened < 0) {
            items.clear();
            items.add(StreamingMedia.viewerMessage(selected));
            opened = 0;
        }

        PhotoViewer viewer = PhotoViewer.getInstance();
        viewer.setParentActivity(fragment);
        NearbySession session = NearbySession.get();
        // Keeps the session alive while the viewer is shown; released on hide or if opening fails.
        Object owner = new Object();
        // A fresh owner token pairs this retain with exactly one release, either in
        // willHidePhotoViewer or in the finally block.
        session.retain(owner);
        boolean opening = false;
        try {
            PhotoViewer.EmptyPhotoViewerProvider provider = new PhotoViewer.EmptyPhotoViewerProvider() {
                @Override
                public PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject item, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean closing) {
                    if (item == null) {
                        // The viewer may pass a null item; the index is used instead, and an
                        // out-of-range index falls back to the selected message.
                        item = index >= 0 && index < items.size() ? items.get(index) : selected;
                    }
                    ChatMessageCell cell = cell(fragment.getFragmentView(), item);
                    // Returns no place when the cell is not in the view tree, for example after it
                    // scrolled out of view.
                    if (cell == null) return null;
                    int[] location = new int[2];
                    cell.getLocationInWindow(location);
                    PhotoViewer.PlaceProviderObject place = new PhotoViewer.PlaceProviderObject();
                    place.viewX = location[0];
                    place.viewY = location[1] + cell.getPaddingTop();
                    place.parentView = cell.getParent() instanceof View ? (View) cell.getParent() : cell;
                    place.imageReceiver = cell.getPhotoImage();
                    place.radius = place.imageReceiver.getRoundRadius(true);
                    if (needPreview) place.thumb = place.imageReceiver.getBitmapSafe();
                    return place;
                }

                @Override
                public void willHidePhotoViewer() {
                    restore(fragment.getFragmentView(), selected);
                    session.release(owner);
                }
            };
            opening = viewer.openPhoto(items, opened, 0, 0, 0, provider);
            return opening;
        } finally {
            // Releases only when openPhoto returned false or threw. After a successful open,
            // release is left to willHidePhotoViewer.
            if (!opening) session.release(owner);
        }
    }

    private static boolean sameMessage(MessageObject first, MessageObject second) {
        // Messages match by account, id and dialog; either side being null means no match.
        return first != null && second != null && first.currentAccount == second.currentAccount && first.getId() == second.getId() && first.getDialogId() == second.getDialogId();
    }

    private static boolean sameAlbum(MessageObject first, MessageObject second) {
        // Both need the same account, dialog and nonzero group id, and both must have params. The
        // first must carry "nearby_album", whose value must then equal the second's. A first
        // message with group id 0 never matches.
        if (first == null || second == null || first.getGroupId() == 0 || first.currentAccount != second.currentAccount || first.getDialogId() != second.getDialogId() || first.getGroupId() != second.getGroupId() || first.messageOwner.params == null || second.messageOwner.params == null || !first.messageOwner.params.containsKey("nearby_album")) {
            return false;
        }
        return first.messageOwner.params.get("nearby_album").equals(second.messageOwner.params.get("nearby_album"));
    }

    /**
     * Depth-first search that returns the first matching cell in child order, or null if none
     * matches.
     */
    private static ChatMessageCell cell(View root, MessageObject message) {
        if (root instanceof org.telegram.ui.Cells.ChatMessageCell) {
            ChatMessageCell cell = (ChatMessageCell) root;
            if (sameMessage(cell.getMessageObject(), message)) {
                return cell;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); ++i) {
                ChatMessageCell cell = cell(group.getChildAt(i), message);
                if (cell != null) return cell;
            }
        }
        return null;
    }

    /**
     * Unlike cell, this visits the whole tree, so every cell of the same album is made visible,
     * not only the first match.
     */
    private static void restore(View root, MessageObject message) {
        if (root instanceof org.telegram.ui.Cells.ChatMessageCell) {
            ChatMessageCell cell = (ChatMessageCell) root;
            if (sameMessage(cell.getMessageObject(), message) || sameAlbum(cell.getMessageObject(), message)) {
                cell.getPhotoImage().setVisible(true, true);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); ++i) {
                restore(group.getChildAt(i), message);
            }
        }
    }
}
