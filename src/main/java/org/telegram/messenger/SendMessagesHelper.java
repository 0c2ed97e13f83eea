package org.telegram.messenger;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/**
 * Prepares what outgoing messages carry.
 */
public class SendMessagesHelper {
    /**
     * One outgoing message: the peer's dialog id, its text with entities (link previews searched
     * when searchLinks), a self-destruct time, the message being retried, and for a file its
     * document and local path.
     */
    public static class SendMessageParams {
        public long peer;
        public String message;
        public ArrayList<TLRPC.MessageEntity> entities;
        public boolean searchLinks = true;
        public int ttl;
        public MessageObject retryMessageObject;
        public TLRPC.TL_document document;
        public String path;
    }

    /** A frame of the video at path; kind is a MediaStore.Images.Thumbnails size kind. */
    public static Bitmap createVideoThumbnail(String path, int kind) {
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }
}
