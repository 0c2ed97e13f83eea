package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Where an image comes from: a local file path, or a size of a photo. Also carries the document it
 * shows, its size in bytes and its kind (imageType: 0 picture, 1 animated sticker, 2 video or GIF).
 */
public class ImageLocation {

    public String path;
    public TLRPC.PhotoSize photoSize;
    public TLRPC.Photo photo;
    public TLRPC.Document document;
    public long currentSize;
    public int imageType;

    public static ImageLocation getForPath(String path) {
        if (path == null) return null;
        ImageLocation location = new ImageLocation();
        location.path = path;
        return location;
    }

    public static ImageLocation getForPhoto(TLRPC.PhotoSize photoSize, TLRPC.Photo photo) {
        if (photoSize == null || photo == null || photoSize instanceof TLRPC.TL_photoStrippedSize) return null;
        ImageLocation location = new ImageLocation();
        location.photoSize = photoSize;
        location.photo = photo;
        location.currentSize = photoSize.size;
        return location;
    }
}
