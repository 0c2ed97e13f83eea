/*
 * Posts two ongoing notifications on the PushService channel, both with id 36, one untagged and
 * one tagged. It also sets the old pushService, keepAliveService and backgroundConnection flags,
 * then calls LegacyBackgroundService.remove twice. After the second call the untagged notification
 * is gone again, but a freshly set pushService flag survives, which separates the per-start
 * cleanup from the once-only settings cleanup.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the start runs first: the old resident service's ongoing notification goes each time, its
 * keep-alive settings of every slot only once.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyBackgroundServiceTest {
    @Test
    public void startRemovesTheResidentServiceLeftovers() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notifications are built on this channel id, so the channel is created before either
        // is posted.
        manager.createNotificationChannel(new NotificationChannel("PushService", "Push", NotificationManager.IMPORTANCE_LOW));
        manager.notify(36, ongoing(context));
        // The same id under a tag is a distinct notification; it checks that removal targets only
        // the untagged one.
        manager.notify("other", 36, ongoing(context));
        SharedPreferences notifications = context.getSharedPreferences("Notifications3", Context.MODE_PRIVATE);
        SharedPreferences config = context.getSharedPreferences("mainconfig3", Context.MODE_PRIVATE);
        // commit writes synchronously, so remove sees the flags without waiting for a background
        // write.
        notifications.edit().putBoolean("pushService", true).commit();
        config.edit().putBoolean("keepAliveService", true).putBoolean("backgroundConnection", true).commit();

        // First start: the untagged notification, pushService and keepAliveService go, while
        // backgroundConnection and the tagged notification stay.
        LegacyBackgroundService.remove(context);
        assertNull(shadowOf(manager).getNotification(null, 36));
        assertNotNull(shadowOf(manager).getNotification("other", 36));
        assertFalse(notifications.contains("pushService"));
        assertFalse(config.contains("keepAliveService"));
        assertTrue(config.contains("backgroundConnection"));

        manager.notify(36, ongoing(context));
        // The flag is restored between the two calls; it survives the second call while the
        // notification is cancelled again.
        notifications.edit().putBoolean("pushService", true).commit();
        LegacyBackgroundService.remove(context);
        assertNull(shadowOf(manager).getNotification(null, 36));
        assertTrue(notifications.contains("pushService"));
    }

    private static Notification ongoing(Context context) {
        return new Notification.Builder(context, "PushService").setSmallIcon(R.drawable.notification).setOngoing(true).build();
    }
}
