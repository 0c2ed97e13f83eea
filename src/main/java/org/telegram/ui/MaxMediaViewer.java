/*
 * Opens one message in the shared PhotoViewer and ties the viewer's open and close animation to
 * that message's cell in the fragment. open wraps the message through StreamingMedia.viewerMessage
 * into a one-item list. The provider searches the fragment's view tree for the matching
 * ChatMessageCell each time the viewer asks, so it uses whichever cell shows the message at that
 * moment.
 */
package org.telegram.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.StreamingMedia;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;

public abstract class MaxMediaViewer {
    /**
     * Depth-first search that checks the root before its children. A cell matches only when
     * message id, dialog id and account all agree, and the first match is returned, or null.
     */
    private static ChatMessageCell cell(View root, MessageObject message) {
        if (root instanceof ChatMessageCell) {
            ChatMessageCell cell = (ChatMessageCell) root;
            if (cell.getMessageObject() != null && cell.getMessageObject().getId() == message.getId() && cell.getMessageObject().getDialogId() == message.getDialogId() && cell.getMessageObject().currentAccount == message.currentAccount) return cell;
        }
        if (root instanceof ViewGroup) for (int n = 0; n < ((ViewGroup) root).getChildCount(); n++) {
            ChatMessageCell cell = cell(((ViewGroup) root).getChildAt(n), message);
            if (cell != null) return cell;
        }
        return null;
    }
    /**
     * Returns whatever openPhoto returns.
     */
    public static boolean open(BaseFragment fragment, MessageObject message) {
        PhotoViewer viewer = PhotoViewer.getInstance();
        viewer.setParentActivity(fragment);
        ArrayList<MessageObject> list = new ArrayList<>();
        list.add(StreamingMedia.viewerMessage(message));
        return viewer.openPhoto(list, 0, 0L, 0L, 0L, new PhotoViewer.EmptyPhotoViewerProvider() {
            @Override public PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject item, TLRPC.FileLocation location, int index, boolean thumb, boolean video) {
                ChatMessageCell cell = cell(fragment.getFragmentView(), message);
                // Returns null when no cell for the message is in the view tree, such as after it
                // scrolls away.
                if (cell == null) return null;
                int[] point = new int[2];
                cell.getLocationInWindow(point);
                PhotoViewer.PlaceProviderObject place = new PhotoViewer.PlaceProviderObject();
                // The position is in window coordinates, with y moved down by the cell's top
                // padding.
                place.viewX = point[0]; place.viewY = point[1] + cell.getPaddingTop(); place.parentView = cell.getParent() instanceof View ? (View) cell.getParent() : cell;
                place.imageReceiver = cell.getPhotoImage(); place.radius = place.imageReceiver.getRoundRadius(true);
                // The bitmap is copied only when the viewer asks for a thumbnail.
                if (thumb) place.thumb = place.imageReceiver.getBitmapSafe();
                return place;
            }
            // When the viewer hides, the cell's photo is made visible again, if the cell can still
            // be found.
            @Override public void willHidePhotoViewer() { ChatMessageCell cell = cell(fragment.getFragmentView(), message); if (cell != null) cell.getPhotoImage().setVisible(true, true); }
        });
    }
}
