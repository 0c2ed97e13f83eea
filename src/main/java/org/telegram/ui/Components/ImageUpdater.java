/*
 * Offers a camera, gallery or document source for a picture, then decodes it, square-crops and
 * rotates it where needed, and writes two JPEG sizes into FileLoader's attach paths. openMenu
 * starts an activity through parentFragment, and the host must forward onActivityResult and
 * onRequestPermissionsResultFragment back here. Decoding and saving run on Utilities.globalQueue
 * and the result returns on the UI thread. There, a generation counter drops stale results and the
 * paused flag parks the delegate call in pending until onResume. clear() stops everything and
 * detaches the fragment.
 */
package org.telegram.ui.Components;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Lets the user take a photo with the camera or pick one from the gallery and turns it into two
 * local JPEG sizes in the cache (a big one and a 160px one), handed to the delegate as photo
 * sizes. Nothing is uploaded: the delegate receives null input files.
 */
public class ImageUpdater {
    /**
     * The host must pass these codes back unchanged; onActivityResult ignores any other code.
     */
    private static final int REQUEST_CAMERA = 13, REQUEST_GALLERY = 14, REQUEST_DOCUMENT = 15, REQUEST_CAMERA_PERMISSION = 19;

    public interface ImageUpdaterDelegate {
        void didUploadPhoto(TLRPC.InputFile photo, TLRPC.InputFile video, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiMarkup);
    }

    /** The screen that starts the pickers and receives their results. */
    public BaseFragment parentFragment;
    private final boolean squareCrop;
    private final int maxSide;
    private final boolean galleryOnly;
    private ImageUpdaterDelegate delegate;
    private boolean searchAvailable = true;
    /**
     * Set on every result: true for a cancelled, failed or cleared pick.
     */
    private boolean canceled;
    private boolean paused;
    /**
     * Capture target prepared before the camera starts; it is read back when the camera result
     * arrives and deleted once decoded.
     */
    private File cameraFile;
    /**
     * The delegate call of a finished pick, held while paused; only one is kept, so a newer result
     * replaces it.
     */
    private Runnable pending;
    /**
     * Bumped by every accepted result and by clear(). A background result is delivered only if the
     * counter still equals its own value, so only the latest pick reaches the delegate.
     */
    private int generation;

    /**
     * @param squareCrop  cuts the picture to its centred square
     * @param maxSide     the big size's longer side in pixels; 0 means 800
     * @param galleryOnly offers no camera
     */
    public ImageUpdater(boolean squareCrop, int maxSide, boolean galleryOnly) {
        this.squareCrop = squareCrop;
        this.maxSide = maxSide > 0 ? maxSide : 800;
        this.galleryOnly = galleryOnly;
    }

    public void setDelegate(ImageUpdaterDelegate delegate) {
        this.delegate = delegate;
    }

    /** Whether the menu also offers the system's document search for an image. */
    public void setSearchAvailable(boolean value) {
        searchAvailable = value;
    }

    /** Callers turn uploading off; this updater never uploads, so the result is local either way. */
    public void setUploadAfterSelect(boolean value) {
    }

    /** Whether the last pick ended without a photo (cancelled, failed or cleared). */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Shows the source menu: camera, gallery, document search when available, and removal of the
     * current photo when hasAvatar (which runs onDeleteAvatar).
     *
     * @param title string resource shown as the menu title, 0 for none
     */
    public void openMenu(boolean hasAvatar, Runnable onDeleteAvatar, DialogInterface.OnDismissListener onDismiss, int title) {
        // Without a hosting activity no menu is shown and onDismiss is not called.
        if (parentFragment == null || parentFragment.getParentActivity() == null) return;
        ArrayList<CharSequence> items = new ArrayList<>();
        // Kept parallel to items, so the tapped index selects its action; without the camera entry
        // every index shifts down by one.
        ArrayList<Runnable> actions = new ArrayList<>();
        if (!galleryOnly) {
            items.add(LocaleController.getString(R.string.VoipCamera));
            actions.add(this::openCamera);
        }
        items.add(LocaleController.getString(R.string.AttachPhoto));
        actions.add(() -> pick(new Intent(Intent.ACTION_GET_CONTENT), REQUEST_GALLERY));
        if (searchAvailable) {
            items.add(LocaleController.getString(R.string.Search));
            actions.add(() -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE), REQUEST_DOCUMENT));
        }
        if (hasAvatar && onDeleteAvatar != null) {
            items.add(LocaleController.getString(R.string.Delete));
            actions.add(onDeleteAvatar);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(parentFragment.getParentActivity(), parentFragment.getResourceProvider());
        if (title != 0) builder.setTitle(LocaleController.getString(title));
        builder.setItems(items.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run());
        parentFragment.showDialog(builder.create(), onDismiss);
    }

    private void pick(Intent intent, int request) {
        // Set here for every source, so both picker intents filter for images.
        intent.setType("image/*");
        try {
            // A missing picker app makes this call throw; the failure is only logged and no result
            // comes back.
            parentFragment.startActivityForResult(intent, request);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void openCamera() {
        Activity activity = parentFragment == null ? null : parentFragment.getParentActivity();
        if (activity == null) return;
        // Without the camera permission, it is requested first; onRequestPermissionsResultFragment
        // reopens the camera once it is granted.
        if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        try {
            File dir = FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE);
            // The timestamp name gives each capture its own file, and the FileProvider URI plus
            // the grant flags let the camera app write to it.
            cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(activity, ApplicationLoader.getApplicationId() + ".provider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            parentFragment.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result reopens the camera; a denial does nothing.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY && requestCode != REQUEST_DOCUMENT) return;
        File capture = requestCode == REQUEST_CAMERA ? cameraFile : null;
        // Camera results are read from the file prepared in openCamera and the intent's data is
        // ignored; picker results carry their URI in data.
        Uri source = requestCode == REQUEST_CAMERA ? (capture == null ? null : Uri.fromFile(capture)) : data == null ? null : data.getData();
        // A cancelled or empty result deletes the capture file at once and leaves nothing to
        // deliver.
        if (resultCode != Activity.RESULT_OK || source == null) {
            canceled = true;
            if (capture != null) capture.delete();
            return;
        }
        canceled = false;
        // Taken before the work is posted, so the UI-thread check can tell whether clear() or a
        // later pick came in between.
        int current = ++generation;
        // Read now on the UI thread, because parentFragment may be cleared before the background
        // work runs.
        int account = parentFragment == null ? 0 : parentFragment.getCurrentAccount();
        Utilities.globalQueue.postRunnable(() -> {
            TLRPC.PhotoSize big = null, small = null;
            try {
                Bitmap bitmap = decode(source);
                if (bitmap != null) {
                    big = save(account, bitmap, maxSide);
                    // Both sizes come from one decoded bitmap. For example, a 1600x1200 photo with
                    // maxSide 800 decodes at sample 2 to 800x600; the big size stays 800x600 and
                    // the small one scales by 0.2 to 160x120.
                    small = save(account, bitmap, 160);
                    bitmap.recycle();
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
            // The capture file is removed whether decoding worked or not.
            if (capture != null) capture.delete();
            TLRPC.PhotoSize bigSize = big, smallSize = small;
            AndroidUtilities.runOnUIThread(() -> {
                if (current != generation) return;
                // Without a big size nothing is delivered; only the canceled flag records the
                // failure.
                if (bigSize == null) {
                    canceled = true;
                    return;
                }
                pending = () -> {
                    // Input files are null and the timestamp is 0 because only local sizes exist.
                    if (delegate != null) delegate.didUploadPhoto(null, null, 0, null, bigSize, smallSize, false, null);
                };
                if (!paused) deliver();
            });
        });
    }

    private void deliver() {
        // pending is cleared before running, so a call made during run cannot deliver the same
        // result twice.
        Runnable run = pending;
        pending = null;
        if (run != null) run.run();
    }

    private Bitmap decode(Uri uri) throws Exception {
        android.content.ContentResolver resolver = ApplicationLoader.applicationContext.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, so the sample size is chosen before any
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int side = Math.max(options.outWidth, options.outHeight);
        // A stream that is not a readable image reports no size and yields null.
        if (side <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= maxSide) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) return null;
        int rotation;
        // Orientation is read from a third, fresh stream, because each earlier stream was consumed
        // by its decode.
        try (InputStream in = resolver.openInputStream(uri)) {
            rotation = AndroidUtilities.getImageOrientation(in);
        }
        int x = 0, y = 0, w = bitmap.getWidth(), h = bitmap.getHeight();
        if (squareCrop) {
            // The crop is centred in decoded, unrotated coordinates; for example, 1000x750 gives x
            // 125, y 0 and a 750x750 square.
            int size = Math.min(w, h);
            x = (w - size) / 2;
            y = (h - size) / 2;
            w = h = size;
        }
        // An unrotated, uncropped bitmap is returned as is, without a copy.
        if (rotation == 0 && x == 0 && y == 0 && w == bitmap.getWidth() && h == bitmap.getHeight()) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, x, y, w, h, matrix, true);
        // createBitmap can return its input, so the old bitmap is freed only when a new one was
        // made.
        if (result != bitmap) bitmap.recycle();
        return result;
    }

    /** Writes the bitmap scaled to at most side pixels where FileLoader expects the new size. */
    private static TLRPC.PhotoSize save(int account, Bitmap bitmap, int side) throws Exception {
        // Never upscales, because the scale is capped at 1; rounding then keeps each side at least
        // 1 pixel.
        float scale = Math.min(1f, side / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale)), h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, w, h, true) : bitmap;
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        TLRPC.TL_fileLocationUnavailable location = new TLRPC.TL_fileLocationUnavailable();
        Random random = new Random();
        // Random volume and local ids make each saved size a distinct location for
        // getPathToAttach.
        location.volume_id = Integer.MIN_VALUE + random.nextInt(Integer.MAX_VALUE);
        location.local_id = random.nextInt(Integer.MAX_VALUE);
        size.location = location;
        // Sizes of at most 160 are typed "s", and larger ones "x".
        size.type = side <= 160 ? "s" : "x";
        size.w = w;
        size.h = h;
        File file = FileLoader.getInstance(account).getPathToAttach(size, true);
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 87, out);
        }
        // The size is the written file's length, read after the stream has closed.
        size.size = (int) file.length();
        if (scaled != bitmap) scaled.recycle();
        return size;
    }

    /** Results that arrive while paused are handed over on resume. */
    public void onResume() {
        paused = false;
        // Delivers a result held while paused, if there is one.
        deliver();
    }

    public void onPause() {
        paused = true;
    }

    /** Drops a pending or running pick; the delegate gets nothing more. */
    public void clear() {
        generation++;
        pending = null;
        canceled = true;
        if (cameraFile != null) cameraFile.delete();
        cameraFile = null;
        // With parentFragment dropped, openMenu does nothing until the host sets it again.
        parentFragment = null;
    }
}
