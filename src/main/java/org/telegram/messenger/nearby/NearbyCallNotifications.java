/*
 * Builds, but does not post, the call-style notification for a direct call and keeps it in current
 * for the caller to post or attach. show rebuilds only when call id, direction, silence, lock
 * state, video or name changes. cancel clears that memo so the next show rebuilds. Incoming,
 * unmuted calls use a ringing high-importance channel with a full-screen intent; other calls use a
 * silent low-importance channel.
 */
package org.telegram.messenger.nearby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.LaunchActivity;

public final class NearbyCallNotifications {
    /**
     * The data URI differs for each call id, so PendingIntents for different calls are not matched
     * as equal by Intent.filterEquals.
     */
    public static Intent intent(Context context, String id) {
        return new Intent(context, LaunchActivity.class).setAction("org.tg.android.NEARBY_CALL")
            .setData(Uri.parse("tg-nearby://call/" + id))
            .putExtra("open_nearby", true)
            .putExtra("nearby_call", id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    private final Context context;
    private String posted = "";
    private Notification current;

    public NearbyCallNotifications(Context context) {
        // Clears any notification still shown under id 9724 when an instance is created.
        this.context = context;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .cancel(9724);
    }
    public Notification current() { return current; }

    public boolean show(NearbyDirectCall call, NearbySession session) {
        boolean incoming = call.protocol.state() == DirectCallProtocol.State.INCOMING;
        // Outgoing calls and calls from muted peers are silent.
        boolean silent = !incoming || NearbySettings.privateMuted(call.peer());
        // While the passcode lock is pending, the app name replaces the caller's name.
        boolean locked = AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter;
        String name = locked ? LocaleController.getString(R.string.AppName) :
            call.profile().optString("name", LocaleController.getString(R.string.AppName));
        // For example "c1:true:false:false:true:Alice"; any change in one part forces a rebuild.
        String key = call.id() + ":" + incoming + ":" + silent + ":" + locked + ":" +
            call.protocol.video() + ":" + name;
        // Returns false when nothing changed, so the caller can skip reposting; it also returns
        // false on error.
        if (key.equals(posted)) return false;
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only on API 26 and later, and each is created once; existing channels
            // are left as they are, since their sound and importance cannot be changed after
            // creation.
            if (Build.VERSION.SDK_INT >= 26) {
                if (manager.getNotificationChannel("tg_nearby_calls_v1") == null) {
                    NotificationChannel channel = new NotificationChannel("tg_nearby_calls_v1",
                        LocaleController.getString(R.string.Calls), NotificationManager.IMPORTANCE_HIGH);
                    channel.setSound(Settings.System.DEFAULT_RINGTONE_URI,
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                    channel.enableVibration(true);
                    manager.createNotificationChannel(channel);
                }
                if (manager.getNotificationChannel("tg_nearby_calls_silent_v1") == null) {
                    NotificationChannel channel = new NotificationChannel("tg_nearby_calls_silent_v1",
                        LocaleController.getString(R.string.VoipOutgoingCall), NotificationManager.IMPORTANCE_LOW);
                    channel.setSound(null, null);
                    channel.enableVibration(false);
                    manager.createNotificationChannel(channel);
                }
            }
            // The open and accept activities use different request codes (9724 and 9725), so
            // FLAG_UPDATE_CURRENT does not overwrite one with the other.
            PendingIntent open = PendingIntent.getActivity(context, 9724,
                intent(context, call.id()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent accept = PendingIntent.getActivity(context, 9725,
                intent(context, call.id()).putExtra("nearby_call_accept", true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent endIntent = new Intent(context, NearbyCallActionReceiver.class)
                .setAction("end")
                .setData(Uri.parse("tg-nearby://call/end/" + call.id()))
                .putExtra("id", call.id());
            PendingIntent endAction = PendingIntent.getBroadcast(context,
                9724, endIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Person caller = new Person.Builder().setName(name).setImportant(true).build();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                silent ? "tg_nearby_calls_silent_v1" : "tg_nearby_calls_v1")
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(name)
                .setContentText(LocaleController.getString(call.protocol.video() ? R.string.VideoCall : R.string.Call))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(open)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(!incoming)
                .setSilent(silent);
            if (incoming && !silent) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
                    .setFullScreenIntent(open, true);
            }
            if (incoming) {
                // Incoming calls get decline and accept actions and are removed after 45 seconds;
                // ongoing calls offer only hang-up.
                builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, endAction, accept)
                    .setIsVideo(call.protocol.video()));
                builder.setTimeoutAfter(45000L);
            } else {
                builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, endAction)
                    .setIsVideo(call.protocol.video()));
            }
            Notification notification = builder.build();
            // FLAG_INSISTENT repeats the ringtone until the notification is answered or dismissed.
            if (incoming && !silent) notification.flags |= Notification.FLAG_INSISTENT;
            current = notification;
            posted = key;
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }
    /**
     * Only forgets the built notification and its key, so the next show rebuilds even if nothing
     * changed.
     */
    public void cancel() {
        current = null;
        posted = "";
    }
}
