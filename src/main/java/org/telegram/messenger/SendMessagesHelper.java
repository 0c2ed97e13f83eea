package org.telegram.messenger;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import org.telegram.tgnet.TLRPC;

/**
 * Prepares what outgoing messages carry.
 */
public class SendMessagesHelper {
    /** One outgoing message: the peer's dialog id and, for a file, its document and local path. */
    public static class SendMessageParams {
        public long peer;
        public TLRPC.TL_document document;
        public String path;
    }

    /** A frame of the video at path; kind is a MediaStore.Images.Thumbnails size kind. */
    public static Bitmap createVideoThumbnail(String path, int kind) {
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }
}
