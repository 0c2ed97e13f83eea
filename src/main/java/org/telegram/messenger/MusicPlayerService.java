/*
 * Runs as a started, unbound foreground service that mirrors MediaController's current message in
 * one notification with a pause/play action. onCreate subscribes to the play-start, play-state and
 * reset events of every account's NotificationCenter, and onDestroy removes the same three
 * subscriptions. Each start command, including the notification's own toggle intent, first flips
 * playback when asked. It then stops the service if nothing is playing, or else re-posts the
 * foreground notification. Later events redraw that notification under the same id until a reset
 * leaves nothing playing.
 */
package org.telegram.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground while MediaController plays a message, with a notification
 * that shows it and pauses or resumes it; stops when playback ends.
 */
public class MusicPlayerService extends Service implements NotificationCenter.NotificationCenterDelegate {
    private static final String CHANNEL = "music_player";
    private static final String ACTION_TOGGLE = "org.telegram.messenger.MusicPlayerService.TOGGLE";
    /**
     * Used by startForeground, by notify and as the toggle PendingIntent's request code, so every
     * refresh replaces the one notification instead of adding another.
     */
    private static final int ID = 5;

    @Override
    public void onCreate() {
        super.onCreate();
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.messagePlayingDidReset);
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.messagePlayingPlayStateChanged);
            NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.messagePlayingDidStart);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MediaController controller = MediaController.getInstance();
        MessageObject playing = controller.getPlayingMessageObject();
        // Playback only flips when a message is present; a null intent or any other action falls
        // through to the refresh below.
        if (intent != null && ACTION_TOGGLE.equals(intent.getAction()) && playing != null) {
            if (controller.isMessagePaused()) controller.playMessage(playing);
            else controller.pauseMessage(playing);
        }
        // The message is read again rather than reusing playing, because the toggle above may have
        // changed the controller's state. With no message the service ends itself instead of going
        // foreground.
        if (controller.getPlayingMessageObject() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(ID, notification(controller.getPlayingMessageObject(), controller.isMessagePaused()));
        return START_NOT_STICKY;
    }

    private Notification notification(MessageObject message, boolean paused) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created once and then found by id; below API 26 channels do not exist and
        // this step is skipped.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, LocaleController.getString(R.string.AttachAudio), NotificationManager.IMPORTANCE_LOW));
        }
        String text = message.messageOwner == null ? null : message.messageOwner.message;
        // FLAG_UPDATE_CURRENT keeps a single toggle PendingIntent, and its action string is what
        // onStartCommand checks before flipping playback.
        PendingIntent toggle = PendingIntent.getService(this, ID, new Intent(this, MusicPlayerService.class).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // While playing, the notification cannot be swiped away; once paused, it can. The action
        // label names what a tap will do: Pause while playing, Play while paused.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(LocaleController.getString(R.string.AttachAudio))
                .setContentText(TextUtils.isEmpty(text) ? LocaleController.getString(R.string.AppName) : text)
                .setOngoing(!paused)
                .addAction(0, LocaleController.getString(paused ? R.string.MusicPlay : R.string.MusicPause), toggle)
                .build();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        MessageObject playing = MediaController.getInstance().getPlayingMessageObject();
        // Only a reset with nothing left playing ends the service. A reset followed by another
        // message, or a start or state change, just redraws the notification for the current pause
        // state; events with nothing playing and no reset are ignored.
        if (id == NotificationCenter.messagePlayingDidReset && playing == null) {
            stopForeground(true);
            stopSelf();
        } else if (playing != null) {
            getSystemService(NotificationManager.class).notify(ID, notification(playing, MediaController.getInstance().isMessagePaused()));
        }
    }

    @Override
    public void onDestroy() {
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.messagePlayingDidReset);
            NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.messagePlayingPlayStateChanged);
            NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.messagePlayingDidStart);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is not bindable and is driven only through start intents.
        return null;
    }
}
