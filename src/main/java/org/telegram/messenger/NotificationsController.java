/*
 * Turns an account's incoming messages into system notifications, one per dialog, and stores
 * per-dialog mute choices. processNewMessages filters each message on the UI thread and records it
 * as a push message. It then either leaves the message to SpeechNotifications or hands it to show.
 * show builds the text through getShortStringForMessage and posts it under the account's tag and
 * an id folded from the dialog id. setDialogNotificationsSettings uses that same tag and id to
 * cancel a muted dialog's notification, saves the choice, sends it to the server for plain dialogs
 * and asks dialog lists to reload.
 */
package org.telegram.messenger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Message notifications of one account: one notification per dialog showing its newest message,
 * grouped with the other accounts' under {@link MessageNotificationGroup}, and the per-dialog mute
 * setting kept in the account's notification settings and on the server.
 */
public class NotificationsController {
    public static final int SETTING_MUTE_FOREVER = 3;
    public static final int SETTING_MUTE_UNMUTE = 4;
    static final String CHANNEL = "tg_messages_v1";

    private static final NotificationsController[] instances = new NotificationsController[UserConfig.MAX_ACCOUNT_COUNT];
    private final int currentAccount;

    private NotificationsController(int account) {
        currentAccount = account;
    }

    /**
     * Synchronized on the class, so concurrent first calls for one account create a single
     * controller.
     */
    public static synchronized NotificationsController getInstance(int account) {
        if (instances[account] == null) instances[account] = new NotificationsController(account);
        return instances[account];
    }

    /**
     * Mutes a dialog (or one of its topics) for good with SETTING_MUTE_FOREVER, or unmutes it with
     * SETTING_MUTE_UNMUTE. A dialog's setting is also sent to the server.
     */
    public void setDialogNotificationsSettings(long dialogId, long topicId, int setting) {
        if (setting != SETTING_MUTE_FOREVER && setting != SETTING_MUTE_UNMUTE) return;
        boolean mute = setting == SETTING_MUTE_FOREVER;
        // Dialog 42 with topic 7 gives mute_until_42_7, and topic 0 gives mute_until_42. Muting
        // stores Integer.MAX_VALUE under that key; unmuting deletes the key.
        String key = "mute_until_" + dialogId + (topicId != 0 ? "_" + topicId : "");
        SharedPreferences.Editor editor = MessagesController.getNotificationsSettings(currentAccount).edit();
        if (mute) editor.putInt(key, Integer.MAX_VALUE);
        else editor.remove(key);
        editor.apply();
        // Uses the same tag and id as show(), so muting removes the dialog's visible notification.
        // The id folds the long into an int by XOR of its halves: dialog 42 gives 42, and dialog
        // -100 gives 99.
        if (mute) NotificationManagerCompat.from(ApplicationLoader.applicationContext).cancel(tag(), (int) (dialogId ^ (dialogId >>> 32)));
        // Topic settings and encrypted dialogs stay local. Only a dialog with a known input peer
        // reaches the server, and a failed request is just logged, leaving the local setting in
        // place.
        if (topicId == 0 && !DialogObject.isEncryptedDialog(dialogId)) {
            TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
            if (peer != null) {
                TLRPC.TL_account_updateNotifySettings request = new TLRPC.TL_account_updateNotifySettings();
                request.peer = new TLRPC.TL_inputNotifyPeer();
                request.peer.peer = peer;
                request.settings = new TLRPC.TL_inputPeerNotifySettings();
                request.settings.flags = 2;
                request.settings.mute_until = mute ? Integer.MAX_VALUE : 0;
                ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
                    if (error != null) FileLog.e("updateNotifySettings: " + error.text);
                });
            }
        }
        // Posted even when no request was sent, so dialog lists re-read the mute state just saved.
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    /**
     * Shows notifications for new incoming messages, skipping muted dialogs, a dialog on screen
     * while the app is in front, and messages dated at or before a dismissal. A message that read-aloud notifications hold back is shown later by
     * them, with their play action. Runs on the UI thread; countDownLatch, if any, is released
     * when done.
     */
    public void processNewMessages(ArrayList<MessageObject> messages, boolean isLast, boolean isFcm, CountDownLatch countDownLatch) {
        // All work, including the settings reads, runs on the UI thread. The finally block
        // releases the latch even after the early return for an inactive account or an exception,
        // so a waiting caller is not left blocked.
        AndroidUtilities.runOnUIThread(() -> {
            try {
                if (!UserConfig.getInstance(currentAccount).isClientActivated()) return;
                SharedPreferences settings = MessagesController.getNotificationsSettings(currentAccount);
                for (MessageObject message : messages) {
                    // Skips outgoing and service messages; an action of TL_messageActionEmpty
                    // counts as an ordinary message.
                    if (message == null || message.messageOwner == null || message.messageOwner.out
                            || message.messageOwner.action != null && !(message.messageOwner.action instanceof TLRPC.TL_messageActionEmpty)) continue;
                    long dialogId = message.getDialogId();
                    // The later of the account-wide and per-dialog dismissal wins. With
                    // dismissDate 1000 and dismissDate42 1500, a message in dialog 42 dated 1500
                    // is skipped and one dated 1501 passes.
                    int dismissed = Math.max(settings.getInt("dismissDate", 0), settings.getInt("dismissDate" + dialogId, 0));
                    // An open dialog is skipped only while the main interface is not paused; with
                    // the app in the background, it is notified like any other.
                    if (message.messageOwner.date <= dismissed || MessagesController.getInstance(currentAccount).isDialogMuted(dialogId, 0)
                            || !ApplicationLoader.mainInterfacePaused && MessagesController.getInstance(currentAccount).isDialogVisible(dialogId, false)) continue;
                    // Recorded before the deferral check, so messages held back for read-aloud are
                    // stored as push messages too.
                    MessagesStorage.getInstance(currentAccount).putPushMessage(dialogId, message.getId(), message.messageOwner.random_id, message.messageOwner.date);
                    if (SpeechNotifications.defer(message, isFcm)) continue;
                    show(message);
                }
                // Runs once per batch after the loop, whether or not anything was shown.
                MessageNotificationGroup.sync();
            } finally {
                if (countDownLatch != null) countDownLatch.countDown();
            }
        });
    }

    /**
     * The notification text of a message. userName[0] gets the sender's name, preview[0] whether
     * message previews may be shown; without them the text is only "You have a new message".
     */
    public String getShortStringForMessage(MessageObject message, String[] userName, boolean[] preview) {
        TLRPC.Message owner = message.messageOwner;
        MessagesController controller = MessagesController.getInstance(currentAccount);
        String name = "";
        // A sender with a user id is looked up by that id, and gives an empty name when the user
        // is not loaded; otherwise the dialog's own name is used.
        if (owner.from_id != null && owner.from_id.user_id != 0) {
            TLRPC.User user = controller.getUser(owner.from_id.user_id);
            if (user != null) name = UserObject.getUserName(user);
        } else {
            name = DialogObject.getName(currentAccount, message.getDialogId());
        }
        // Both out-parameters are optional: a null or empty array is left alone.
        if (userName != null && userName.length > 0) userName[0] = name;
        // Previews need EnablePreviewAll (on by default) and no passcode being shown or awaited.
        // If any of these fails, the generic text hides the content.
        boolean allowed = MessagesController.getNotificationsSettings(currentAccount).getBoolean("EnablePreviewAll", true)
                && !AndroidUtilities.needShowPasscode() && !SharedConfig.isWaitingForPasscodeEnter;
        if (preview != null && preview.length > 0) preview[0] = allowed;
        if (!allowed) return LocaleController.getString(R.string.YouHaveNewMessage);
        // Fallbacks in order: the message's own text, then a label for a photo, a video (round
        // video and GIF included), audio (voice and music), or any other document, then the
        // rendered messageText, then the generic text.
        if (!TextUtils.isEmpty(owner.message)) return owner.message;
        if (message.isPhoto()) return LocaleController.getString(R.string.AttachPhoto);
        if (message.isVideo() || message.isRoundVideo() || message.isGif()) return LocaleController.getString(R.string.AttachVideo);
        if (message.isVoice() || message.isMusic()) return LocaleController.getString(R.string.AttachAudio);
        if (message.getDocument() != null) return LocaleController.getString(R.string.AttachDocument);
        return message.messageText != null && message.messageText.length() > 0 ? message.messageText.toString() : LocaleController.getString(R.string.YouHaveNewMessage);
    }

    /**
     * One tag per account, so equal dialog ids in different accounts map to separate
     * notifications.
     */
    private String tag() {
        return "tg_dialog_" + currentAccount;
    }

    private void show(MessageObject message) {
        Context context = ApplicationLoader.applicationContext;
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Nothing is built when the user has turned off the app's notifications.
        if (!manager.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (system.getNotificationChannel(CHANNEL) == null) {
                system.createNotificationChannel(new NotificationChannel(CHANNEL, LocaleController.getString(R.string.Notifications), NotificationManager.IMPORTANCE_HIGH));
            }
        }
        long dialogId = message.getDialogId();
        String[] sender = new String[1];
        boolean[] preview = new boolean[1];
        String text = getShortStringForMessage(message, sender, preview);
        // With previews hidden, the title is the app name, so neither chat name nor sender
        // appears.
        String title = preview[0] ? DialogObject.getName(currentAccount, dialogId) : LocaleController.getString(R.string.AppName);
        // The sender is prefixed only for negative dialog ids and only when it differs from the
        // title: sender S in a chat titled T gives "S: hello".
        if (preview[0] && dialogId < 0 && !TextUtils.isEmpty(sender[0]) && !sender[0].equals(title)) text = sender[0] + ": " + text;
        // The data uri carries account and dialog, so each dialog's intent differs under
        // filterEquals and keeps its own PendingIntent despite the shared request code 0 and
        // FLAG_UPDATE_CURRENT; extras alone would not separate them.
        Intent open = new Intent(context, LaunchActivity.class)
                .setAction("org.telegram.messenger.OPEN_CHAT")
                .setData(Uri.parse("tg-internal://chat/" + currentAccount + "/" + dialogId))
                .putExtra("currentAccount", currentAccount)
                .putExtra("dialogId", dialogId)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Message dates are in seconds and setWhen takes milliseconds, so date 60 gives 60000.
        // VISIBILITY_SECRET hides the notification on the lock screen when previews are off, and
        // auto-cancel drops it on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(TextUtils.isEmpty(title) ? LocaleController.getString(R.string.AppName) : title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(message.messageOwner.date * 1000L)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(preview[0] ? NotificationCompat.VISIBILITY_PRIVATE : NotificationCompat.VISIBILITY_SECRET)
                .setSilent(message.messageOwner.silent)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationCompat.Action play = SpeechNotifications.action(message);
        if (play != null) builder.addAction(play);
        MessageNotificationGroup.apply(builder);
        try {
            // A later message in the same dialog replaces this notification, since tag and id stay
            // the same. A SecurityException from posting is logged and the message goes unshown.
            manager.notify(tag(), (int) (dialogId ^ (dialogId >>> 32)), builder.build());
        } catch (SecurityException e) {
            FileLog.e(e);
        }
    }
}
