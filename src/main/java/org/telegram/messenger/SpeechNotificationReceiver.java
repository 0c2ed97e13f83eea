package org.telegram.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The "read" button of a held message notification: plays its prepared audio. */
public class SpeechNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        SpeechNotifications.play(intent.getStringExtra("speech_notification"), result::finish);
    }
}
