/*
 * Reads a sequence of messages aloud, one after another. A timeline source supplies items, each
 * item becomes a Track that is played from its own audio or synthesized first, and MediaController
 * plays each prepared message. One static active Session holds all state: start() replaces any
 * earlier session and stop() clears and closes it. Session.more fetches items, advance moves the
 * current track through prepare, play and finish, fill prepares later tracks within concurrency
 * and size budgets, and tick keeps job leases alive. The static hooks let the media player report
 * plays, pauses and completions back, and every callback checks alive() so a replaced session
 * ignores late results.
 */
package org.telegram.messenger;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.SpeechSettingsActivity;

public final class SpeechPlayback {
    /**
     * Weak keys let a listener that nothing else references drop out without its removal Runnable
     * being run; each value is the one message that listener watches.
     */
    private static final WeakHashMap<PreparationListener, MessageObject> preparationListeners = new WeakHashMap<>();
    private static Session active;

    public interface PreparationListener {
        void changed(boolean active, boolean voiceMessage);
    }

    /**
     * Because the map is keyed by listener, registering the same listener again replaces the
     * message it watches. The returned Runnable unregisters it.
     */
    public static Runnable observePreparation(MessageObject source, PreparationListener listener) {
        preparationListeners.put(listener, source);
        return () -> preparationListeners.remove(listener);
    }

    public static boolean preparing(MessageObject source) {
        Session current = active;
        return current != null && same(current.preparingMessage, source);
    }

    private static void preparationChanged(MessageObject source, boolean active, boolean voiceMessage) {
        // Entries are copied first because a listener callback may register or unregister
        // listeners while the loop runs.
        ArrayList<Map.Entry<PreparationListener, MessageObject>> listeners = new ArrayList<>(preparationListeners.entrySet());
        for (Map.Entry<PreparationListener, MessageObject> entry : listeners) {
            // For an activation, the loop stops once a callback has moved or cleared the preparing
            // message, so later listeners never hear a stale "active".
            if (active && !preparing(source)) {
                break;
            }
            PreparationListener listener = entry.getKey();
            if (listener != null && same(source, entry.getValue())) {
                listener.changed(active, voiceMessage);
            }
        }
    }

    private SpeechPlayback() {}

    /**
     * Messages from different accounts never match. If neither message has a "speech_identity"
     * param, they match on dialog, id and whether eventId is zero. If only one has it, they don't
     * match. Example: two copies of message 42 in the same dialog, both with eventId 0 and no
     * param, match; if one carries a param, they differ.
     */
    public static boolean same(MessageObject a, MessageObject b) {
        if (a == null || b == null || a.currentAccount != b.currentAccount) {
            return false;
        }
        String originalA = a.messageOwner.params == null ? null : a.messageOwner.params.get("speech_identity");
        String originalB = b.messageOwner.params == null ? null : b.messageOwner.params.get("speech_identity");
        return originalA == null && originalB == null ? a.getDialogId() == b.getDialogId() && a.getId() == b.getId() && (a.eventId == 0) == (b.eventId == 0) : originalA != null && originalA.equals(originalB);
    }

    /**
     * Without premium on the subscription account, only public-channel messages may be read, and
     * they run under the message's own account. Otherwise the source is closed and the settings
     * screen opens. Starting on a message that is already preparing just closes the new source.
     */
    public static void start(BaseFragment fragment, MessageObject first, SpeechTimeline.Source source) {
        int account = SpeechController.subscriptionAccount();
        if (!SpeechController.hasPremium(account)) {
            if (!SpeechPrivacy.scope(first).publicChannel) {
                source.close();
                fragment.presentFragment(new SpeechSettingsActivity());
                return;
            }
            account = first.currentAccount;
        }
        if (preparing(first)) {
            source.close();
            return;
        }
        // The old session is closed and the player cleared before the new session becomes active,
        // so the old session's pending callbacks fail alive().
        stop();
        MediaController.getInstance().cleanupPlayer(true, true);
        if (fragment.getParentActivity() != null) {
            MediaController.getInstance().setBaseActivity(fragment.getParentActivity(), true);
        }
        Session session = new Session(fragment, source, account, first.currentAccount, UserConfig.getInstance(first.currentAccount).getClientUserId(), first);
        active = session;
        preparationChanged(first, true, false);
        // A listener callback may have called stop() or started another session; in that case this
        // session is abandoned before it fetches anything.
        if (active != session) {
            return;
        }
        // more() requests the first batch; tick() starts the lease heartbeat, which keeps
        // rescheduling itself.
        session.more();
        session.tick();
    }

    public static boolean isCurrentSource(MessageObject message) {
        Session session = active;
        // True only once the current track is playing real speech rather than the error cue.
        return session != null && session.current != null && session.current.started && !session.current.failureCue && same(session.current.item.message, message);
    }

    public static void stop() {
        Session session = active;
        // active is cleared before close(), so anything close() triggers sees alive() as false.
        active = null;
        if (session != null) {
            session.close();
        }
    }

    public static boolean owns(MessageObject message) {
        Session session = active;
        // A message belongs to the session if it is the current track's prepared audio or its
        // placeholder.
        return session != null && session.current != null && (same(message, session.current.prepared) || same(message, session.current.placeholder));
    }

    public static MessageObject waiting() {
        Session session = active;
        // The placeholder is exposed only while the current track has not started, whether it is
        // still preparing or paused.
        return session != null && session.current != null && !session.current.started ? session.current.placeholder : null;
    }

    public static boolean waitingPaused() {
        Session session = active;
        return session != null && session.paused;
    }

    /**
     * Called before the player plays a message. Playing the waiting placeholder resumes the
     * session and returns true, so the session handles playback itself. Any message other than the
     * current prepared one ends the session and returns false so the player continues normally.
     */
    public static boolean beforePlay(MessageObject message) {
        Session session = active;
        if (session == null) {
            return false;
        }
        if (session.current != null && same(message, session.current.placeholder) && !session.current.started) {
            session.paused = false;
            session.advance();
            return true;
        }
        if (session.current == null || !same(message, session.current.prepared)) {
            stop();
        }
        return false;
    }

    public static boolean pauseWaiting(MessageObject message) {
        Session session = active;
        // Only the waiting placeholder can be paused this way; paused keeps advance from starting
        // playback and keeps fill from preparing more.
        if (session == null || waiting() == null || !same(message, waiting())) {
            return false;
        }
        session.paused = true;
        session.changed();
        return true;
    }

    /**
     * Mirrors a pause or resume of the prepared audio; resuming restarts read-ahead.
     */
    public static void paused(MessageObject message, boolean paused) {
        Session session = active;
        if (session != null && session.current != null && same(message, session.current.prepared)) {
            session.paused = paused;
            if (!paused) {
                session.fill();
            }
        }
    }

    public static void cleanup(MessageObject message, boolean stopCurrent, boolean completed) {
        Session session = active;
        // Cleanups that arrive while starting is set come from inside playMessage during advance
        // and are ignored. Completion is posted to the UI thread and applied only if this session
        // is still active.
        if (session == null || session.current == null || session.starting || (!same(message, session.current.prepared) && !same(message, session.current.placeholder))) {
            return;
        }
        if (completed) {
            AndroidUtilities.runOnUIThread(() -> {
                if (active == session) {
                    session.finished(message);
                }
            });
        } else if (stopCurrent) {
            stop();
        }
    }

    /**
     * One queued item with its preparation and playback state; it is kept as current until
     * finished or dropped.
     */
    static final class Track {
        final SpeechTimeline.Item item;
        final MessageObject placeholder;
        MessageObject prepared;
        SpeechSynthesis.Job job;
        String error;
        Runnable retry;
        /**
         * Counts transient-failure retries; passing two switches the track to standardOnly.
         */
        int recoveries;
        boolean slow;
        boolean loading;
        boolean started;
        boolean standardOnly;
        /**
         * Set when the track's audio is replaced by the error cue after a failure.
         */
        boolean failureCue;
        boolean serviceStarted;

        Track(SpeechTimeline.Item item) {
            this.item = item;
            // Original-audio items show the message itself; synthesized items show a voice message
            // built from it.
            placeholder = item.originalAudio() ? item.message : SpeechController.voice(item.message, null, 0);
        }

        /**
         * Cancels a pending retry, closes the item and cancels any job; the fields are left as
         * they are.
         */
        void cancel() {
            if (retry != null) {
                AndroidUtilities.cancelRunOnUIThread(retry);
            }
            item.close();
            if (job != null) {
                job.cancel();
            }
        }
    }

    static final class Session {
        final WeakReference<BaseFragment> screen;
        final SpeechTimeline.Source source;
        /**
         * subscriber is the account whose entitlement is checked and which synthesis jobs use;
         * account is the origin message's account.
         */
        final int subscriber;
        final int account;
        /**
         * User ids captured at start; alive() compares them with the current ones to detect an
         * account switch.
         */
        final long owner;
        final long subscriberOwner;
        final MessageObject origin;
        final ArrayDeque<Track> upcoming = new ArrayDeque<>();
        /**
         * The message listeners see as being prepared; it starts as origin and is cleared by
         * prepared().
         */
        MessageObject preparingMessage;
        Track current;
        boolean fetching;
        boolean ended;
        boolean closed;
        /**
         * filling blocks re-entry into fill through prepare callbacks; starting is true only
         * during the playMessage call.
         */
        boolean filling;
        boolean starting;
        boolean initialPending = true;
        boolean errorStreak;
        boolean paused;
        /**
         * In-flight preparations per lane; prepare caps each at two and ready decrements them.
         */
        int slowInFlight;
        int fastInFlight;
        /**
         * Running average in seconds of slow synthesis time, starting at 34; it sets the
         * read-ahead target.
         */
        double averageSynthesisSeconds = 34;
        /**
         * Time of the last lease refresh; starting at zero makes the first tick refresh.
         */
        long leaseAt;
        final Runnable heartbeat = this::tick;

        Session(BaseFragment fragment, SpeechTimeline.Source source, int subscriber, int account, long owner, MessageObject origin) {
            screen = new WeakReference<>(fragment);
            this.source = source;
            this.subscriber = subscriber;
            this.account = account;
            this.owner = owner;
            this.origin = origin;
            preparingMessage = origin;
            subscriberOwner = UserConfig.getInstance(subscriber).getClientUserId();
        }

        /**
         * Ends the preparation indicator and notifies listeners; voiceMessage is true only when
         * real speech started playing.
         */
        void prepared(boolean voiceMessage) {
            MessageObject source = preparingMessage;
            preparingMessage = null;
            initialPending = false;
            if (source != null) {
                preparationChanged(source, false, voiceMessage);
            }
        }

        /**
         * Moves the indicator to the current track's message: the old message is turned off, then
         * the new one on. Skipped for the error cue or if nothing changes.
         */
        void preparingCurrent() {
            Track track = current;
            MessageObject source = track.item.message;
            if (track.failureCue || same(preparingMessage, source)) {
                return;
            }
            MessageObject previous = preparingMessage;
            preparingMessage = source;
            if (previous != null) {
                preparationChanged(previous, false, false);
            }
            // The "off" callbacks may stop the session or change preparingMessage, so both are
            // rechecked before announcing.
            if (alive() && same(preparingMessage, source)) {
                preparationChanged(source, true, false);
            }
        }

        boolean entitled(MessageObject owned) {
            return SpeechController.hasPremium(subscriber) || SpeechPrivacy.scope(owned).publicChannel;
        }

        /**
         * A session stays alive only while it is active, not closed, both accounts still belong to
         * the same users, and origin is still entitled. Every callback checks this.
         */
        boolean alive() {
            return active == this && !closed && UserConfig.getInstance(account).getClientUserId() == owner && UserConfig.getInstance(subscriber).getClientUserId() == subscriberOwner && entitled(origin);
        }

        void more() {
            // At most one fetch runs at a time, and none after the source has ended.
            if (fetching || ended || !alive()) {
                return;
            }
            fetching = true;
            source.next((items, e) -> {
                if (!alive()) {
                    return;
                }
                fetching = false;
                if (e != null) {
                    fail(e);
                    return;
                }
                if (items == null || items.isEmpty()) {
                    ended = true;
                } else {
                    for (SpeechTimeline.Item item : items) {
                        // Items that are ineligible or not entitled are dropped silently. An empty
                        // or null batch marks the source as ended.
                        if (SpeechTimeline.eligible(item.message) && entitled(item.message)) {
                            upcoming.add(new Track(item));
                        }
                    }
                }
                advance();
                // If the fetch completed inside fill, a direct fill() would return at once because
                // filling is set; posting it runs it after the current fill ends.
                if (filling) {
                    AndroidUtilities.runOnUIThread(this::fill, 1);
                } else {
                    fill();
                }
            });
        }

        /**
         * Drives the current track forward one step; each asynchronous result calls it again.
         */
        void advance() {
            if (!alive()) {
                if (active == this) {
                    stop();
                }
                return;
            }
            // With nothing current and nothing queued, the session either ends or fetches more;
            // the next call then comes from the fetch callback.
            if (current == null && (current = upcoming.poll()) == null) {
                if (ended) {
                    stop();
                    MediaController.getInstance().cleanupPlayer(true, true);
                } else {
                    more();
                }
                return;
            }
            Track track = current;
            if (track.error != null) {
                skipFailed();
                return;
            }
            // An unprepared track becomes the preparing message, its job is promoted, and it is
            // prepared at priority 0 while read-ahead uses 1. changed() then shows the
            // placeholder.
            if (track.prepared == null) {
                preparingCurrent();
                if (!alive() || current != track) {
                    return;
                }
                if (track.job != null) {
                    track.job.promote();
                }
                prepare(current, 0);
                changed();
                return;
            }
            // An already playing or paused track waits for finished() or a resume.
            if (track.started || paused) {
                return;
            }
            // The synthesized file is gone; drop it and synthesize again
            if (!track.item.originalAudio() && SpeechTimeline.local(current.prepared) == null) {
                current.prepared = null;
                current.loading = false;
                if (current.job != null) {
                    current.job.cancel();
                    current.job = null;
                }
                advance();
                return;
            }
            // started is set before playMessage. starting stays true during the call so that
            // cleanup calls made from inside it are ignored, and finally clears it even if the
            // call throws.
            current.started = true;
            Track begin = current;
            MediaController controller = MediaController.getInstance();
            // Clearing the voice playlist keeps the player from moving to another message on its
            // own; the session chooses what plays next.
            controller.setVoiceMessagesPlaylist(null, false);
            starting = true;
            boolean play;
            try {
                play = controller.playMessage(begin.prepared);
            } finally {
                starting = false;
            }
            if (!alive() || current != begin) {
                return;
            }
            // prepared() runs listener callbacks that may end the session, so the checks are
            // repeated afterwards.
            prepared(play && !begin.failureCue);
            if (!alive() || current != begin) {
                return;
            }
            // A refused play is recorded as "unavailable" and handled like any other failure.
            if (!play) {
                begin.started = false;
                begin.error = "unavailable";
                skipFailed();
                return;
            }
            if (!begin.failureCue) {
                // A real start ends any error streak and announces the message on its own account.
                errorStreak = false;
                NotificationCenter.getInstance(begin.item.message.currentAccount).postNotificationName(NotificationCenter.speechPlaybackDidStart, begin.item.message);
            }
            fill();
        }

        /**
         * Does nothing for a track that is loading, prepared or failed. Synthesized items get
         * their job here if they have none. When the track's lane already has two in flight, it
         * returns without setting loading, so a later fill or advance tries again.
         */
        void prepare(Track track, int priority) {
            if (track.loading || track.prepared != null || track.error != null) {
                return;
            }
            if (track.job == null && !track.item.originalAudio()) {
                track.job = new SpeechSynthesis.Job(track.item, UUID.randomUUID().toString().replace("-", ""), subscriber);
            }
            if (track.job != null) {
                track.job.standardOnly = track.standardOnly;
            }
            track.slow = track.job != null && track.job.prefersQwen();
            // At most two slow and two fast preparations run at once
            if (track.slow ? slowInFlight >= 2 : fastInFlight >= 2) {
                return;
            }
            track.loading = true;
            if (track.slow) {
                slowInFlight++;
            } else {
                fastInFlight++;
            }
            if (track.item.originalAudio()) {
                track.item.nativeAudio((message, error) -> ready(track, message, error));
            } else {
                track.job.prepare(priority, (message, error) -> ready(track, message, error));
            }
        }

        /**
         * Each result gives back its lane slot before anything else. Callbacks for a session that
         * is no longer alive are dropped.
         */
        void ready(Track track, MessageObject message, String requestError) {
            if (!alive()) {
                return;
            }
            if (track.slow) {
                slowInFlight--;
            } else {
                fastInFlight--;
            }
            track.loading = false;
            // A null message with no reported error is treated as "unavailable".
            String error = message == null && requestError == null ? "unavailable" : requestError;
            // Retry transient failures with a fresh job, restricting to the standard voice after repeated attempts
            if (message == null && track.job != null && ("unavailable".equals(error) || "network".equals(error) || "routing_unavailable".equals(error) || "busy".equals(error)) && (track.recoveries < 2 || track.job.personalRoute && !track.standardOnly)) {
                String standardVoice = track.job.standardVoice;
                track.job.cancel();
                track.job = null;
                track.standardOnly = ++track.recoveries > 2;
                // loading stays true during the delay so prepare won't start another job. The
                // retry builds a fresh job with the previous standard voice.
                track.loading = true;
                Session session = this;
                AndroidUtilities.runOnUIThread(track.retry = () -> {
                    track.retry = null;
                    if (!session.alive()) {
                        return;
                    }
                    track.loading = false;
                    track.job = new SpeechSynthesis.Job(track.item, UUID.randomUUID().toString().replace("-", ""), session.subscriber);
                    track.job.standardVoice = standardVoice;
                    track.job.standardOnly = track.standardOnly;
                    if (track == session.current) {
                        session.advance();
                    }
                    session.fill();
                }, track.standardOnly ? 0 : track.recoveries == 1 ? 250 : 750);
                fill();
                return;
            }
            track.prepared = message;
            // After the mapping above, error is null exactly when audio arrived.
            track.error = error != null || message != null ? error : "unavailable";
            if (track.slow && track.job != null && message != null) {
                // Exponential average weighting each new sample by a quarter: with an average of
                // 34 and a job taking 50 s, it becomes 25.5 + 12.5 = 38.
                averageSynthesisSeconds = averageSynthesisSeconds * .75 + ((SystemClock.elapsedRealtime() - track.job.started) / 1000.0) * .25;
            }
            advance();
            fill();
        }

        /**
         * Handles the current track's failure. Account or entitlement errors end the whole session
         * through fail.
         */
        void skipFailed() {
            Track failed = current;
            if (failed == null) {
                return;
            }
            String error = failed.error;
            if ("premium_required".equals(error) || "unauthorized".equals(error) || "account_changed".equals(error)) {
                fail(error);
                return;
            }
            failed.cancel();
            failed.job = null;
            failed.loading = false;
            // The failed track's preparation indicator is turned off before choosing what comes
            // next.
            prepared(false);
            if (!alive() || current != failed) {
                return;
            }
            // A second failure in a row, or a failing error cue, drops the track and moves on in a
            // later UI-thread pass.
            if (errorStreak || failed.failureCue) {
                current = null;
                Session session = this;
                AndroidUtilities.runOnUIThread(() -> {
                    if (session.alive()) {
                        session.advance();
                        session.fill();
                    }
                });
                return;
            }
            // First failure in a row: play an error cue in place of the track
            errorStreak = true;
            failed.failureCue = true;
            failed.error = null;
            failed.prepared = null;
            failed.loading = true;
            SpeechErrorCue.prepare(failed.item.message, (message, failure) -> {
                if (!alive() || current != failed) {
                    return;
                }
                failed.loading = false;
                failed.prepared = message;
                failed.error = failure;
                advance();
                fill();
            });
            changed();
        }

        /**
         * Prepares upcoming tracks and fetches more as needed. Example: an average of 34 gives a
         * target of 68 s, and a 20 s slow item raises it to 162 s. Nothing new is prepared once
         * cached prepared files reach 32 MiB.
         */
        void fill() {
            if (!alive() || paused || filling) {
                return;
            }
            filling = true;
            try {
                // Keep enough audio prepared ahead to cover synthesis latency
                double target = Math.max(30, averageSynthesisSeconds * 2);
                double ahead = 0;
                long bytes = 0;
                long text = 0;
                for (Track candidate : upcoming) {
                    ahead += candidate.item.seconds();
                    String body = candidate.item.message.messageOwner.message;
                    // Estimated memory for queued text: two bytes per character plus 2048 per
                    // item, capped at 8 MiB before fetching.
                    text += body == null ? 0 : body.length() * 2L;
                    text += 2048;
                    File cached = candidate.prepared == null ? null : SpeechTimeline.local(candidate.prepared);
                    if (cached != null) {
                        bytes += cached.length();
                    }
                    if (candidate.job == null && !candidate.item.originalAudio()) {
                        candidate.job = new SpeechSynthesis.Job(candidate.item, UUID.randomUUID().toString().replace("-", ""), subscriber);
                    }
                    if (candidate.job != null && candidate.job.prefersQwen()) {
                        target = Math.max(target, candidate.item.seconds() * 8.1);
                    }
                }
                if (bytes < 32L * 1024 * 1024) {
                    // Slow items are started first, until their lane is full.
                    for (Track candidate : upcoming) {
                        if (candidate.job == null || !candidate.job.prefersQwen()) {
                            continue;
                        }
                        prepare(candidate, 1);
                        if (slowInFlight >= 2) {
                            break;
                        }
                    }
                    double queued = 0;
                    // Other items are prepared until the seconds counted, including those of slow
                    // items, reach the target.
                    for (Track candidate : upcoming) {
                        if (queued >= target) {
                            break;
                        }
                        if (candidate.job == null || !candidate.job.prefersQwen()) {
                            prepare(candidate, 1);
                        }
                        queued += candidate.item.seconds();
                    }
                }
                // More items are fetched when fewer than eight are queued or the queue is shorter
                // than the target.
                if ((upcoming.size() < 8 || ahead < target) && text < 8L * 1024 * 1024 && !ended && !fetching) {
                    more();
                }
            } finally {
                filling = false;
            }
        }

        /**
         * Only completion of the current prepared audio counts. The job is released, with the flag
         * telling whether it played real speech, then the next track starts.
         */
        void finished(MessageObject message) {
            if (!alive() || current == null || !same(message, current.prepared)) {
                return;
            }
            if (current.job != null) {
                current.job.release(!current.failureCue);
            }
            current.item.close();
            current = null;
            advance();
            fill();
        }

        /**
         * Starts MusicPlayerService once per track and logs any failure, then posts a play-state
         * change for the placeholder's id on the session's account.
         */
        void changed() {
            Track track = current;
            if (track != null && !track.serviceStarted) {
                track.serviceStarted = true;
                try {
                    ApplicationLoader.applicationContext.startService(new Intent(ApplicationLoader.applicationContext, MusicPlayerService.class));
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
            if (track != null) {
                NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.messagePlayingPlayStateChanged, track.placeholder.getId());
            }
        }

        /**
         * Heartbeat that reschedules itself every 30 s while alive and stops the session once it
         * is no longer alive.
         */
        void tick() {
            if (!alive()) {
                if (active == this) {
                    stop();
                }
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Keep the synthesis jobs' leases alive
            if (now - leaseAt >= 30_000) {
                leaseAt = now;
                if (current != null && current.job != null) {
                    current.job.touch();
                }
                for (Track track : upcoming) {
                    if (track.job != null) {
                        track.job.touch();
                    }
                }
            }
            AndroidUtilities.runOnUIThread(heartbeat, 30_000);
        }

        void fail(String error) {
            // The fragment is read before stop(); the error text itself is not shown, only a
            // generic bulletin when the screen is still attached.
            BaseFragment fragment = screen.get();
            stop();
            MediaController.getInstance().cleanupPlayer(true, true);
            if (fragment != null && fragment.getParentActivity() != null) {
                BulletinFactory.of(fragment).createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.SpeechUnavailable)).show();
            }
        }

        /**
         * closed is set first so that alive() fails for every callback below. The preparation
         * indicator, the heartbeat and all tracks are cleared; active is left to the caller.
         */
        void close() {
            closed = true;
            prepared(false);
            source.close();
            AndroidUtilities.cancelRunOnUIThread(heartbeat);
            if (current != null) {
                current.cancel();
            }
            for (Track candidate : upcoming) {
                candidate.cancel();
            }
            upcoming.clear();
            current = null;
        }
    }
}
