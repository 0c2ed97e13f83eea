/*
 * Static UI helpers, most of them stateless, around some shared process-wide state. Density,
 * display size, metrics and status bar height are filled when the class loads and refilled by
 * checkDisplaySize. One main-looper handler carries all posting and cancelling. The bold typeface
 * is built lazily. The guid of the fragment that last asked for keyboard resizing pairs
 * requestAdjustResize with removeAdjustResize.
 */
package org.telegram.messenger;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import org.telegram.ui.ActionBar.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Screen metrics, main-thread scheduling, keyboard, clipboard and other small UI helpers.
 */
public class AndroidUtilities {
    /**
     * Stays 1 until checkDisplaySize runs with a non-null context, so dp() returns unscaled values
     * before that.
     */
    public static float density = 1;
    public static final Point displaySize = new Point();
    /**
     * Kept only so getPixelsInCM can read its xdpi and ydpi.
     */
    private static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static int statusBarHeight;
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Posts from any thread run on the UI thread, and only runnables posted here can be cancelled.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static Typeface boldTypeface;
    private static int adjustOwnerClassGuid;

    static {
        // At class load the application context may still be null; then nothing is set and the
        // defaults above stay.
        checkDisplaySize(ApplicationLoader.applicationContext);
    }

    /** Refills density, display size and status bar height from the context's display metrics. */
    public static void checkDisplaySize(Context context) {
        if (context == null) return;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayMetrics = metrics;
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
        // Looked up by name from the platform's own dimen resource; an id of 0 means not found,
        // and the previous height stays.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) statusBarHeight = context.getResources().getDimensionPixelSize(id);
    }

    public static int dp(float value) {
        // Rounds up, so a small nonzero value never becomes zero pixels: at density 2.625, dp(4)
        // is ceil(10.5) = 11.
        return value == 0 ? 0 : (int) Math.ceil(density * value);
    }

    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    public static Typeface bold() {
        if (boldTypeface == null) {
            // API 28 and above can ask for weight 500 directly; older systems fall back to the
            // sans-serif-medium family. The result is built once and reused.
            boldTypeface = Build.VERSION.SDK_INT >= 28 ? Typeface.create(Typeface.DEFAULT, 500, false) : Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return boldTypeface;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay <= 0) uiHandler.post(runnable);
        else uiHandler.postDelayed(runnable, delay);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        uiHandler.removeCallbacks(runnable);
    }

    /** True while a passcode is set and the app is locked behind it. */
    public static boolean needShowPasscode() {
        return SharedConfig.appLocked && SharedConfig.passcodeHash != null && !SharedConfig.passcodeHash.isEmpty();
    }

    public static void showKeyboard(View view) {
        if (view == null) return;
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && manager.isActive()) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Switches the activity to resize for the keyboard; the fragment {@code classGuid} owns the change. */
    public static void requestAdjustResize(Activity activity, int classGuid) {
        if (activity == null) return;
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A later request from another fragment takes ownership, so the earlier fragment's remove
        // call then does nothing.
        adjustOwnerClassGuid = classGuid;
    }

    /** Restores pan mode, only for the fragment that last requested resizing. */
    public static void removeAdjustResize(Activity activity, int classGuid) {
        // A call from any other guid leaves the mode alone, so a fragment closing after another
        // took over cannot undo that one's resize.
        if (activity == null || adjustOwnerClassGuid != classGuid) return;
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        adjustOwnerClassGuid = 0;
    }

    public static void addToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
    }

    /** Shakes a view sideways, e.g. to point at a wrong input. */
    public static void shakeView(View view) {
        if (view == null) return;
        float d = dp(4);
        // Offsets go 0, -4, 4, -4, 4, -2, 2, 0 dp: four full swings, a half swing, then back to
        // rest, over 400 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, -d, d, -d, d, -d / 2, d / 2, 0);
        animator.setDuration(400);
        animator.start();
    }

    /** Ends running state animations of the view's background and foreground drawables. */
    public static void clearDrawableAnimation(View view) {
        if (view == null) return;
        Drawable background = view.getBackground();
        if (background != null) background.jumpToCurrentState();
        if (Build.VERSION.SDK_INT >= 23 && view.getForeground() != null) view.getForeground().jumpToCurrentState();
    }

    /** Turns "**text**" into bold text and "&lt;br&gt;" into line breaks. */
    public static SpannableStringBuilder replaceTags(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text.replace("<br>", "\n"));
        int start;
        // Each pass takes the first remaining pair of markers. The closing one is deleted first so
        // the opening index stays valid, and the bold range is then start to end - 2. For
        // "a**bc**d": start 1, end 5, the text becomes "abcd" and bold covers "bc". An unmatched
        // marker stays in the text and ends the loop.
        while ((start = builder.toString().indexOf("**")) >= 0) {
            int end = builder.toString().indexOf("**", start + 2);
            if (end < 0) break;
            builder.delete(end, end + 2);
            builder.delete(start, start + 2);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** Side in pixels of the photo size to pick for display. */
    public static int getPhotoSize() {
        return 1280;
    }

    public static float getPixelsInCM(float cm, boolean isX) {
        // Centimetres to inches, times the dots per inch on that axis: with 420 xdpi, 1 cm gives 1
        // / 2.54 * 420 ≈ 165.4 px.
        return cm / 2.54f * (isX ? displayMetrics.xdpi : displayMetrics.ydpi);
    }

    /** Rotation in degrees that the image's EXIF orientation asks for. */
    public static int getImageOrientation(InputStream stream) {
        // The InputStream constructor of android.media.ExifInterface exists only from API 24, so
        // older systems report no rotation.
        if (Build.VERSION.SDK_INT < 24) return 0;
        try {
            switch (new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                // Mirrored orientations map to the rotation they include; the mirroring itself is
                // not reported.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            FileLog.e(e);
            return 0;
        }
    }

    public static boolean copyFile(File source, File destination) throws IOException {
        // Opening the output first truncates it, so copying a file onto itself would erase it;
        // equal paths return at once.
        if (source.equals(destination)) return true;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            // An IO failure propagates as an exception, so true is the only value ever returned.
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        }
        return true;
    }

    /**
     * Opens the file in an external viewer through the app's FileProvider. Returns false when no
     * app can show it.
     */
    public static boolean openForView(File file, String fileName, String mimeType, Activity activity, Theme.ResourcesProvider resourcesProvider, boolean restrict) {
        if (file == null || !file.exists() || activity == null) return false;
        // The authority is the package name plus ".provider" and has to match the declared
        // FileProvider; a file outside its configured paths makes getUriForFile throw.
        Uri uri = FileProvider.getUriForFile(activity, ApplicationLoader.getApplicationId() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
