/*
 * Writes a downloaded APK into a new PackageInstaller session and returns the session id for
 * committing. It first checks that the archive parses and names this app's package, then copies
 * its install location and sets options that depend on the API level. It then streams the file
 * into the session while hashing it. The session is kept only when the SHA-256 of the written
 * bytes matches the expected hex string; on any error it is abandoned and the error rethrown.
 */
package org.telegram.messenger;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class PublisherInstallSession {

    private PublisherInstallSession() {
    }

    static int stage(Context context, File apk, String sha256) throws IOException, NoSuchAlgorithmException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        // An unreadable archive or another package name aborts before any session is created.
        if (info == null || !context.getPackageName().equals(info.packageName)) {
            throw new SecurityException("Unexpected update package");
        }
        // Only these three known location values are copied; any other value keeps the session
        // default.
        switch (info.installLocation) {
            case PackageInfo.INSTALL_LOCATION_AUTO:
            case PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY:
            case PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL:
                params.setInstallLocation(info.installLocation);
        }
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= 26) {
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // Asks the installer to always show the confirmation to the user.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
        }
        if (Build.VERSION.SDK_INT >= 34) {
            // On API 34 and later the session carries this app's current full-screen-intent
            // permission state, and a missing notification service fails the staging.
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            if (notifications == null) {
                throw new IOException("Notification service unavailable");
            }
            params.setPermissionState(Manifest.permission.USE_FULL_SCREEN_INTENT,
                notifications.canUseFullScreenIntent() ? PackageInstaller.SessionParams.PERMISSION_STATE_GRANTED :
                    PackageInstaller.SessionParams.PERMISSION_STATE_DENIED);
        }
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id);
             FileInputStream source = new FileInputStream(apk);
             OutputStream target = session.openWrite("base.apk", 0, apk.length())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads in 64 KiB chunks; the same bytes go to both the session and the digest.
            byte[] buffer = new byte[65536];
            int count;
            // Hash the bytes as they are written so the staged copy is verified
            while ((count = source.read(buffer)) != -1) {
                target.write(buffer, 0, count);
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Each byte becomes two lowercase hex digits, high nibble first, so 0x0A gives
                // "0a"; sha256 must be lowercase to match.
                hex.append(Character.forDigit((value & 0xff) >>> 4, 16));
                hex.append(Character.forDigit(value & 0xf, 16));
            }
            if (!hex.toString().equals(sha256)) {
                throw new SecurityException("Staged APK changed");
            }
            // Flushes the written data to storage before the session id is returned.
            session.fsync(target);
        } catch (Throwable error) {
            installer.abandonSession(id);
            throw error;
        }
        return id;
    }
}
