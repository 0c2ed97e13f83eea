/*
 * Posts a notification when a contact of one of the local accounts has stayed in the nearby mesh
 * for a while, with per-contact and global rate limits stored in preferences. update walks the
 * session's participants and resolves each one to a contact key. It tracks each arrival in an
 * in-memory map and schedules itself again on the main looper every 15 seconds while an arrival is
 * still pending. Preferences also hold the mute set, the last alert times and a key-to-name map
 * that is rewritten only when a name changes.
 */
package org.telegram.messenger.nearby;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageNotificationGroup;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;

public final class NearbyContactAlerts {
    public static boolean enabled() {
        return NearbySettings.preferences().getBoolean("contact_alerts", false);
    }

    public static int intervalHours() {
        int hours = NearbySettings.preferences().getInt("contact_alert_hours", 6);
        // Only the listed hour values are accepted; a stored 5, for example, falls back to 6.
        return Arrays.asList(1, 3, 6, 12, 24).contains(hours) ? hours : 6;
    }

    public static boolean muted(String hash) {
        return NearbySettings.preferences().getStringSet("contact_alert_muted", Collections.emptySet()).contains(hash);
    }

    public static void mute(String hash, boolean muted) {
        // The stored set is copied before being changed, because the set returned by preferences
        // must not be modified in place.
        Set<String> values = new HashSet<>(
                NearbySettings.preferences().getStringSet("contact_alert_muted", Collections.emptySet()));
        if (muted) values.add(hash);
        else values.remove(hash);
        NearbySettings.preferences().edit().putStringSet("contact_alert_muted", values).apply();
        // Muting also removes an alert already on screen; the tag and id match the ones post uses.
        if (muted) {
            ((NotificationManager) ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel("nearby_contact:" + hash, 1);
        }
    }

    public static JSONObject known() {
        // A missing or malformed stored value yields an empty object.
        try { return new JSONObject(NearbySettings.preferences().getString("contact_alert_known", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    private static final class Seen extends Arrival {
        String peer;
        String name;
    }

    /**
     * Tracks one visit of a contact. In update, first and last come from the elapsed-time clock.
     */
    abstract static class Arrival {
        long first;
        long last;
        boolean announced;

        void observe(long now) {
            // A gap of three minutes or more since the last sighting starts a new visit, which can
            // be announced again.
            if (last == 0L || now - last >= 180000L) {
                first = now;
                announced = false;
            }
            last = now;
        }

        boolean due(long now) {
            // An alert becomes due after fifteen seconds of presence within the current visit.
            return !announced && now - first >= 15000L;
        }

        /**
         * Returns -1 when this contact was alerted within the interval: the visit is marked
         * announced and stays silent. Returns 0 when any contact was alerted in the last minute,
         * so the caller retries later. Returns 1 when the alert should go out. For example, with a
         * six-hour interval, a last alert two hours ago gives -1 even if the global time is old.
         * The times passed here are wall-clock values.
         */
        int notificationState(long now, long lastAlert, long globalAlert, long interval) {
            if (now - lastAlert < interval) {
                announced = true;
                return -1;
            }
            if (now - globalAlert < 60000L) return 0;
            announced = true;
            return 1;
        }
    }

    private final NearbySession session;
    private final Map<String, Seen> seen = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::update;

    public NearbyContactAlerts(NearbySession session) { this.session = session; }

    public void update() {
        // Drops any pending run, so outside calls and the delayed self-call never stack up.
        main.removeCallbacks(refresh);
        if (!enabled() || !NearbyBusiness.premiumNearby() || !NearbySettings.visible()
                || !NearbySettings.consent()) {
            // With the feature off, all visit tracking is discarded, so arrivals start from zero
            // when it is turned back on.
            seen.clear();
            return;
        }
        long now = SystemClock.elapsedRealtime(), wall = System.currentTimeMillis();
        boolean waiting = false;
        JSONObject known = known();
        Set<String> present = new HashSet<>();
        boolean changed = false;
        for (MeshParticipant participant : session.participants()) {
            if (participant.id.equals(session.identity()) || participant.personalOnly
                    || NearbySettings.blocked(participant.id)) continue;
            NearbyContactLinks.CallContact contact = NearbyContactLinks.callContact(
                    session, participant.id, -1, 0);
            if (contact == null) continue;
            // The key joins the account slot, its logged-in user and the person key. The same
            // person seen through different accounts is therefore tracked, muted and rate-limited
            // separately.
            String key = contact.account + ":" + UserConfig.getInstance(contact.account).getClientUserId()
                    + ":" + contact.personKey();
            TLRPC.User user = MessagesController.getInstance(contact.account).getUser(contact.user);
            if (user == null) continue;
            String name = UserObject.getUserName(user);
            present.add(key);
            if (!name.equals(known.optString(key))) {
                try { known.put(key, name);
                    changed = true; } catch (Exception ignored) {}
            }
            Seen entry = seen.get(key);
            if (entry == null) seen.put(key, entry = new Seen());
            entry.observe(now); entry.peer = participant.id; entry.name = name;
            // Muted contacts are still tracked and named, but they are never alerted.
            if (entry.announced || muted(key)) continue;
            // The fifteen-second delay has not passed yet; the scheduled rerun picks this entry
            // up.
            if (!entry.due(now)) { waiting = true; continue; }
            int policy = entry.notificationState(wall,
                    NearbySettings.preferences().getLong("contact_alert_last_" + key, 0L),
                    NearbySettings.preferences().getLong("contact_alert_global", 0L),
                    intervalHours() * 3600000L);
            if (policy == 0) waiting = true;
            // The per-contact and global times are saved only after a successful post. The entry
            // is already marked announced, so a post that fails is not retried during this visit.
            if (policy == 1 && post(key, entry)) {
                NearbySettings.preferences().edit().putLong("contact_alert_last_" + key, wall)
                        .putLong("contact_alert_global", wall).apply();
            }
        }
        // Absent entries are kept for up to three minutes, so a short drop-out keeps the visit's
        // start time.
        seen.entrySet().removeIf(entry -> !present.contains(entry.getKey())
                && now - entry.getValue().last >= 180000L);
        if (changed) NearbySettings.preferences().edit().putString("contact_alert_known",
                known.toString()).apply();
        if (waiting) main.postDelayed(refresh, 15000L);
    }

    /**
     * Returns false without posting when app notifications are off or the channel's importance is
     * none; otherwise it returns whether notify was reached.
     */
    private boolean post(String key, Seen entry) {
        Context context = ApplicationLoader.applicationContext;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = "tg_nearby_contacts_v1";
        String title = LocaleController.getString(org.telegram.messenger.R.string.TgNearbyContactAlerts);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every post, and the importance check afterwards reads the
            // channel as the system now holds it.
            manager.createNotificationChannel(new NotificationChannel(
                    channel, title, NotificationManager.IMPORTANCE_DEFAULT));
            if (manager.getNotificationChannel(channel).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) return false;
        }
        try {
            Intent intent = NearbyNotifications.intent(context, entry.peer);
            // A request code derived from the key gives one pending intent per contact.
            // FLAG_UPDATE_CURRENT refreshes its extras with the current peer.
            PendingIntent pending = PendingIntent.getActivity(context, key.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // While a passcode is shown or awaited, the contact name is left out of the text.
            String text = AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter
                    ? LocaleController.getString(org.telegram.messenger.R.string.TgNearbyContactArrived)
                    : entry.name + " \u2014 " + LocaleController.getString(
                            org.telegram.messenger.R.string.TgNearbyContactArrived);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(org.telegram.messenger.R.drawable.notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setTimeoutAfter(300000L);
            builder.setDeleteIntent(MessageNotificationGroup.dismissIntent());
            MessageNotificationGroup.apply(builder);
            // The tag per key with id 1 lets mute cancel exactly this alert. The alert also times
            // out on its own after five minutes.
            manager.notify("nearby_contact:" + key, 1, builder.build());
            MessageNotificationGroup.sync();
            return true;
        } catch (Exception e) {
            FileLog.e(e); return false;
        }
    }
}
