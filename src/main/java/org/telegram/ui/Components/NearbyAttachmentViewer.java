/*
 * Static helpers for attachments on nearby messages. addActions adds save-to-gallery,
 * save-to-downloads and share entries to an options menu, but only when the message's local file
 * exists. open decides how to show an attachment described by a JSON object: a contact card opens
 * a NearbyContactPreview sheet, a generic file goes to an external viewer, and music goes to
 * MediaController. open returns false for kinds it does not handle, so the caller can fall back.
 * Failures are logged and reported to NearbySession under a short error code.
 */
package org.telegram.ui.Components;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.ui.ActionBar.BaseFragment;

public abstract class NearbyAttachmentViewer {

    public static void addActions(BaseFragment fragment, ItemOptions options, MessageObject message) {
        // Adds nothing unless the media is marked present, a path is stored, and that path is a
        // regular file.
        if (message == null || !message.mediaExists || message.messageOwner.attachPath == null) {
            return;
        }
        File file = new File(message.messageOwner.attachPath);
        if (!file.isFile()) {
            return;
        }
        boolean image = message.type == MessageObject.TYPE_PHOTO;
        boolean video = message.isVideo() || message.isRoundVideo();
        // Photos always get image/jpeg; other messages use the document's mime_type, or
        // application/octet-stream when there is no document.
        String mime = image ? "image/jpeg" : (message.getDocument() == null ? "application/octet-stream" : message.getDocument().mime_type);
        String name = message.getDocument() == null ? "photo.jpg" : FileLoader.getDocumentFileName(message.getDocument());
        if (name == null || name.isEmpty()) {
            // A document with an empty name falls back to voice.ogg, video.mp4 or attachment,
            // checked in that order.
            name = message.isVoice() ? "voice.ogg" : (video ? "video.mp4" : "attachment");
        }
        if (image || video) {
            String finalMime = mime;
            // The gallery entry exists only for images and videos, and passes 1 as the save kind
            // for video and 0 for an image.
            options.add(R.drawable.msg_gallery, LocaleController.getString(R.string.SaveToGallery), () -> MediaController.saveFile(file.getAbsolutePath(), fragment.getParentActivity(), video ? 1 : 0, null, finalMime));
        }
        String finalName = name;
        String finalMime1 = mime;
        // Downloads get save kind 2 plus the chosen file name and MIME type.
        options.add(R.drawable.msg_download, LocaleController.getString(R.string.SaveToDownloads), () -> MediaController.saveFile(file.getAbsolutePath(), fragment.getParentActivity(), 2, finalName, finalMime1));
        options.add(R.drawable.msg_shareout, LocaleController.getString(R.string.ShareFile), () -> {
            try {
                // The file is shared through a FileProvider URI whose authority is the application
                // id plus ".provider".
                Uri uri = FileProvider.getUriForFile(fragment.getParentActivity(), ApplicationLoader.getApplicationId() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_SEND).setType(finalMime1).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Putting the URI in ClipData lets the read-permission grant reach the app picked
                // from the chooser.
                intent.setClipData(ClipData.newRawUri("", uri));
                fragment.getParentActivity().startActivity(Intent.createChooser(intent, LocaleController.getString(R.string.ShareFile)));
            } catch (Exception e) {
                FileLog.e(e);
                // Any failure while sharing is logged and reported as an "attachment" error.
                NearbySession.get().onError("attachment");
            }
        });
    }

    public static boolean open(BaseFragment fragment, MessageObject message, JSONObject attachment) {
        try {
            if (attachment.optString("kind").equals("contact")) {
                NearbyContactPreview preview = new NearbyContactPreview(fragment, attachment);
                // If the fragment does not show the sheet, it is dismissed at once, which cancels
                // its lookup and removes its observers.
                if (fragment.showDialog(preview) == null) {
                    preview.dismiss();
                }
                return true;
            }
            // Attachments that are neither a contact nor media are left to the caller.
            if (!MeshContent.media(attachment)) {
                return false;
            }

            if (attachment.optString("media").equals("file")) {
                if (message.mediaExists) {
                    AndroidUtilities.openForView(new File(message.messageOwner.attachPath), attachment.optString("name", "attachment"), attachment.optString("mime", "application/octet-stream"), fragment.getParentActivity(), null, false);
                } else {
                    // A file that is not downloaded yet reports "downloading" but still counts as
                    // handled.
                    NearbySession.get().onError("downloading");
                }
                return true;
            }
            if (message.isMusic()) {
                if (!message.mediaExists) {
                    NearbySession.get().onError("downloading");
                    return true;
                }
                MediaController controller = MediaController.getInstance();
                controller.setBaseActivity(fragment.getParentActivity(), true);
                // Tapping music that is playing and not paused pauses it; otherwise a one-item
                // playlist starting at this message is set.
                if (controller.isPlayingMessage(message) && !controller.isMessagePaused()) {
                    controller.pauseMessage(message);
                } else {
                    ArrayList<MessageObject> queue = new ArrayList<>();
                    queue.add(message);
                    controller.setPlaylist(queue, message, 0, false, null);
                }
                return true;
            }
            // Any other media kind is not handled here.
            return false;
        } catch (Exception e) {
            FileLog.e(e);
            NearbySession.get().onError("attachment");
            // Errors count as handled, so the caller does not also try to open the attachment.
            return true;
        }
    }
}
