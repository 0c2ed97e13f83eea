/*
 * Shows one ongoing notification per pending party invitation and cancels it once the invitation
 * is no longer pending. Accept and decline buttons carry a random token stored per party in
 * SharedPreferences. consumeDecision honours a choice only when the token matches, and then
 * deletes it, so a token works once. The posted set mirrors the notifications on screen and is
 * seeded from active notifications at construction so they are not posted twice. reconcile is
 * driven by a party snapshot and also deletes tokens of invitations that went away.
 */
package org.telegram.messenger.nearby;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageNotificationGroup;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.LaunchActivity;

public final class NearbyPartyNotifications {
    private final Context context;
    private final NotificationManager manager;
    private final Set posted = new HashSet();

    public NearbyPartyNotifications(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Active notifications can only be listed from API 23; on older versions posted starts
        // empty and pending invitations are posted again.
        if (Build.VERSION.SDK_INT >= 23) {
            for (StatusBarNotification item :
                    manager.getActiveNotifications()) {
                if (item.getTag() != null && item.getTag().startsWith("tg.nearby.party:")) {
                    posted.add(item.getTag().substring("tg.nearby.party:".length()));
                }
            }
        }
    }

    public static Intent intent(Context context, String partyId, String choice) {
        // The data URI differs per party and choice, so PendingIntents created with the same
        // request code 0 stay distinct instead of replacing one another.
        Intent intent = new Intent(context, LaunchActivity.class)
                .setAction("org.tg.android.NEARBY_PARTY")
                .setData(Uri.parse("tg-nearby://party/" + partyId + "/" + choice))
                .putExtra("open_nearby", true)
                .putExtra("nearby_party", partyId)
                .putExtra("nearby_party_choice", choice)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Accept and decline of one party share a single token, so consuming either one makes the
        // other button stale.
        if ("accept".equals(choice) || "decline".equals(choice)) {
            SharedPreferences actions = context.getSharedPreferences("nearby_party_actions",
                    Context.MODE_PRIVATE);
            String token = actions.getString(partyId, "");
            if (token.isEmpty()) {
                token = UUID.randomUUID().toString();
                // commit is synchronous so the token is stored before the intent can be delivered;
                // a failed write throws.
                if (!actions.edit().putString(partyId, token).commit()) {
                    throw new IllegalStateException("invitation action storage");
                }
            }
            intent.putExtra("nearby_party_action_token", token);
        }
        return intent;
    }

    /**
     * Returns null for open and for any invalid choice, and true or false for a valid one. The
     * extras are stripped first so a redelivered intent cannot be used twice. Tokens are compared
     * with MessageDigest.isEqual, and the result is given only after the stored token has been
     * deleted.
     */
    public static Boolean consumeDecision(Context context, Intent intent, String partyId) {
        String choice = intent.getStringExtra("nearby_party_choice");
        String token = intent.getStringExtra("nearby_party_action_token");
        intent.removeExtra("nearby_party_choice");
        intent.removeExtra("nearby_party_action_token");
        if (!"accept".equals(choice) && !"decline".equals(choice)) {
            return null;
        }
        SharedPreferences actions = context.getSharedPreferences("nearby_party_actions",
                Context.MODE_PRIVATE);
        String expected = actions.getString(partyId, "");
        if (token == null || expected.isEmpty() ||
                !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                        token.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        if (!actions.edit().remove(partyId).commit()) {
            return null;
        }
        return "accept".equals(choice);
    }

    private PendingIntent action(String partyId, String choice) {
        // FLAG_UPDATE_CURRENT refreshes the extras, including the token, of a PendingIntent that
        // already exists for the same intent.
        return PendingIntent.getActivity(context, 0, intent(context, partyId, choice),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void reconcile(NearbyParties.Snapshot snapshot) {
        Set pending = new HashSet();
        for (NearbyParties.Party item : snapshot.parties) {
            // Only parties with state 0 and an owner who is not blocked count as pending; blocked
            // invitations fall through to the cancel loop below.
            if (item.state != 0 ||
                    NearbySettings.blocked(item.owner)) {
                continue;
            }
            pending.add(item.id);
            if (posted.contains(item.id)) {
                continue;
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        manager.getNotificationChannel("tg_nearby_party_invites_v1") == null) {
                    NotificationChannel channel = new NotificationChannel("tg_nearby_party_invites_v1",
                            LocaleController.getString(R.string.TgPartyInvitation),
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.enableVibration(true);
                    manager.createNotificationChannel(channel);
                }
                // While the passcode lock is showing, the party title is replaced with a generic
                // text.
                boolean locked = AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                        "tg_nearby_party_invites_v1")
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(LocaleController.getString(R.string.TgPartyInvitation))
                        .setContentText(locked ? LocaleController.getString(R.string.YouHaveNewMessage)
                                : item.title)
                        .setContentIntent(action(item.id, "open"))
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .addAction(0, LocaleController.getString(R.string.Accept),
                                action(item.id, "accept"))
                        .addAction(0, LocaleController.getString(R.string.Decline),
                                action(item.id, "decline"));
                builder.setDeleteIntent(MessageNotificationGroup.dismissIntent());
                MessageNotificationGroup.apply(builder);
                manager.notify("tg.nearby.party:" + item.id, 1, builder.build());
                posted.add(item.id);
            } catch (Exception ex) {
                FileLog.e(ex);
            }
        }
        // Iterates over a copy because entries are removed inside the loop; deleting the stored
        // token makes any button left over fail in consumeDecision.
        for (String id : new HashSet<String>(posted)) {
            if (!pending.contains(id)) {
                manager.cancel("tg.nearby.party:" + id, 1);
                posted.remove(id);
                context.getSharedPreferences("nearby_party_actions",
                        Context.MODE_PRIVATE).edit().remove(id).apply();
            }
        }
        MessageNotificationGroup.sync();
    }
}
