/*
 * Shows one image inside a rectangle of its parent view, centre-cropped and with rounded corners.
 * setImage records a file path and shows the thumb at once, and the decode runs on a shared
 * background thread once the receiver is attached to a window. A generation counter ties each
 * decode to the request that started it: any newer setImage or setImageBitmap call, or a detach,
 * raises the counter, and a result that comes back under an older value is dropped. draw paints
 * bitmaps through a cached shader and paints other drawables through a rounded clip.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Draws one image (a bitmap or any drawable) into a rectangle of its parent view, centre-cropped
 * and with rounded corners, and loads local image files in the background.
 */
public class ImageReceiver {

    /**
     * One thread shared by every receiver, so decodes run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    private final View parentView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    private Drawable drawable;
    /**
     * The shader is cached for the bitmap it was built from; draw rebuilds it only when getBitmap
     * returns a different bitmap.
     */
    private Bitmap shaderBitmap;
    private BitmapShader shader;
    private float imageX, imageY, imageW, imageH;
    private int roundRadius;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean attached;
    private int currentAccount;
    private String path;
    private String filter;
    private boolean pathLoaded;
    /**
     * Raised on every request change or detach; load captures it, and a result is accepted only
     * while the value is still the same.
     */
    private int generation;

    public ImageReceiver(View parentView) {
        this.parentView = parentView;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setImageCoords(float x, float y, float width, float height) {
        imageX = x;
        imageY = y;
        imageW = width;
        imageH = height;
    }

    public void setImageY(float y) {
        imageY = y;
    }

    public float getImageX() {
        return imageX;
    }

    public float getImageY() {
        return imageY;
    }

    public float getImageWidth() {
        return imageW;
    }

    public float getImageHeight() {
        return imageH;
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
        invalidate();
    }

    /** The corner radius; {@code safe} is accepted for callers that ask for a copy. */
    public int getRoundRadius(boolean safe) {
        // safe does not change the result.
        return roundRadius;
    }

    /** The shown bitmap, or null while none is loaded or it was recycled. */
    public Bitmap getBitmapSafe() {
        Bitmap bitmap = getBitmap();
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public void setVisible(boolean value, boolean invalidate) {
        if (visible == value) return;
        visible = value;
        if (invalidate) invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap == null ? null : new BitmapDrawable(parentView.getResources(), bitmap));
    }

    public void setImageBitmap(Drawable value) {
        path = null;
        // Raising the generation makes any decode still running for an earlier path be dropped
        // when it finishes.
        generation++;
        setDrawable(value);
    }

    /** Shows the user's avatar; until photos can be loaded that is the drawn initials of avatar. */
    public void setForUserOrChat(TLRPC.User user, AvatarDrawable avatar) {
        // With a null user the avatar is shown with whatever info it already holds.
        if (user != null) avatar.setInfo(user.id, user.first_name, user.last_name);
        setImageBitmap(avatar);
    }

    /** Shows the image file at path, decoded in the background; filter "W_H" is the wanted size in dp. */
    public void setImage(String path, String filter, Drawable thumb, String ext, long size) {
        // Repeating the same path is ignored once it has loaded, or while attached with a load
        // already started. A detached receiver that never finished loading takes the call again.
        if (path != null && path.equals(this.path) && (pathLoaded || attached)) return;
        this.path = path;
        this.filter = filter;
        pathLoaded = false;
        generation++;
        setDrawable(thumb);
        // When detached, the decode waits until onAttachedToWindow starts it.
        if (path != null && attached) load();
    }

    public Bitmap getBitmap() {
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    public void onAttachedToWindow() {
        attached = true;
        if (path != null && !pathLoaded) load();
    }

    public void onDetachedFromWindow() {
        attached = false;
        // A load still running is dropped; it starts again on the next attach.
        generation++;
    }

    private void setDrawable(Drawable value) {
        drawable = value;
        invalidate();
    }

    private void invalidate() {
        if (parentView != null) parentView.invalidate();
    }

    private void load() {
        // Pre-increment tags this decode with a fresh generation that no earlier load can share.
        final int current = ++generation;
        // Path and size are read now, on the UI thread, because the fields may change before the
        // background task runs.
        final String file = path;
        final int[] wanted = parseFilter(filter);
        loader.execute(() -> {
            Bitmap bitmap = decode(file, wanted);
            AndroidUtilities.runOnUIThread(() -> {
                // A stale result leaves pathLoaded false, so the next attach decodes again.
                if (current != generation) return;
                pathLoaded = true;
                // A failed decode still counts as loaded, and the thumb stays visible.
                if (bitmap != null) setDrawable(new BitmapDrawable(parentView.getResources(), bitmap));
            });
        });
    }

    private static int[] parseFilter(String filter) {
        if (filter == null) return null;
        String[] parts = filter.split("_");
        try {
            // Example: "100_100" becomes dp(100) for each side. Fewer than two parts, or parts
            // that are not numbers, give null, which means a full-size decode.
            return parts.length >= 2 ? new int[]{AndroidUtilities.dp(Integer.parseInt(parts[0])), AndroidUtilities.dp(Integer.parseInt(parts[1]))} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Bitmap decode(String file, int[] wanted) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (wanted != null) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= wanted[0] && options.outHeight / (sample * 2) >= wanted[1]) sample *= 2;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
            }
            return BitmapFactory.decodeFile(file, options);
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    public boolean draw(Canvas canvas) {
        Drawable current = drawable;
        // Returns false when nothing was painted: the receiver is hidden, it has no drawable, or
        // the rectangle is empty.
        if (!visible || current == null || imageW <= 0 || imageH <= 0) return false;
        // Alpha is clamped to 0 to 1 before scaling, so 1.5 gives 255 and -0.2 gives 0.
        int alphaValue = (int) (255 * Math.max(0f, Math.min(1f, alpha)));
        rect.set(imageX, imageY, imageX + imageW, imageY + imageH);
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            // A recycled bitmap cannot be drawn, so nothing is painted.
            if (bitmap.isRecycled()) return false;
            if (shaderBitmap != bitmap) {
                shaderBitmap = bitmap;
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
            // Takes the larger of the two scale factors so the bitmap covers the whole rectangle.
            // Example: 200x100 into 100x100 scales by 1 and shifts left by 50, cropping the sides.
            float scale = Math.max(imageW / bitmap.getWidth(), imageH / bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(imageX + (imageW - bitmap.getWidth() * scale) / 2, imageY + (imageH - bitmap.getHeight() * scale) / 2);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            paint.setAlpha(alphaValue);
            // Drawing a rounded rectangle with the bitmap shader rounds the corners without a clip
            // path.
            canvas.drawRoundRect(rect, roundRadius, roundRadius, paint);
        } else {
            canvas.save();
            // Other drawables cannot be shaped by a shader, so the canvas is clipped to the
            // rounded rectangle instead, and only when there is a radius.
            if (roundRadius > 0) {
                clip.reset();
                clip.addRoundRect(rect, roundRadius, roundRadius, Path.Direction.CW);
                canvas.clipPath(clip);
            }
            current.setBounds((int) imageX, (int) imageY, (int) (imageX + imageW), (int) (imageY + imageH));
            current.setAlpha(alphaValue);
            current.draw(canvas);
            // Restores the state saved above, removing the clip before the parent draws anything
            // else.
            canvas.restore();
        }
        return true;
    }
}
