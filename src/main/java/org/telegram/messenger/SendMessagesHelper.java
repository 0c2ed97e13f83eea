package org.telegram.messenger;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/**
 * Prepares what outgoing messages carry.
 */
public class SendMessagesHelper {
    /** A frame of the video at path; kind is a MediaStore.Images.Thumbnails size kind. */
    public static Bitmap createVideoThumbnail(String path, int kind) {
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }
}
