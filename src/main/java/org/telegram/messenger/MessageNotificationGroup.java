/*
 * Keeps one summary notification above all message notifications that share the group key, on API
 * 28 and up. Builders join the group through apply. Callers ask for an update through sync, which
 * folds requests into a single refresh run 100 ms later on the main thread. refresh scans the
 * active notifications, counts the grouped children and their messages, then cancels, leaves or
 * reposts the summary under a fixed tag and id 1. A static flag, guarded by the class lock, marks
 * that a refresh is already queued.
 */
package org.telegram.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import org.telegram.ui.LaunchActivity;

public final class MessageNotificationGroup {

    /**
     * Channel for the summary; refresh creates it on demand with low importance, no sound and no
     * vibration.
     */
    public static final String CHANNEL = "tg_message_summary_v1";
    public static final String KEY = "tg_messages_all_accounts";
    private static final String TAG = "tg_message_summary";
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a refresh is posted until it starts; read and written only under the
     * class lock.
     */
    private static boolean scheduled;

    private MessageNotificationGroup() {
    }

    public static boolean enabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static void apply(NotificationCompat.Builder builder) {
        if (enabled()) {
            // With GROUP_ALERT_CHILDREN the children may alert while the summary stays quiet.
            builder.setGroup(KEY).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        }
    }

    public static PendingIntent dismissIntent() {
        Context context = ApplicationLoader.applicationContext;
        // The fixed request code combined with FLAG_UPDATE_CURRENT makes every call return the
        // same PendingIntent with its extras refreshed.
        return PendingIntent.getBroadcast(context, 9748, new Intent(context, NotificationDismissReceiver.class)
            .setAction("tg.notification.group.dismiss").putExtra("tg_group_only", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static synchronized void sync() {
        if (!enabled() || scheduled) {
            return;
        }
        scheduled = true;
        // Calls made within the 100 ms window fold into the refresh already queued. The flag is
        // cleared before refresh runs, so a call made during refresh queues another one.
        main.postDelayed(() -> {
            synchronized (MessageNotificationGroup.class) {
                scheduled = false;
            }
            refresh();
        }, 100L);
    }

    private static void refresh() {
        Context context = ApplicationLoader.applicationContext;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            StatusBarNotification[] active = manager.getActiveNotifications();
            StatusBarNotification summary = null;
            StatusBarNotification representativeNotification = null;
            PendingIntent representativeIntent = null;
            int children = 0;
            int messages = 0;
            long when = 0;
            // Children are scanned in array order, so the last child seen becomes the
            // representative; when ends up as the newest post time among them.
            for (StatusBarNotification item : active) {
                if (TAG.equals(item.getTag()) && item.getId() == 1) {
                    summary = item;
                    continue;
                }
                Notification notification = item.getNotification();
                // Skips notifications outside the group and any that are themselves summaries.
                if (!KEY.equals(notification.getGroup()) || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    continue;
                }
                children++;
                representativeIntent = notification.contentIntent;
                when = Math.max(when, notification.when);
                // Service notifications count as children but add no messages. Each other child
                // adds its number, counted as at least 1, so children showing 3 and 0 give 4.
                if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0 && !NotificationCompat.CATEGORY_SERVICE.equals(notification.category)) {
                    messages += Math.max(1, notification.number);
                }
                representativeNotification = item;
            }
            // representativeNotification is set whenever children is 1, so this dereference holds.
            // A lone foreground-service child never gets a summary.
            boolean representativeIsServiceOnly = children == 1 && (representativeNotification.getNotification().flags & Notification.FLAG_FOREGROUND_SERVICE) != 0;
            boolean staleSummary = children == 1 && messages == 0 && summary != null && (summary.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0;
            if (children == 0 || representativeIsServiceOnly || staleSummary) {
                if (summary != null) {
                    manager.cancel(TAG, 1);
                }
                return;
            }
            // A single child gets a summary only when one is already shown
            if (children == 1 && summary == null) {
                return;
            }
            // The channel is created only when it is absent; later refreshes reuse it.
            if (manager.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL, LocaleController.getString(R.string.Notifications), NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }

            PendingIntent fallback = PendingIntent.getActivity(context, 9749,
                new Intent(context, LaunchActivity.class).setAction(Intent.ACTION_MAIN), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A lone child's own tap target is reused. With several children, or when the child
            // has no content intent, tapping opens the launch activity.
            PendingIntent contentIntent = children == 1 && representativeIntent != null ? representativeIntent : fallback;
            Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(LocaleController.getString(R.string.AppName))
                .setContentText(messages > 0 ? LocaleController.formatPluralString("NewMessages", messages) : LocaleController.getString(R.string.TgNearbyBackground))
                .setNumber(messages)
                .setWhen(when)
                .setContentIntent(contentIntent)
                .setDeleteIntent(dismissIntent())
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setGroup(KEY)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .build();
            // Posting under the same tag and id replaces the shown summary rather than adding a
            // second one.
            manager.notify(TAG, 1, notification);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }
}
