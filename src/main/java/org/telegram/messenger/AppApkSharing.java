/*
 * Shares the app's own installed APK. share shows a cancelable spinner and copies the APK on a
 * background thread into a cache file named after the version. Back on the UI thread it opens a
 * share chooser or shows an error dialog. The instance fields pending and progress allow one share
 * at a time. The static cache fields record the last published copy, so sharing an unchanged APK
 * again skips the copy.
 */
package org.telegram.messenger;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public final class AppApkSharing {
    /**
     * Cancellation flag of the running share. While it is non-null, share ignores new requests.
     */
    private AtomicBoolean pending;
    private AlertDialog progress;

    public void share(BaseFragment fragment) {
        if (pending != null || fragment.getParentActivity() == null) {
            return;
        }
        // The flag is also kept locally so the worker and its UI callback can tell whether this
        // run was cancelled or replaced.
        final AtomicBoolean cancelled = pending = new AtomicBoolean();
        final Context app = fragment.getParentActivity().getApplicationContext();
        progress = new AlertDialog(fragment.getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER, fragment.getResourceProvider());
        progress.setOnCancelListener(dialog -> cancel());
        fragment.showDialog(progress);
        new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            File apk = null;
            Exception error = null;
            try {
                apk = prepare(app, cancelled);
            } catch (Exception e) {
                // checkCancelled throws InterruptedIOException, so a user cancel is not logged as
                // an error.
                if (!(e instanceof InterruptedIOException)) {
                    FileLog.e(e);
                }
                error = e;
            }
            Exception failure = error;
            File snapshot = apk;
            AndroidUtilities.runOnUIThread(() -> {
                // Drops the result if this run was cancelled or pending now belongs to a newer
                // run, so a stale result cannot dismiss another share's spinner.
                if (cancelled.get() || pending != cancelled) return;
                pending = null;
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                if (fragment.getParentActivity() == null || fragment.getParentActivity().isFinishing()) return;
                if (failure == null) {
                    try {
                        fragment.getParentActivity().startActivity(chooser(app, snapshot));
                        return;
                    } catch (Exception e) {
                        FileLog.e(e);
                    }
                }
                // Reached on failure or when starting the chooser throws. A split install gets its
                // own message.
                fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                        .setTitle(LocaleController.getString(R.string.ShareTg))
                        .setMessage(LocaleController.getString(failure instanceof SplitApkException ? R.string.ShareTgSplitError : R.string.ShareTgError))
                        .setPositiveButton(LocaleController.getString(R.string.OK), null)
                        .create());
            });
        }, "tg-share-apk").start();
    }

    /**
     * Sets the running copy's flag and clears the UI state. The worker aborts at its next buffer,
     * and its callback then returns early.
     */
    public void cancel() {
        if (pending != null) {
            pending.set(true);
            pending = null;
        }
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Record of the last successful copy: source and snapshot files, source size, source
     * modification time and snapshot modification time. prepare writes all of them together while
     * holding the class lock.
     */
    private static File cachedSource;
    private static File cachedApk;
    private static long sourceSize;
    private static long sourceTime;
    private static long cacheTime;

    /**
     * Rejects installs that list split source dirs, because prepare copies only sourceDir.
     */
    static void requireStandalone(ApplicationInfo application) throws SplitApkException {
        if (application.splitSourceDirs != null && application.splitSourceDirs.length != 0) {
            throw new SplitApkException();
        }
    }

    /**
     * Synchronized, so two workers cannot write the cache directory or the static record at the
     * same time.
     */
    static synchronized File prepare(Context app, AtomicBoolean cancelled) throws PackageManager.NameNotFoundException, IOException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        requireStandalone(info.applicationInfo);

        File installed = new File(info.applicationInfo.sourceDir);
        // The version code goes into the file name, so version 12345 becomes tg-android-12345.apk
        // and each version gets its own snapshot.
        long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        File directory = new File(app.getCacheDir(), "shared-apk");
        File snapshot = new File(directory, "tg-android-" + version + ".apk");

        checkCancelled(cancelled);
        // Reuse requires the same paths and source and snapshot lengths and times that match the
        // record, so a replaced APK or a touched snapshot causes a fresh copy.
        if (installed.equals(cachedSource) && snapshot.equals(cachedApk) &&
                installed.length() == sourceSize && installed.lastModified() == sourceTime &&
                snapshot.length() == sourceSize && snapshot.lastModified() == cacheTime) return snapshot;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create APK cache");
        }

        // Copying into a temporary file and then renaming keeps a partly written file from
        // appearing under the snapshot name. The finally block deletes the temporary file after a
        // failure; after a successful rename there is nothing left to delete.
        File temporary = File.createTempFile("prepare-", ".part", directory);
        try {
            long size = installed.length();
            if (size <= 0) throw new IOException("Installed APK is unavailable");
            long copied = 0;
            try (FileInputStream input = new FileInputStream(installed);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled(cancelled);
                    output.write(buffer, 0, read);
                    copied += read;
                }
                // Flushes the data to storage before the rename publishes it.
                output.getFD().sync();
            }
            checkCancelled(cancelled);
            // The bytes copied and the current source length must both equal the length read
            // before copying, which catches a source that changed size during the read.
            if (copied != size || installed.length() != size) throw new IOException("Incomplete APK copy");
            if (!temporary.renameTo(snapshot)) throw new IOException("Cannot publish APK snapshot");
            cachedSource = installed;
            cachedApk = snapshot;
            sourceSize = size;
            sourceTime = installed.lastModified();
            cacheTime = snapshot.lastModified();

            File[] files = directory.listFiles();
            if (files != null) {
                // Deletes files other than the new snapshot that were last modified more than 7
                // days (604800000 ms) ago.
                long expires = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
                for (File file : files) {
                    if (!file.equals(snapshot) && file.lastModified() < expires) {
                        file.delete();
                    }
                }
            }
            return snapshot;
        } finally {
            temporary.delete();
        }
    }

    private static void checkCancelled(AtomicBoolean cancelled) throws InterruptedIOException {
        if (cancelled.get()) {
            throw new InterruptedIOException("APK sharing cancelled");
        }
    }

    static Intent chooser(Context app, File apk) {
        // Uses the authority packageName + ".provider". If getUriForFile throws, share catches it
        // and shows the error dialog.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", apk);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(APK_TYPE)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Puts the URI in ClipData as well as EXTRA_STREAM, so the read-grant flag covers it.
        intent.setClipData(ClipData.newUri(app.getContentResolver(), "tg", uri));
        return Intent.createChooser(intent, LocaleController.getString(R.string.ShareTg))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    static final class SplitApkException extends IOException { }
}
