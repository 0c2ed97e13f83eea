/*
 * A circular avatar Drawable built from a string value. An "img:" value holds a small Base64 image
 * that is checked by valid, decoded, and kept in a shared LRU cache keyed by the full string. Any
 * other value is drawn as a symmetric identicon derived from its SHA-256 digest: the first byte
 * picks the hue and the next fifteen bytes fill a mirrored 5×3 grid. draw clips to a circle
 * centred in the bounds, sized to the shorter side.
 */
package org.telegram.messenger.nearby;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.LruCache;

import java.security.MessageDigest;

public final class NearbyAvatar extends Drawable {
    /**
     * LruCache counts entries here, since sizeOf is not overridden, so at most 96 decoded bitmaps
     * stay cached across instances.
     */
    private static final LruCache<String, Bitmap> images = new LruCache<>(96);
    private final byte[] hash;
    private final Bitmap image;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NearbyAvatar(String value) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        } catch (Exception ignored) {
            digest = new byte[32];
        }
        hash = digest;
        Bitmap bitmap = null;
        if (value.startsWith("img:")) {
            synchronized (images) {
                bitmap = images.get(value);
                if (bitmap == null) {
                    try {
                        byte[] bytes = Base64.decode(value.substring(4), Base64.NO_WRAP);
                        // A value that is not valid leaves the image null, and the avatar falls
                        // back to the identicon.
                        if (valid(value)) {
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (bitmap != null) images.put(value, bitmap);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        image = bitmap;
    }

    /**
     * The copy shares the hash and bitmap but gets its own Paint, so alpha and color filter are
     * not carried over.
     */
    private NearbyAvatar(NearbyAvatar source) {
        this.hash = source.hash;
        this.image = source.image;
    }

    public NearbyAvatar copy() {
        return new NearbyAvatar(this);
    }

    /**
     * Accepts "seed:" strings of up to 150 chars, and "img:" strings whose payload decodes to at
     * most 1500 bytes and reads as an image 1 to 96 pixels wide and tall. Only the bounds are
     * decoded, not the pixels.
     */
    public static boolean valid(String value) {
        if (value == null || value.length() > 2100) return false;
        if (value.startsWith("seed:")) return value.length() <= 150;
        if (!value.startsWith("img:")) return false;
        try {
            byte[] bytes = Base64.decode(value.substring(4), Base64.NO_WRAP);
            if (bytes.length > 1500) return false;
            var options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return options.outWidth > 0 && options.outWidth <= 96 && options.outHeight > 0 && options.outHeight <= 96;
        } catch (Exception error) {
            return false;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        float size = Math.min(rect.width(), rect.height());
        float x = rect.centerX() - size / 2;
        float y = rect.centerY() - size / 2;
        canvas.save();
        var clip = new Path();
        clip.addCircle(rect.centerX(), rect.centerY(), size / 2, Path.Direction.CW);
        canvas.clipPath(clip);
        if (image != null) {
            canvas.drawBitmap(image, null, new RectF(x, y, x + size, y + size), paint);
            canvas.restore();
            return;
        }
        // Example: a first byte of 128 gives a hue of 128 × 360 / 256 = 180.
        float hue = (hash[0] & 0xff) * 360f / 256f;
        int alpha = paint.getAlpha();
        paint.setColor(Color.HSVToColor(new float[]{hue, .22f, .97f}));
        // setColor also overwrites alpha, so the alpha from setAlpha is put back after each color
        // change.
        paint.setAlpha(alpha);
        canvas.drawRect(x, y, x + size, y + size, paint);
        paint.setColor(Color.HSVToColor(new float[]{hue, .65f, .68f}));
        paint.setAlpha(alpha);
        // A 7-cell grid with a one-cell margin. Column c is drawn at cells 1+c and 5−c, so column
        // 2 lands twice on centre cell 3. Example: size 70 gives cell 10, and row 0, column 0
        // fills x 10–20 and 50–60 at y 10–20.
        float cell = size / 7;
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 3; column++) {
                if ((hash[1 + row * 3 + column] & 1) != 1) continue;
                float top = y + cell * (row + 1);
                float bottom = y + cell * (row + 2);
                canvas.drawRect(x + cell * (1 + column), top, x + cell * (2 + column), bottom, paint);
                canvas.drawRect(x + cell * (5 - column), top, x + cell * (6 - column), bottom, paint);
            }
        }
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
