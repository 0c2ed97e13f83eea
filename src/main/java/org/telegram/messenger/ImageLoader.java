/*
 * Downloads files by URL and decodes images for display. loadHttpFile keeps at most one download
 * per URL running and copies the response on a single background queue into a temporary file,
 * renaming it to the cache path only when it is complete and not empty. The outcome is posted from
 * the UI thread as a global notification, which is also where the URL is released for another
 * load. loadBitmap opens its source three times: once to read the size, once to read the
 * orientation, then once to decode a subsampled bitmap, which it scales down and rotates upright.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads files by URL into the media cache and decodes bitmaps from files or content URIs. */
public class ImageLoader {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ImageLoader instance;
    private final DispatchQueue httpQueue = new DispatchQueue("httpFileQueue");
    /**
     * URLs whose download is pending or running. Entries are added on the calling thread and
     * removed on the UI thread, which is why the set is concurrent.
     */
    private final Set<String> httpLoads = ConcurrentHashMap.newKeySet();

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) instance = new ImageLoader();
            }
        }
        return instance;
    }

    /** Where loadHttpFile keeps the file of a URL. */
    public static File getHttpFilePath(String url, String ext) {
        // The same URL always maps to the same cache file, so a finished download can be found
        // again without a record of it.
        return new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), Utilities.MD5(url) + "." + ext);
    }

    /**
     * Downloads url to getHttpFilePath(url, ext), unless that load is already running. Posts the
     * global httpFileDidLoad (url, path) or httpFileDidFailedLoad (url, 0) on the UI thread.
     */
    public void loadHttpFile(String url, String ext, int account) {
        // add returns false for a URL already in flight, so a repeated call starts nothing and
        // gets no separate notification; the first load's result covers it.
        if (url == null || !httpLoads.add(url)) return;
        httpQueue.postRunnable(() -> {
            File target = getHttpFilePath(url, ext);
            // Writing to a side file means the target path only ever holds a completely downloaded
            // file.
            File temporary = new File(target.getPath() + ".temp");
            boolean loaded = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                try {
                    // Any status outside 200 to 299 fails the load; for example, 404 / 100 gives
                    // 4.
                    if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[32768];
                        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                    }
                } finally {
                    connection.disconnect();
                }
                // An empty body, or a rename that fails, leaves loaded false and is reported as a
                // failure.
                loaded = temporary.length() > 0 && temporary.renameTo(target);
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                // Runs on every outcome. After a successful rename the temporary path no longer
                // exists, so this deletes only leftover partial data.
                temporary.delete();
            }
            boolean success = loaded;
            AndroidUtilities.runOnUIThread(() -> {
                // The URL is freed before listeners run, so a listener that asks again starts a
                // new download.
                httpLoads.remove(url);
                if (success) NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.httpFileDidLoad, url, target.getAbsolutePath());
                else NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.httpFileDidFailedLoad, url, 0);
            });
        });
    }

    /**
     * Decodes the image at path (or uri when path is null) upright, no larger than maxWidth x
     * maxHeight: useMaxScale fits both sides inside, otherwise the smaller side. Null on failure.
     */
    public static Bitmap loadBitmap(String path, Uri uri, float maxWidth, float maxHeight, boolean useMaxScale) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            try (InputStream input = open(path, uri)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            int orientation;
            try (InputStream input = open(path, uri)) {
                // The orientation comes from a second stream, because the first one has already
                // been read.
                orientation = AndroidUtilities.getImageOrientation(input);
            }
            // At 90 or 270 degrees the stored width becomes the displayed height, so the sides are
            // swapped before they are compared with the limits.
            boolean swap = orientation % 180 != 0;
            float scaleWidth = (swap ? options.outHeight : options.outWidth) / maxWidth, scaleHeight = (swap ? options.outWidth : options.outHeight) / maxHeight;
            // Example: a 4000x3000 image turned 90 degrees with limits of 1280x1280 gives
            // 3000/1280 = 2.34 and 4000/1280 = 3.125; with useMaxScale the scale is 3.125.
            float scale = useMaxScale ? Math.max(scaleWidth, scaleHeight) : Math.min(scaleWidth, scaleHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.inSampleSize * 2 <= scale) options.inSampleSize *= 2;
            Bitmap bitmap;
            try (InputStream input = open(path, uri)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) return null;
            float bw = swap ? bitmap.getHeight() : bitmap.getWidth(), bh = swap ? bitmap.getWidth() : bitmap.getHeight();
            // Never above 1, so images are only shrunk. In the example, 1500/1280 and 2000/1280
            // give fit 1.5625, and the result is 1280x960 before it is rotated to 960x1280.
            float fit = Math.max(1f, useMaxScale ? Math.max(bw / maxWidth, bh / maxHeight)
                    : Math.min(bw / maxWidth, bh / maxHeight));
            // An upright image that already fits is returned as decoded, with no extra copy.
            if (orientation == 0 && fit == 1f) return bitmap;
            Matrix matrix = new Matrix();
            // The scale is applied first and the rotation second, so the limits refer to the image
            // as it appears upright.
            matrix.postScale(1 / fit, 1 / fit);
            matrix.postRotate(orientation);
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return its source unchanged; the source is recycled only when a new
            // bitmap replaced it.
            if (result != bitmap) bitmap.recycle();
            return result;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static InputStream open(String path, Uri uri) throws IOException {
        if (path != null) return new FileInputStream(path);
        // With no file path, the content resolver opens the uri; a null stream counts as a
        // failure.
        InputStream input = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("cannot open " + uri);
        return input;
    }
}
