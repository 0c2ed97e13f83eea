/*
 * Posts and withdraws Android notifications for nearby private chats, a public room feed and find
 * invites. Private messages come in through received, which alerts, and reconcile, which refreshes
 * silently against a new snapshot. Both paths reach show, which posts one tagged notification per
 * peer, and then updateSummary, which posts or cancels a group summary over those notifications.
 * The snapshot field, the posted and alerted fingerprint maps and summaryFingerprint are shared
 * across these calls, and they let repeated calls skip content that has not changed. Room messages
 * are buffered in an insertion-ordered map of at most ten entries and shown as one conversation; a
 * find invite posts a single notification that lasts one minute.
 */
package org.telegram.messenger.nearby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageNotificationGroup;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

public final class NearbyNotifications {
    private final NotificationManager manager;
    private final BiFunction<String, String, String> displayName;
    private final Function<String, JSONObject> displayProfile;
    /**
     * Latest inbox snapshot. Both reconcile and received replace it, and updateSummary reads it
     * when it rebuilds the summary.
     */
    private NearbyInbox.Snapshot snapshot = NearbyInbox.Snapshot.empty();
    /**
     * Concatenated state of the summary last posted. It is empty when no summary is recorded, and
     * a built state always starts with two boolean words, so after a reset the next build always
     * differs.
     */
    private String summaryFingerprint = "";
    /**
     * Maps a peer id to the fingerprint of its last posted notification. An empty value marks a
     * notification found at startup whose content is unknown; real fingerprints contain colons, so
     * it never matches and the next show reposts.
     */
    private final Map<String, String> posted = new HashMap<>();
    /**
     * Maps a peer id to the fingerprint of its last alerting post. It is kept apart from posted so
     * that a silent refresh of the same content does not stop a later alert, while a repeat alert
     * of identical content is skipped.
     */
    private final Map alerted = new HashMap();
    /**
     * Maps a room message id to its message in insertion order, so the first key is always the
     * oldest and is evicted first. publicReceived keeps it at ten entries or fewer.
     */
    private final LinkedHashMap roomMessages = new LinkedHashMap();
    private final Context context;

    public NearbyNotifications(Context context, BiFunction<String, String, String> displayName, Function<String, JSONObject> displayProfile) {
        this.displayName = displayName;
        this.displayProfile = displayProfile;
        // Holds the application context so the long-lived object is not tied to the caller's
        // activity.
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications needs API 23. This seeds posted with private notifications left
        // on screen from an earlier process, so that reconcile can update or cancel them. For
        // example, the tag "tg.nearby.dm:abc" yields the key "abc".
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                for (StatusBarNotification notification : manager.getActiveNotifications()) {
                    if (notification.getTag() != null && notification.getTag().startsWith("tg.nearby.dm:")) {
                        posted.put(notification.getTag().substring("tg.nearby.dm:".length()), "");
                    }
                }
            } catch (Exception error) {
                // A failure is only logged, so posted may start partly or wholly empty.
                FileLog.e(error);
            }
        }
    }

    /**
     * The per-peer data URI keeps the PendingIntents of different peers distinct. All of them use
     * request code 0 with FLAG_UPDATE_CURRENT, so equal intents would overwrite each other's
     * extras.
     */
    public static Intent intent(Context context, String peer) {
        return new Intent(context, LaunchActivity.class)
                .setAction("org.tg.android.OPEN_NEARBY_PRIVATE")
                .setData(Uri.parse("tg-nearby://private/" + peer))
                .putExtra("open_nearby", true)
                .putExtra("nearby_peer", peer)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static Intent inboxIntent(Context context) {
        return new Intent(context, LaunchActivity.class)
                .setAction("org.tg.android.OPEN_NEARBY_INBOX")
                .setData(Uri.parse("tg-nearby://inbox"))
                .putExtra("open_nearby_inbox", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Every condition must hold. The peer must be non-null, not blocked locally or in settings,
     * and not muted; private messages must be allowed; the EnableAll2 value, read as epoch
     * seconds, must be earlier than now (the default 0 passes); and app notifications must be
     * enabled. For example, a value of now+3600 blocks posting for one hour.
     */
    private boolean allowed(NearbyInbox.Peer peer) {
        SharedPreferences settings = MessagesController.getNotificationsSettings(UserConfig.selectedAccount);
        return peer != null && !peer.blocked && !NearbySettings.blocked(peer.id)
                && !NearbySettings.privateMuted(peer.id) && NearbySettings.allowPrivateMessages()
                && settings.getInt("EnableAll2", 0) < System.currentTimeMillis() / 1000
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Clears both fingerprints along with the notification, so the next show for this peer posts
     * again and may alert. The summary is then refreshed silently.
     */
    public void cancel(String peer) {
        manager.cancel("tg.nearby.dm:" + peer, 1);
        posted.remove(peer);
        alerted.remove(peer);
        updateSummary(false);
    }

    public void reconcile(NearbyInbox.Snapshot input) {
        snapshot = input;
        // Drops posted entries whose notification the user dismissed or that timed out. Below API
        // 23 this step is skipped, so entries stay until cancel.
        if (Build.VERSION.SDK_INT >= 23 && !posted.isEmpty()) {
            Set active = new HashSet();
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                if (notification.getTag() != null && notification.getTag().startsWith("tg.nearby.dm:")) {
                    active.add(notification.getTag().substring("tg.nearby.dm:".length()));
                }
            }
            posted.keySet().retainAll(active);
        }
        Map dialogs = new HashMap();
        // Indexes the projected dialogs by peer id for the lookups below.
        for (NearbyDialogs.Dialog dialog : NearbyDialogs.project(input, "", System.currentTimeMillis())) {
            dialogs.put(dialog.peer.id, dialog);
        }
        // Iterates over a copy because cancel removes keys from posted during the loop, which
        // would otherwise throw ConcurrentModificationException.
        for (String peer : new java.util.ArrayList<>(posted.keySet())) {
            NearbyDialogs.Dialog dialog = (NearbyDialogs.Dialog) dialogs.get(peer);
            // A peer whose dialog is gone, fully read, or no longer allowed has its notification
            // withdrawn.
            if (dialog == null || dialog.unread == 0 || !allowed(dialog.peer)) {
                cancel(peer);
            } else {
                // Silent refresh. It is a no-op when the fingerprint matches the one in posted.
                show(input, dialog.peer, false);
            }
        }
        // Runs even when posted was empty, so a stale summary is still reconciled with the new
        // snapshot.
        updateSummary(false);
    }

    public void received(NearbyInbox.Snapshot snapshot, NearbyInbox.Message incoming) {
        this.snapshot = snapshot;
        NearbyInbox.Peer peer = snapshot.peer(incoming.peer);
        // The snapshot is stored even when posting is not allowed, so later summary rebuilds see
        // current data.
        if (!allowed(peer)) return;
        // Alerts only when the incoming message is in the snapshot, unread and unexpired. A
        // message already read or expired leaves the notifications untouched.
        for (NearbyInbox.Message message : snapshot.messages) {
            if (message.peer.equals(incoming.peer) && message.id.equals(incoming.id) && message.unread
                    && message.expires > System.currentTimeMillis()) {
                show(snapshot, peer, true);
                return;
            }
        }
    }

    private void show(NearbyInbox.Snapshot snapshot, NearbyInbox.Peer peer, boolean alert) {
        try {
            // Collects the unread, incoming, unexpired messages in snapshot order. The last one
            // collected is treated as the latest for the title, body, time and timeout.
            java.util.List<NearbyInbox.Message> messages = new java.util.ArrayList<>();
            for (NearbyInbox.Message message : snapshot.messages) {
                if (message.peer.equals(peer.id) && message.unread && !message.outgoing
                        && message.expires > System.currentTimeMillis()) messages.add(message);
            }
            // Nothing left to show, so the peer's notification and fingerprints are removed
            // instead.
            if (messages.isEmpty()) {
                cancel(peer.id);
                return;
            }
            SharedPreferences preferences = MessagesController.getNotificationsSettings(UserConfig.selectedAccount);
            // While a passcode lock is due, the sender, avatar and message text are all replaced
            // with generic strings.
            boolean hidden = AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter;
            boolean preview = !hidden && preferences.getBoolean("EnablePreviewAll", true);
            String sender = hidden ? LocaleController.getString(R.string.AppName) : displayName.apply(peer.id, peer.name());
            // The profile's avatar takes precedence, with the peer's own avatar as the fallback.
            String avatar = hidden ? "" : displayProfile.apply(peer.id).optString("avatar", peer.avatar());
            NearbyInbox.Message latest = messages.get(messages.size() - 1);
            String body = preview ? latest.text : LocaleController.getString(R.string.YouHaveNewMessage);
            // Content already shown (or alerted) for this peer is not posted again.
            String fingerprint = latest.id + ":" + messages.size() + ":" + sender + ":" + body + ":" + avatar;
            // An alert is checked against alerted and a refresh against posted. A refresh whose
            // latest id, count, sender, body and avatar all match returns here. A new message
            // changes the id or the count and passes.
            if (fingerprint.equals((alert ? alerted : posted).get(peer.id))) return;
            // The channel is created only when absent. Later calls reuse it, so its sound,
            // vibration and visibility are fixed by the first creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("tg_nearby_private_v1") == null) {
                NotificationChannel channel = new NotificationChannel("tg_nearby_private_v1", LocaleController.getString(R.string.TgNearbyPrivateNotifications), NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                manager.createNotificationChannel(channel);
            }
            // Request code 0 is shared, but each peer's distinct data URI gives it a separate
            // PendingIntent.
            PendingIntent open = PendingIntent.getActivity(context, 0, intent(context, peer.id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // On API 24 and later the children alert and the summary stays quiet; earlier versions
            // let the summary alert. setOnlyAlertOnce(!alert) keeps refreshes from sounding. The
            // timeout runs until the latest message expires, clamped to at least 1 ms. The public
            // version hides the sender and text on the lock screen.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "tg_nearby_private_v1")
                    .setSmallIcon(R.drawable.notification).setContentTitle(sender).setContentText(body).setContentIntent(open)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE).setGroup("tg_nearby_private")
                    .setGroupAlertBehavior(Build.VERSION.SDK_INT >= 24 ? NotificationCompat.GROUP_ALERT_CHILDREN : NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setNumber(messages.size()).setWhen(latest.at).setShowWhen(true).setOnlyAlertOnce(!alert)
                    .setTimeoutAfter(Math.max(1, latest.expires - System.currentTimeMillis()))
                    .setPublicVersion(new NotificationCompat.Builder(context, "tg_nearby_private_v1").setSmallIcon(R.drawable.notification)
                            .setContentTitle(LocaleController.getString(R.string.AppName))
                            .setContentText(LocaleController.getString(R.string.YouHaveNewMessage)).build());
            // MessagingStyle is applied only when previews are allowed, so hidden or preview-off
            // posts show just the generic body.
            if (preview) {
                Person sender_person = new Person.Builder().setName(sender).setKey(peer.id).build();
                NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(LocaleController.getString(R.string.FromYou)).setGroupConversation(false);
                // Adds at most the last ten messages. With 14 unread, indices 4 to 13 are added.
                for (int i = Math.max(0, messages.size() - 10); i < messages.size(); i++) {
                    NearbyInbox.Message message = messages.get(i);
                    style.addMessage(message.text, message.at, sender_person);
                }
                builder.setStyle(style);
            }
            if (!hidden) {
                // Renders the avatar into a 96×96 bitmap for the large icon. This is skipped while
                // locked so the avatar does not show.
                Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                NearbyAvatar drawable = new NearbyAvatar(avatar);
                drawable.setBounds(0, 0, 96, 96);
                drawable.draw(new Canvas(bitmap));
                builder.setLargeIcon(bitmap);
            }
            if (alert) {
                JSONObject content = messages.get(messages.size() - 1).content;
                // An alert goes silent if the latest message's content is flagged silent, or if
                // the app is in the foreground with in-app sounds off. Otherwise, below API 26,
                // where channels do not exist, it sets default sound and vibration; on newer
                // versions the channel supplies them. A refresh is always silent.
                if ((content != null && content.optBoolean("silent")) || (!ApplicationLoader.mainInterfacePaused && !preferences.getBoolean("EnableInAppSounds", true)))
                    builder.setSilent(true); else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else builder.setSilent(true);
            builder.setDeleteIntent(MessageNotificationGroup.dismissIntent());
            MessageNotificationGroup.apply(builder);
            // The tag carries the peer id and the id is 1, so each peer has one notification that
            // is replaced in place.
            manager.notify("tg.nearby.dm:" + peer.id, 1, builder.build());
            MessageNotificationGroup.sync();
            // Fingerprints are recorded only after notify returns. If an exception occurs first,
            // nothing is recorded and the next call retries.
            posted.put(peer.id, fingerprint);
            if (alert) alerted.put(peer.id, fingerprint);
            // Passes the alert flag on so that, below API 24, the summary can carry the sound.
            updateSummary(alert);
        } catch (Exception error) {
            FileLog.e(error);
        }
    }

    private void updateSummary(boolean alert) {
        // When MessageNotificationGroup is enabled, this class's own summary is withdrawn and its
        // state reset.
        if (MessageNotificationGroup.enabled()) {
            manager.cancel("tg.nearby.summary", 2);
            summaryFingerprint = "";
            MessageNotificationGroup.sync();
            return;
        }
        try {
            Map latest = new HashMap();
            // Keeps each peer's latest unexpired, unread incoming message; later messages in
            // snapshot order overwrite earlier ones.
            for (NearbyInbox.Message message : snapshot.messages) {
                if (!message.outgoing && message.unread && message.expires > System.currentTimeMillis())
                    latest.put(message.peer, message);
            }
            java.util.List<NearbyDialogs.Dialog> children = new java.util.ArrayList<>();
            for (NearbyDialogs.Dialog dialog : NearbyDialogs.project(snapshot, "", System.currentTimeMillis())) {
                // A dialog becomes a child only if this class has a posted notification for the
                // peer, it has unread messages, and it is allowed.
                if (posted.containsKey(dialog.peer.id) && dialog.unread > 0 && allowed(dialog.peer))
                    children.add(dialog);
            }
            if (children.isEmpty()) {
                manager.cancel("tg.nearby.summary", 2);
                summaryFingerprint = "";
                return;
            }
            boolean hidden = AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter;
            boolean preview = !hidden && MessagesController.getNotificationsSettings(UserConfig.selectedAccount).getBoolean("EnablePreviewAll", true);
            // State starts with hidden and preview, then adds each child's peer id and
            // fingerprint. Any change to a child's notification therefore changes the summary
            // state.
            StringBuilder builder_state = new StringBuilder().append(hidden).append(preview);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            int unread = 0;
            // Stays 0 when no child has an unexpired incoming message, and the timeout below then
            // clamps to 1 ms.
            long expires = 0;
            for (NearbyDialogs.Dialog dialog : children) {
                unread += dialog.unread;
                NearbyInbox.Message message = (NearbyInbox.Message) latest.get(dialog.peer.id);
                if (message != null) {
                    expires = Math.max(expires, message.expires);
                    builder_state.append(dialog.peer.id).append(posted.get(dialog.peer.id));
                    if (preview) style.addLine(displayName.apply(dialog.peer.id, dialog.peer.name()) + ": " + message.text);
                }
            }
            // Skips reposting unchanged state. The exception is an alert below API 24, where the
            // summary itself must sound.
            if (builder_state.toString().equals(summaryFingerprint) && (!alert || Build.VERSION.SDK_INT >= 24)) return;
            String primary = hidden ? LocaleController.getString(R.string.YouHaveNewMessage)
                    : LocaleController.formatPluralString("NewMessages", unread);
            // One child opens that chat directly; several children open the inbox.
            PendingIntent open = PendingIntent.getActivity(context, 0, children.size() == 1
                    ? intent(context, children.get(0).peer.id) : inboxIntent(context),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "tg_nearby_private_v1")
                    .setSmallIcon(R.drawable.notification).setContentTitle(LocaleController.getString(R.string.AppName))
                    .setContentText(primary).setContentIntent(open).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setGroup("tg_nearby_private").setGroupSummary(true).setAutoCancel(true).setNumber(unread)
                    .setGroupAlertBehavior(Build.VERSION.SDK_INT >= 24 ? NotificationCompat.GROUP_ALERT_CHILDREN : NotificationCompat.GROUP_ALERT_SUMMARY)
                    .setOnlyAlertOnce(!alert).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setTimeoutAfter(Math.max(1, expires - System.currentTimeMillis()))
                    .setPublicVersion(new NotificationCompat.Builder(context, "tg_nearby_private_v1").setSmallIcon(R.drawable.notification)
                            .setContentTitle(LocaleController.getString(R.string.AppName))
                            .setContentText(LocaleController.getString(R.string.YouHaveNewMessage)).build());
            if (preview) builder.setStyle(style.setBigContentTitle(primary));
            // The summary is silent on API 24 and later, where children alert, and for refreshes.
            // Older versions alert here with the default sound and vibration.
            if (Build.VERSION.SDK_INT >= 24 || !alert) builder.setSilent(true); else builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            manager.notify("tg.nearby.summary", 2, builder.build());
            // Saved only after notify succeeds, so a failed post is retried on the next call.
            summaryFingerprint = builder_state.toString();
        } catch (Exception error) {
            FileLog.e(error);
        }
    }

    public static Intent roomIntent(Context context) {
        return new Intent(context, LaunchActivity.class)
                .setAction("org.tg.android.OPEN_NEARBY")
                .setData(Uri.parse("tg-nearby://room"))
                .putExtra("open_nearby", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Requires the room not to be muted, app notifications to be enabled, and the EnableGroup2
     * value, read as epoch seconds, to be earlier than now.
     */
    private boolean roomAllowed() {
        SharedPreferences settings = MessagesController.getNotificationsSettings(UserConfig.selectedAccount);
        return !NearbySettings.roomMuted() && NotificationManagerCompat.from(context).areNotificationsEnabled()
                && settings.getInt("EnableGroup2", 0) < System.currentTimeMillis() / 1000;
    }

    /**
     * Creates the channel only once and never calls setSound, so it keeps the platform's default
     * sound for its importance.
     */
    private void roomChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("tg_nearby_room_v1") == null) {
            NotificationChannel channel = new NotificationChannel("tg_nearby_room_v1", LocaleController.getString(R.string.TgNearbyRoomNotifications), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
        }
    }

    public void cancelRoom() {
        // Clears the buffer so the next room notification shows only messages that arrive
        // afterwards.
        roomMessages.clear();
        manager.cancel("tg.nearby.room", 3);
        MessageNotificationGroup.sync();
    }

    public void cancelFind() {
        manager.cancel("tg.nearby.find", 4);
    }

    public void privacyChanged() {
        cancelRoom();
        cancelFind();
    }

    public void publicReceived(MeshMessage message) {
        long now = System.currentTimeMillis();
        // Rejects the message when the room is not allowed, the sender is blocked, it was created
        // more than 120000 ms (two minutes) ago, it has already expired, or its id is already
        // buffered.
        if (!roomAllowed() || NearbySettings.blocked(message.sender)
                || message.created < now - 120000 || message.expires <= now || roomMessages.containsKey(message.id))
            return;
        JSONObject content = MeshContent.read(message.text);
        String kind = content.optString("kind");
        // Timeline operations, votes and calls never produce a notification.
        if (MeshTimeline.operation(content) || "vote".equals(kind) || "call".equals(kind))
            return;
        // Prunes expired messages and senders blocked since they were buffered, before adding the
        // new one.
        roomMessages.values().removeIf((item) -> ((MeshMessage) item).expires <= now
                || NearbySettings.blocked(((MeshMessage) item).sender));
        roomMessages.put(message.id, message);
        // Evicts from the front of the insertion order. The eleventh message evicts the oldest.
        while (roomMessages.size() > 10)
            roomMessages.remove(roomMessages.keySet().iterator().next());
        try {
            roomChannel();
            SharedPreferences preferences = MessagesController.getNotificationsSettings(UserConfig.selectedAccount);
            boolean hidden = AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter;
            boolean previews = !hidden && preferences.getBoolean("EnablePreviewGroup", true);
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(LocaleController.getString(R.string.FromYou))
                    .setConversationTitle(LocaleController.getString(R.string.TgNearbyTitle)).setGroupConversation(true);
            // Every buffered message is rendered again. The sender name falls back to the
            // content's login, then to the room title.
            for (MeshMessage item : (Collection<MeshMessage>) roomMessages.values()) {
                content = MeshContent.read(item.text);
                Person person = new Person.Builder().setName((CharSequence) displayName.apply(item.sender, content.optString("login", LocaleController.getString(R.string.TgNearbyTitle)))).setKey(item.sender).build();
                style.addMessage(publicText(content), item.created, person);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "tg_nearby_room_v1")
                    .setSmallIcon(R.drawable.notification).setContentTitle(LocaleController.getString(R.string.TgNearbyTitle))
                    .setContentText(previews ? publicText(MeshContent.read(message.text)) : LocaleController.getString(R.string.YouHaveNewMessage))
                    .setContentIntent(PendingIntent.getActivity(context, 0, roomIntent(context), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setWhen(message.created)
                    .setTimeoutAfter(message.expires - now).setPublicVersion(new NotificationCompat.Builder(context, "tg_nearby_room_v1")
                            .setSmallIcon(R.drawable.notification).setContentTitle(LocaleController.getString(R.string.AppName))
                            .setContentText(LocaleController.getString(R.string.YouHaveNewMessage)).build());
            if (previews) builder.setStyle(style);
            // Plays sound unless the app is in the foreground with in-app sounds off. Below API
            // 26, default sound and vibration are set explicitly.
            if (ApplicationLoader.mainInterfacePaused || preferences.getBoolean("EnableInAppSounds", true)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else builder.setSilent(true);
            builder.setDeleteIntent(MessageNotificationGroup.dismissIntent());
            MessageNotificationGroup.apply(builder);
            manager.notify("tg.nearby.room", 3, builder.build());
            MessageNotificationGroup.sync();
        } catch (Exception error) {
            FileLog.e(error);
        }
    }

    /**
     * Builds the one-line text for a room message. Kinds not matched earlier fall through to a
     * media label: voice gives the audio label, image the photo label, and anything else,
     * including a missing kind, the video label.
     */
    private String publicText(JSONObject content) {
        String kind = content.optString("kind");
        if ("text".equals(kind)) return content.optString("text");
        if (java.util.Arrays.asList("contact", "todo", "geo").contains(kind))
            return NearbyAttachments.summary(content);
        // File and audio media show their file name, falling back to the document label.
        if ("media".equals(kind) && java.util.Arrays.asList("file", "audio").contains(content.optString("media")))
            return content.optString("name", LocaleController.getString(R.string.AttachDocument));
        if ("poll".equals(kind))
            return LocaleController.getString(R.string.TgNearbyPoll) + ": " + content.optString("question");
        String media = content.optString("media");
        return LocaleController.getString("voice".equals(media) ? R.string.AttachAudio
                : "image".equals(media) ? R.string.AttachPhoto : R.string.AttachVideo);
    }

    public void findInvite(String peer, String name) {
        // Invites also require private messages and find requests to be allowed, beyond the room
        // checks.
        if (!roomAllowed() || NearbySettings.blocked(peer)
                || !NearbySettings.allowPrivateMessages() || !NearbySettings.allowFindRequests()) return;
        try {
            roomChannel();
            SharedPreferences preferences = MessagesController.getNotificationsSettings(UserConfig.selectedAccount);
            boolean hidden = AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter;
            boolean preview = !hidden && preferences.getBoolean("EnablePreviewGroup", true);
            // Replaces the room URI with a per-peer find URI and carries the peer as an extra for
            // the launched activity.
            Intent intent = roomIntent(context).setData(Uri.parse("tg-nearby://find/" + peer)).putExtra("nearby_find", peer);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "tg_nearby_room_v1")
                    .setSmallIcon(R.drawable.notification).setContentTitle(preview ? (CharSequence) displayName.apply(peer, name)
                            : LocaleController.getString(R.string.AppName))
                    .setContentText(LocaleController.getString(R.string.TgNearbyFindInvite))
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE).setAutoCancel(true).setTimeoutAfter(60000)
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            // Uses a fixed tag and id, so a newer invite replaces the previous one; it times out
            // after 60 seconds.
            manager.notify("tg.nearby.find", 4, builder.build());
        } catch (Exception error) {
            FileLog.e(error);
        }
    }
}
