/*
 * Holds back message notifications while car speech mode is on, prepares spoken audio for each
 * held message, and then posts the notification with a button that plays that audio. defer
 * registers an Entry in the shared map and writes it to disk, schedule requests a persisted
 * background job, and the job's call to run restores saved entries once and then hands control to
 * pump. pump starts loads in message date order under concurrency caps. Each completion saves the
 * entry, publishes the notification and pumps again; when nothing is left pending, the job's
 * callback runs. The generation counter turns callbacks that began before pause or privacyChanged
 * into no-ops, and erase is the single path that cancels an entry and deletes its file.
 */
package org.telegram.messenger;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.SQLite.SQLiteCursor;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

final class SpeechNotifications {
    private static final DispatchQueue io = new DispatchQueue("speech-notifications");
    /**
     * Keyed by the hash from key(). It is written by callers of defer, by the io queue and by
     * UI-thread callbacks, which is why it is a concurrent map.
     */
    private static final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * A fixed id, so scheduling again while a job with this id is pending replaces that job rather
     * than adding a second one.
     */
    private static final int JOB_ID = 5523284;
    /**
     * PENDING waits for audio. READY has a playable file at path. FAILED is shown without audio.
     * CANCELLED has been erased and is ignored by publish and save.
     */
    private static final int PENDING = 0;
    private static final int READY = 1;
    private static final int FAILED = 2;
    private static final int CANCELLED = 3;
    /**
     * Set once the saved entries have been read back from disk; later calls to run skip the
     * directory scan.
     */
    private static boolean restored;
    /**
     * True from run until pump finds nothing left to do. schedule checks it so that it does not
     * request a second job.
     */
    private static boolean running;
    /**
     * Counts loads started by pump and not yet finished; pump never starts a new load once this
     * reaches four.
     */
    private static int inFlight;
    /**
     * Incremented by pause and privacyChanged. Each completion callback captures the value at its
     * start and drops its result if the value has changed.
     */
    private static int generation;
    /**
     * The callback handed to run. It is called once when the queue drains and is cleared by pause.
     */
    private static Runnable finished;

    /**
     * One held notification: the message, the user id of the account it arrived on (owner), the
     * premium account that provides speech (subscriber, subscriberOwner) and the audio result.
     */
    static final class Entry {
        /**
         * 32 lowercase hex characters taken from a UUID. It names the entry's file and identifies
         * the entry in the action intent.
         */
        final String token;
        final String key;
        final MessageObject message;
        final int subscriber;
        final long owner;
        final long subscriberOwner;
        final boolean fcm;
        /**
         * state, delivered, path and duration are volatile because the io queue writes them while
         * the UI thread reads them.
         */
        volatile int state;
        volatile boolean delivered;
        volatile String path = "";
        volatile double duration;
        /**
         * True while this entry's load counts toward inFlight; it is cleared exactly when that
         * slot is given back.
         */
        volatile boolean loading;
        /**
         * item and job exist only during a load and are closed or released when the load ends.
         */
        SpeechTimeline.Item item;
        SpeechSynthesis.Job job;

        Entry(String token, MessageObject message, int subscriber, long owner, long subscriberOwner, boolean fcm) {
            this.token = token;
            this.message = message;
            this.subscriber = subscriber;
            this.owner = owner;
            this.subscriberOwner = subscriberOwner;
            this.fcm = fcm;
            key = SpeechNotifications.key(message, owner);
        }

        /**
         * False once the message's account has logged out or now belongs to another user; such
         * entries are erased instead of shown.
         */
        boolean ownerValid() {
            return UserConfig.getInstance(message.currentAccount).isClientActivated() && UserConfig.getInstance(message.currentAccount).getClientUserId() == owner;
        }

        /**
         * Also requires the subscriber account to still be the same user and still premium. Only
         * entitled entries get audio or a play button.
         */
        boolean entitled() {
            return ownerValid() && UserConfig.getInstance(subscriber).getClientUserId() == subscriberOwner && UserConfig.getInstance(subscriber).isPremium();
        }
    }

    /**
     * Builds a stable identity so that the same notification arriving twice maps to one entry. For
     * account 0, owner 42, dialog 100, message 7, random id 0 and text "hi", the hashed input is
     * "0:42:100:7:0:hi" and the result is 64 lowercase hex characters. Because the text is part of
     * the input, a changed text yields a different key.
     */
    private static String key(MessageObject message, long owner) {
        try {
            String value = message.currentAccount + ":" + owner + ":" + message.getDialogId() + ":" + message.getId() + ":" + message.messageOwner.random_id + ":" + message.messageOwner.message;
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(64);
            for (byte item : bytes) {
                // Masking with 255 turns negative bytes into 0..255, so each byte always prints as
                // exactly two digits.
                builder.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            return builder.toString();
        } catch (Exception error) {
            // Failures are rethrown unchecked, so no entry is ever created for a message that
            // could not be keyed.
            throw new IllegalStateException(error);
        }
    }

    /**
     * The folder is created on every call, so callers never need to check that it exists.
     */
    private static File directory() {
        File folder = new File(ApplicationLoader.applicationContext.getFilesDir(), "speech-notifications");
        folder.mkdirs();
        return folder;
    }

    private static File file(String token) {
        return new File(directory(), token + ".bin");
    }

    /**
     * Decides whether a message's notification is held back. true means this class now owns
     * showing it; false means the caller posts it normally. It declines when car mode is off, no
     * premium subscription account exists, notifications are disabled, the message is not eligible
     * for speech, it is a story or reaction push, or a passcode is pending.
     */
    static boolean defer(MessageObject message, boolean fcm) {
        int subscriber = SpeechController.subscriptionAccount();
        if (!CarSpeechMode.active() || subscriber < 0 || !UserConfig.getInstance(subscriber).isPremium() ||
                !NotificationManagerCompat.from(ApplicationLoader.applicationContext).areNotificationsEnabled() ||
                !SpeechTimeline.eligible(message) || message.isStoryPush || message.isReactionPush || message.isStoryReactionPush ||
                AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter) {
            return false;
        }
        long owner = UserConfig.getInstance(message.currentAccount).getClientUserId();
        String key = key(message, owner);
        Entry current = entries.get(key);
        // A repeat of a known message is held only while the first copy is still pending; for any
        // other state this returns false.
        if (current != null) return current.state == PENDING;
        Entry entry = new Entry(UUID.randomUUID().toString().replace("-", ""), message, subscriber, owner, UserConfig.getInstance(subscriber).getClientUserId(), fcm);
        // putIfAbsent settles a race between two callers creating the same key. The loser reports
        // the winner's state, and its own entry is dropped.
        if (entries.putIfAbsent(key, entry) != null) return entries.get(key).state == PENDING;
        io.postRunnable(() -> {
            try {
                // The entry is written to disk before the job is scheduled, so a job that starts
                // after a process restart can find it.
                save(entry);
                AndroidUtilities.runOnUIThread(SpeechNotifications::schedule);
            } catch (Exception ignored) {
                // If the entry cannot be saved, the notification is published at once without
                // audio instead of being lost.
                entry.state = FAILED;
                AndroidUtilities.runOnUIThread(() -> publish(entry));
            }
        });
        return true;
    }

    /**
     * Runs on the UI thread. If a job is already running, new entries are simply fed to pump.
     * Otherwise it requests a persisted job whose exponential backoff starts at 30 seconds.
     */
    private static void schedule() {
        if (running) {
            pump();
            return;
        }
        try {
            JobScheduler scheduler = (JobScheduler) ApplicationLoader.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(ApplicationLoader.applicationContext, SpeechNotificationJobService.class))
                    .setPersisted(true)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            // On API 31 and above the job is first requested as expedited. If the system rejects
            // that, the same job is submitted again as a regular one.
            if (Build.VERSION.SDK_INT >= 31) builder.setExpedited(true);
            int result = scheduler.schedule(builder.build());
            if (result != JobScheduler.RESULT_SUCCESS && Build.VERSION.SDK_INT >= 31) {
                builder.setExpedited(false);
                result = scheduler.schedule(builder.build());
            }
            if (result != JobScheduler.RESULT_SUCCESS) throw new IllegalStateException("Notification speech job could not be scheduled");
        } catch (Exception e) {
            FileLog.e(e);
            // Without a job nothing would ever prepare audio, so every held entry is shown now as
            // a plain notification.
            for (Entry entry : entries.values()) if (!entry.delivered && entry.state == PENDING) {
                entry.state = FAILED;
                publish(entry);
            }
        }
    }

    /**
     * Entry point for the background job; done is called by this class once the work is finished.
     * The first call in a process scans the directory on the io queue and drops stale files before
     * pumping; later calls pump at once.
     */
    static void run(Runnable done) {
        finished = done;
        running = true;
        if (restored) { pump(); return; }
        io.postRunnable(() -> {
            ArrayList<Entry> restoredEntries = new ArrayList<>();
            // Only names in the token format are read, so other files in the folder are ignored.
            File[] files = directory().listFiles((folder, name) -> name.matches("[a-f0-9]{32}\\.bin"));
            if (files != null) for (File file : files) {
                try {
                    Entry entry = load(file);
                    SharedPreferences preferences = MessagesController.getNotificationsSettings(entry.message.currentAccount);
                    // Both the global and the per-dialog dismiss dates are honoured, and the later
                    // of the two is used.
                    int dismissed = Math.max(preferences.getInt("dismissDate", 0), preferences.getInt("dismissDate" + entry.message.getDialogId(), 0));
                    int read = MessagesStorage.getInstance(entry.message.currentAccount).getDialogReadMax(false, entry.message.getDialogId());
                    // A saved entry is discarded if notifications were dismissed at or after its
                    // date, if it has a positive id at or below the dialog's read mark, or if it
                    // was never shown and its message is no longer in local storage. With a read
                    // mark of 50, message 48 is dropped and message 51 is kept.
                    if (entry.message.messageOwner.date <= dismissed || entry.message.getId() > 0 && entry.message.getId() <= read || !entry.delivered && !sourcePresent(entry)) file.delete();
                    else restoredEntries.add(entry);
                } catch (Exception ignored) {
                    // An unreadable or inconsistent file is deleted rather than retried.
                    file.delete();
                }
            }
            AndroidUtilities.runOnUIThread(() -> {
                for (Entry entry : restoredEntries) {
                    // putIfAbsent keeps any entry that defer created in the meantime over the copy
                    // from disk. Entries whose account changed owner are erased along with their
                    // file.
                    if (entry.ownerValid()) entries.putIfAbsent(entry.key, entry);
                    else erase(entry);
                }
                restored = true;
                pump();
            });
        });
    }

    /**
     * Starts loads for held entries, oldest message first, and ends the run when nothing remains.
     * Loads are split by kind: jobs whose prefersQwen is true, and everything else. Each kind is
     * capped at two loads, with at most four in total.
     */
    private static void pump() {
        if (!running) return;
        int prepared = 0;
        int native_ = 0;
        // Counts loads that are already running, so the caps include them.
        for (Entry entry : entries.values()) if (entry.loading) {
            if (entry.job != null && entry.job.prefersQwen()) native_++;
            else prepared++;
        }
        ArrayList<Entry> pending = new ArrayList<>();
        // Entries that are READY or FAILED but not yet shown are collected too; the loop publishes
        // them instead of loading them.
        for (Entry entry : entries.values()) if (!entry.delivered && entry.state != CANCELLED && !entry.loading) pending.add(entry);
        Collections.sort(pending, Comparator.comparingInt(entry -> entry.message.messageOwner.date));
        for (Entry entry : pending) {
            if (inFlight >= 4) break;
            if (!entry.ownerValid()) { erase(entry); continue; }
            if (entry.state != PENDING) { publish(entry); continue; }
            // If car mode ended, the subscription lapsed or a passcode is now required, the
            // message is shown at once without audio.
            if (!CarSpeechMode.active() || !entry.entitled() || AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter) {
                entry.state = FAILED;
                publish(entry);
                continue;
            }
            if (entry.item == null) entry.item = SpeechTimeline.telegramItem(entry.message);
            // An item that already carries original audio needs no synthesis job and is later
            // played from its own audio file.
            if (entry.job == null && !entry.item.originalAudio()) entry.job = new SpeechSynthesis.Job(entry.item, entry.token, entry.subscriber);
            boolean native_item = entry.job != null && entry.job.prefersQwen();
            // At most two concurrent loads of each kind.
            if (native_item ? native_ >= 2 : prepared >= 2) continue;
            if (native_item) native_++;
            else prepared++;
            entry.loading = true; inFlight++;
            // Captured so the callback can tell whether pause or privacyChanged happened while the
            // load ran.
            int current = generation;
            BiConsumer<MessageObject, String> completed = (source, error) -> {
                if (!running || current != generation || entry.state == CANCELLED) return;
                // "busy" means the loader could not take the work now. The slot is given back, the
                // job is discarded, and a retry pump is scheduled one second later that runs only
                // if the same run is still current.
                if ("busy".equals(error)) {
                    entry.loading = false; inFlight--;
                    if (entry.job != null) { entry.job.cancel(); entry.job = null; }
                    AndroidUtilities.runOnUIThread(() -> { if (running && current == generation) pump(); }, 1_000L);
                    return;
                }
                // The entry becomes READY only if there was no error and a local file exists. The
                // file's path and duration are kept for playback.
                File converted = source == null ? null : SpeechTimeline.local(source);
                if (converted != null) { entry.path = converted.getAbsolutePath(); entry.duration = source.getDuration(); }
                entry.state = error == null && converted != null ? READY : FAILED;
                // The entry is saved before it is published, so play, which reads the entry from
                // disk, sees the READY state and the path.
                io.postRunnable(() -> {
                    try {
                        save(entry);
                    } catch (Exception ignored) {
                        // A failed save still publishes the notification, only without audio.
                        entry.state = FAILED;
                    }
                    AndroidUtilities.runOnUIThread(() -> {
                        // Results of a superseded run are dropped; pause has already reset the
                        // slots and released the item and job.
                        if (current != generation || !running || !entry.loading) return;
                        entry.loading = false; inFlight--;
                        if (entry.job != null) { entry.job.release(false); entry.job = null; }
                        if (entry.item != null) { entry.item.close(); entry.item = null; }
                        publish(entry); pump();
                    });
                });
            };
            // The load starts here. The callback may run later, and on success it is the only
            // place the slot is released.
            if (entry.item.originalAudio()) entry.item.nativeAudio(completed);
            else entry.job.prepare(0, completed);
        }
        // The run ends only when no load is running and no unshown entry is still PENDING.
        // finished is cleared before it is called, so it runs at most once.
        if (inFlight == 0 && entries.values().stream().noneMatch(entry -> !entry.delivered && entry.state == PENDING)) {
            running = false;
            Runnable done = finished; finished = null;
            if (done != null) done.run();
        }
    }

    /**
     * Hands the message back to NotificationsController to be shown as usual. delivered is set
     * first, so later calls for this entry return at once. It is also saved, so a restore does not
     * show the message twice.
     */
    private static void publish(Entry entry) {
        if (entry.delivered || entry.state == CANCELLED) return;
        if (!entry.ownerValid()) { erase(entry); return; }
        entry.delivered = true;
        NotificationsController.getInstance(entry.message.currentAccount).processNewMessages(new ArrayList<>(Collections.singletonList(entry.message)), true, entry.fcm, null);
        io.postRunnable(() -> {
            try { save(entry); } catch (Exception ignored) {}
        });
    }

    /**
     * Builds the play button for a notification, or returns null. It needs car mode, no pending
     * passcode, message previews allowed for this message, and a READY entry for the current owner
     * whose subscriber is still entitled and whose audio file still exists.
     */
    static NotificationCompat.Action action(MessageObject message) {
        if (message == null || !CarSpeechMode.active() || AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter) return null;
        boolean[] preview = new boolean[1];
        // Only the preview flag written into preview[0] is used; the returned text is ignored.
        NotificationsController.getInstance(message.currentAccount).getShortStringForMessage(message, new String[1], preview);
        if (!preview[0]) return null;
        Entry entry = entries.get(key(message, UserConfig.getInstance(message.currentAccount).getClientUserId()));
        if (entry == null || entry.state != READY || !entry.entitled() || !new File(entry.path).isFile()) return null;
        // The token in the data URI makes each intent distinct. With request code 0 and
        // FLAG_UPDATE_CURRENT, one notification's action therefore does not overwrite another's
        // extras.
        Intent intent = new Intent(ApplicationLoader.applicationContext, SpeechNotificationReceiver.class)
                .setData(Uri.parse("tg-internal://speech-notification/" + entry.token))
                .putExtra("speech_notification", entry.token);
        PendingIntent pending = PendingIntent.getBroadcast(ApplicationLoader.applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(R.drawable.msg_voice_headphones, LocaleController.getString(R.string.SpeechNotificationRead), pending).setShowsUserInterface(false).build();
    }

    /**
     * Plays the audio behind a notification action. whenFinished is always called exactly once,
     * whether or not anything plays.
     */
    static void play(String token, Runnable whenFinished) {
        // Only a 32-character lowercase hex token reaches file(), so the name can only point at a
        // file of the form this class writes.
        if (token == null || !token.matches("[a-f0-9]{32}")) {
            whenFinished.run();
            return;
        }
        io.postRunnable(() -> {
            Entry entry = null;
            try {
                // The entry is read from disk rather than from the map, so the action still works
                // after the process has restarted.
                entry = load(file(token));
            } catch (Exception ignored) {
            }
            Entry current = entry;
            AndroidUtilities.runOnUIThread(() -> {
                try {
                    // Every condition is checked again when the button is tapped, because car
                    // mode, premium status or the passcode may have changed since the button was
                    // built.
                    if (current == null || current.state != READY || !current.entitled() || !CarSpeechMode.active() || AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter) return;
                    File file = new File(current.path);
                    if (!file.isFile() || file.length() == 0) return;
                    MessageObject playback;
                    // For an original-audio message, the message itself is pointed at the stored
                    // file. Otherwise a voice message is built from the synthesized file and its
                    // duration.
                    if (SpeechTimeline.telegramItem(current.message).originalAudio()) {
                        playback = current.message;
                        playback.messageOwner.attachPath = current.path;
                        playback.mediaExists = true;
                        playback.attachPathExists = true;
                    } else {
                        playback = SpeechController.voice(current.message, file, current.duration);
                    }
                    // Speech playback and the current player are stopped first, and the playlist
                    // then holds only this message.
                    SpeechPlayback.stop();
                    MediaController.getInstance().cleanupPlayer(true, true);
                    MediaController.getInstance().setVoiceMessagesPlaylist(new ArrayList<>(Collections.singletonList(playback)), false);
                    // The music service is started only if playback actually began; on API 26 and
                    // above it must be started as a foreground service.
                    if (MediaController.getInstance().playMessage(playback)) {
                        Intent service = new Intent(ApplicationLoader.applicationContext, MusicPlayerService.class);
                        try {
                            if (Build.VERSION.SDK_INT >= 26) ApplicationLoader.applicationContext.startForegroundService(service);
                            else ApplicationLoader.applicationContext.startService(service);
                        } catch (Exception e) {
                            FileLog.e(e);
                        }
                    }
                } finally {
                    whenFinished.run();
                }
            });
        });
    }

    static void pause() {
        pause(true);
    }

    /**
     * Stops the run without finishing it. The generation bump turns every outstanding callback
     * into a no-op, and the slot count and callback are reset. Entries that were not loading keep
     * their state and are picked up by the next run.
     */
    private static void pause(boolean detach) {
        generation++; running = false; inFlight = 0; finished = null;
        for (Entry entry : entries.values()) if (entry.loading) {
            entry.loading = false;
            if (entry.job != null) {
                if (detach) entry.job.detach();
                else entry.job.cancel();
                entry.job = null;
            }
            if (entry.item != null) { entry.item.close(); entry.item = null; }
        }
    }

    /**
     * When car mode is switched off during a run, current loads are cancelled and the run restarts
     * with the same done callback. Because restored is already true, run goes straight to pump,
     * which marks every pending entry FAILED, shows each one as a plain notification, and then
     * calls done.
     */
    static void modeChanged() {
        if (!CarSpeechMode.active() && running) {
            Runnable done = finished;
            pause(false);
            run(done);
        }
    }

    /**
     * Discards prepared or in-progress audio for every unshown entry and resets it to PENDING with
     * an empty path, so it is prepared again. Bumping generation makes callbacks already under way
     * ignore their results.
     */
    static void privacyChanged() {
        for (Entry entry : entries.values()) if (!entry.delivered) {
            if (entry.job != null) entry.job.cancel();
            if (entry.item != null) entry.item.close();
            entry.job = null; entry.item = null;
            if (entry.loading) { entry.loading = false; inFlight = Math.max(0, inFlight - 1); }
            entry.state = PENDING;
            entry.path = "";
        }
        generation++;
        if (running) pump();
    }

    /**
     * Erases entries that have been read. dialogId 0 matches every dialog of the account. A
     * non-zero dialogMax acts as a date limit, and entries dated after it are kept. Otherwise a
     * messageId of zero or more limits by id: that id alone when inclusive, or every id up to it
     * when not. A negative messageId erases all matching entries. For messageId 10 without
     * inclusive, ids 1 to 10 are erased and 11 stays.
     */
    static void read(int account, long dialogId, int dialogMax, int messageId, boolean inclusive) {
        for (Entry entry : entries.values()) if (entry.message.currentAccount == account && (dialogId == 0 || entry.message.getDialogId() == dialogId)) {
            if (dialogMax != 0 && entry.message.messageOwner.date > dialogMax) continue;
            if (dialogMax == 0 && messageId >= 0) {
                int id = entry.message.getId();
                if (inclusive ? id != messageId : id > messageId) continue;
            }
            erase(entry);
        }
    }

    static void clear(int account) {
        for (Entry entry : entries.values()) if (entry.message.currentAccount == account) erase(entry);
    }

    /**
     * channelId 0 matches only messages whose peer has no channel id. Otherwise the dialog must
     * equal -channelId; for example, channel 555 gives dialog -555.
     */
    static void deleted(int account, long channelId, List<Integer> ids) {
        for (Entry entry : entries.values()) if (entry.message.currentAccount == account && ids.contains(entry.message.getId())) {
            boolean same = channelId == 0 ? entry.message.messageOwner.peer_id.channel_id == 0 : entry.message.getDialogId() == -channelId;
            if (same) erase(entry);
        }
    }

    /**
     * The only way an entry leaves the map. Marking it CANCELLED first makes publish, save and the
     * completion callback ignore it. remove(key, entry) removes only this instance, so a newer
     * entry under the same key survives. Slot and load cleanup run on the UI thread, which then
     * pumps to fill the freed slot.
     */
    private static void erase(Entry entry) {
        entry.state = CANCELLED;
        entries.remove(entry.key, entry);
        AndroidUtilities.runOnUIThread(() -> {
            if (entry.loading) { entry.loading = false; inFlight = Math.max(0, inFlight - 1); }
            if (entry.job != null) entry.job.cancel();
            if (entry.item != null) entry.item.close();
            pump();
        });
        // AtomicFile.delete also removes any backup copy. Because save skips CANCELLED entries, a
        // save that runs later cannot recreate the file.
        io.postRunnable(() -> new AtomicFile(file(entry.token)).delete());
    }

    /**
     * Writes a length-prefixed UTF-8 string. null is written as empty, so it reads back as ""
     * rather than null.
     */
    private static void string(DataOutputStream out, String value) throws IOException {
        byte[] buffer = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        out.writeInt(buffer.length); out.write(buffer);
    }

    /**
     * Rejects a negative length or one larger than the bytes remaining, so a corrupted file fails
     * with IOException instead of allocating a huge buffer.
     */
    private static String string(DataInputStream in) throws IOException {
        int size = in.readInt();
        if (size < 0 || size > in.available()) throw new IOException();
        byte[] buffer = new byte[size]; in.readFully(buffer);
        return new String(buffer, StandardCharsets.UTF_8);
    }

    /**
     * Writes the whole record through AtomicFile, so an interrupted write leaves the previous
     * version intact. The field order here is the format that load reads back, and the two must
     * stay in step; the leading 1 is the format version.
     */
    private static void save(Entry entry) throws IOException {
        if (entry.state == CANCELLED) return;
        SerializedData serialized = new SerializedData();
        entry.message.messageOwner.serializeToStream(serialized);
        byte[] data = serialized.toByteArray(); serialized.cleanup();
        AtomicFile atomic = new AtomicFile(file(entry.token));
        FileOutputStream stream = atomic.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(1); string(out, entry.token);
            out.writeInt(entry.message.currentAccount); out.writeLong(entry.owner);
            out.writeInt(entry.subscriber); out.writeLong(entry.subscriberOwner);
            out.writeBoolean(entry.fcm); out.writeInt(entry.state); out.writeBoolean(entry.delivered);
            out.writeLong(entry.message.getDialogId()); out.writeLong(entry.message.messageOwner.random_id);
            out.writeInt(data.length); out.write(data); string(out, entry.message.messageOwner.attachPath);
            out.writeInt(entry.message.localType); out.writeBoolean(entry.message.localChannel);
            string(out, entry.message.localName); string(out, entry.message.localUserName);
            string(out, entry.message.messageText == null ? null : entry.message.messageText.toString());
            // params are stored as JSON text, and load restores each value with getString.
            string(out, entry.message.messageOwner.params == null ? "{}" : new JSONObject(entry.message.messageOwner.params).toString());
            string(out, entry.path); out.writeDouble(entry.duration); out.flush();
            atomic.finishWrite(stream);
        } catch (Exception error) {
            atomic.failWrite(stream); throw error;
        }
    }

    /**
     * Rebuilds an Entry from a file written by save, reading the fields in the same order. Both
     * account numbers must be valid and the stored token must match the file name; otherwise the
     * file is rejected.
     */
    private static Entry load(File file) throws IOException, JSONException {
        try (DataInputStream in = new DataInputStream(new AtomicFile(file).openRead())) {
            if (in.readInt() != 1) throw new IOException();
            String token = string(in); int account = in.readInt(); long owner = in.readLong();
            int subscriber = in.readInt(); long subscriberOwner = in.readLong(); boolean fcm = in.readBoolean();
            int state = in.readInt(); boolean delivered = in.readBoolean();
            if (!UserConfig.isValidAccount(account) || !UserConfig.isValidAccount(subscriber) || !file.getName().equals(token + ".bin")) throw new IOException();
            long dialogId = in.readLong(); long random = in.readLong(); int size = in.readInt();
            if (size < 0 || size > in.available()) throw new IOException();
            byte[] buffer = new byte[size]; in.readFully(buffer);
            SerializedData serialized = new SerializedData(buffer);
            TLRPC.Message telegramMessage = TLRPC.Message.TLdeserialize(serialized, serialized.readInt32(true), true);
            // dialog_id and random_id are stored apart from the serialized message and are put
            // back onto it here.
            serialized.cleanup(); telegramMessage.dialog_id = dialogId; telegramMessage.random_id = random;
            telegramMessage.attachPath = string(in); MessageObject message = new MessageObject(account, telegramMessage, false, false);
            message.localType = in.readInt(); message.localChannel = in.readBoolean();
            message.localName = string(in); message.localUserName = string(in); message.messageText = string(in);
            JSONObject json = new JSONObject(string(in)); telegramMessage.params = new HashMap<>();
            Iterator<String> names = json.keys();
            while (names.hasNext()) { String name = names.next(); telegramMessage.params.put(name, json.getString(name)); }
            Entry entry = new Entry(token, message, subscriber, owner, subscriberOwner, fcm);
            entry.state = state; entry.delivered = delivered; entry.path = string(in); entry.duration = in.readDouble();
            return entry;
        }
    }

    /**
     * Checks on the storage queue whether the message is still in the messages table or the unread
     * push table. It blocks the calling thread until the answer arrives, so calling it from that
     * queue would wait forever. A message with id 0 is looked up in the push table by random id.
     */
    private static boolean sourcePresent(Entry entry) {
        // The result defaults to true, so a failed query keeps the entry; only an interrupted wait
        // counts as absent.
        CountDownLatch latch = new CountDownLatch(1); boolean[] result = {true};
        MessagesStorage storage = MessagesStorage.getInstance(entry.message.currentAccount);
        storage.getStorageQueue().postRunnable(() -> {
            SQLiteCursor cursor = null;
            try {
                long dialogId = entry.message.getDialogId(); int id = entry.message.getId();
                String selector = id == 0 ? "random = " + entry.message.messageOwner.random_id : "mid = " + id;
                cursor = storage.getDatabase().queryFinalized("SELECT 1 FROM messages_v2 WHERE uid = " + dialogId + " AND mid = " + id + " UNION ALL SELECT 1 FROM unread_push_messages WHERE uid = " + dialogId + " AND " + selector + " LIMIT 1");
                result[0] = cursor.next();
            } catch (Exception e) { FileLog.e(e); } finally { if (cursor != null) cursor.dispose(); latch.countDown(); }
        });
        try { latch.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        return result[0];
    }
}
