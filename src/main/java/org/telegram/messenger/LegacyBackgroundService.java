/*
 * Stops a service named by a class string and cancels its leftover ongoing notification on every
 * call. Then, only once per install, it deletes the old keep-alive preference keys for every
 * account slot. A flag in the shared "Notifications" file guards that one-time step.
 */
package org.telegram.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

final class LegacyBackgroundService {

    /**
     * Flag key in the shared "Notifications" file; once true, the per-account key removal is
     * skipped.
     */
    private static final String MIGRATED = "tgResidentServiceRemovedV1";
    private static final int LEGACY_NOTIFICATION_ID = 36;

    static void remove(Context context) {
        try {
            context.stopService(new Intent().setClassName(context.getPackageName(), "org.telegram.messenger.NotificationsService"));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (StatusBarNotification item : manager.getActiveNotifications()) {
                    // Only untagged notifications with id 36 count, which matches the untagged
                    // cancel below.
                    if (item.getId() != LEGACY_NOTIFICATION_ID || item.getTag() != null) {
                        continue;
                    }
                    Notification notification = item.getNotification();
                    // Channel ids exist only from API 26, so older releases rely on the
                    // foreground-service flag alone.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "PushService".equals(notification.getChannelId()))
                        || (notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
                        manager.cancel(LEGACY_NOTIFICATION_ID);
                    }
                }
            }
        } catch (Exception e) {
            // A failure here is only logged, so the preference cleanup below still runs.
            FileLog.e(e);
        }

        SharedPreferences global = context.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        if (global.getBoolean(MIGRATED, false)) {
            return;
        }
        // Clear the old keep-alive settings of every account slot once
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            // Slot 0 uses the unsuffixed files; slot 2, for example, uses "Notifications2" and
            // "mainconfig2".
            String suffix = account == 0 ? "" : String.valueOf(account);
            SharedPreferences notifications = context.getSharedPreferences("Notifications" + suffix, Context.MODE_PRIVATE);
            SharedPreferences config = context.getSharedPreferences("mainconfig" + suffix, Context.MODE_PRIVATE);
            if (notifications.contains("pushService")) {
                notifications.edit().remove("pushService").apply();
            }
            if (config.contains("keepAliveService")) {
                config.edit().remove("keepAliveService").apply();
            }
        }
        // The flag is written after every slot is cleaned, so an exception in the loop leaves it
        // unset and the loop runs again on the next call.
        global.edit().remove("owpengramBackgroundV1").putBoolean(MIGRATED, true).apply();
    }
}
