/*
 * Runs text-to-speech jobs for timeline messages. A Job first looks up a cached voice clip on a
 * pool thread. On a miss it moves to the UI thread, where it either runs an external route with no
 * session or fetches a session and runs the server route. That run translates the text, then
 * synthesizes it directly or submits it to the server; queued server work is finished by scheduled
 * polls that download the audio. Static pools, the thread-local current job, which lets bind reach
 * the job from network code, and the active set, which lets cancelAll reach every job, are shared
 * by all jobs. Results go through complete, which reports at most once per job.
 */
package org.telegram.messenger;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.json.JSONException;
import org.json.JSONObject;

final class SpeechSynthesis {
    /**
     * Two daemon threads and a queue of four tasks; with both threads busy and four tasks queued,
     * the next submit throws RejectedExecutionException, which callers report as "busy".
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), runnable -> {
        Thread thread = new Thread(runnable, "speech-client");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Same bounded shape as workers, but executor() picks this pool for jobs where prefersQwen
     * returns true, so those jobs queue apart from the rest.
     */
    private static final ThreadPoolExecutor planning = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), runnable -> {
        Thread thread = new Thread(runnable, "speech-plan");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Runs the delayed resubmissions and status polls scheduled by defer.
     */
    private static final ScheduledThreadPoolExecutor polling = new ScheduledThreadPoolExecutor(2, runnable -> {
        Thread thread = new Thread(runnable, "speech-poll");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Serial queue for fire-and-forget server calls from promote, touch and release; their
     * failures are ignored.
     */
    private static final DispatchQueue leases = new DispatchQueue("speech-leases");
    private static BiFunction<SpeechTimeline.Item, Integer, MessageObject> localRenderer;
    /**
     * Set by run and by poll tasks for the duration of their work, so bind, called from HTTP code
     * on the same thread, can find the job.
     */
    private static final ThreadLocal<Job> current = new ThreadLocal<>();
    /**
     * Jobs enter in prepare and leave in complete or stopLocal; cancelAll walks this set.
     */
    private static final Set<Job> active = ConcurrentHashMap.newKeySet();

    static {
        // Idle pool threads end after 30 seconds, and cancelled polls are removed from the
        // scheduler queue instead of waiting out their delay.
        workers.allowCoreThreadTimeOut(true);
        planning.allowCoreThreadTimeOut(true);
        polling.setKeepAliveTime(30, TimeUnit.SECONDS);
        polling.allowCoreThreadTimeOut(true);
        polling.setRemoveOnCancelPolicy(true);
    }

    /**
     * Each job's cancel also removes it from the set; the final clear empties whatever remains.
     */
    static void cancelAll() {
        for (Job job : active) {
            job.cancel();
        }
        active.clear();
    }

    /**
     * Does nothing when no job is running on the calling thread.
     */
    static void bind(HttpURLConnection connection) {
        Job job = current.get();
        if (job != null) {
            job.bindConnection(connection);
        }
    }

    /**
     * Copies the body through a string round trip, leaving the caller's object unchanged, then
     * swaps the message text for its hash; for example {"text":"hi","voice":"self"} becomes
     * {"voice":"self","resolve":true,"text_hash":hash("hi")}. Throws JSONException when "text" is
     * missing.
     */
    static JSONObject metadata(JSONObject body) throws JSONException {
        JSONObject metadata = new JSONObject(body.toString())
                .put("resolve", true)
                .put("text_hash", DirectLanguage.hash(body.getString("text")));
        metadata.remove("text");
        metadata.remove("spoken_text");
        return metadata;
    }

    /**
     * One synthesis request for one timeline item on behalf of the subscriber account; the values
     * captured in the constructor are rechecked by ensureActive on every step.
     */
    static final class Job {
        final SpeechTimeline.Item item;
        final String consumer;
        final int subscriber;
        final long owner;
        final long sourceOwner;
        final String language;
        final SpeechPrivacy.Scope scope;
        final int policyGeneration;
        final boolean publicOnly;
        BiConsumer<MessageObject, String> completion;
        volatile Future<?> future;
        /**
         * The latest poll scheduled by defer; each reschedule replaces it.
         */
        volatile ScheduledFuture<?> pollFuture;
        /**
         * Server job id, set by render once the server accepts the submission.
         */
        volatile String id;
        volatile HttpURLConnection connection;
        /**
         * Copy of the session with "_consumer" added; it stays null on the external route, which
         * makes run skip authorization.
         */
        volatile JSONObject credentials;
        volatile String cacheKey;
        /**
         * Last body sent to /synthesize, kept so promote can resubmit it with priority 0.
         */
        volatile JSONObject submittedBody;
        volatile boolean cancelled;
        /**
         * Set by detach; tells the finally blocks not to send a server cancel.
         */
        volatile boolean detached;
        volatile int priority;
        /**
         * When true, forces the default voice, drops the author grant, makes prefersQwen false and
         * stores cache entries as "provisional".
         */
        boolean standardOnly;
        volatile boolean personalRoute;
        /**
         * Cleaned translated text; once set, requestBody includes it as "spoken_text".
         */
        volatile String spokenText;
        /**
         * Replaced by the authorization answer in run, then passed to DirectLanguage.speak.
         */
        String standardVoice = "unspecified";
        long started = SystemClock.elapsedRealtime();
        /**
         * One entry per thread, so stopLocal can disconnect every stream still open, not only the
         * last one bound.
         */
        final ConcurrentHashMap<Thread, HttpURLConnection> connections = new ConcurrentHashMap<>();
        /**
         * Guards complete so the callback is posted at most once.
         */
        final AtomicBoolean completed = new AtomicBoolean();

        /**
         * Snapshots both account owners, the saved language (default "Auto"), the privacy scope
         * and the privacy generation. publicOnly is true when the subscriber lacks premium.
         */
        Job(SpeechTimeline.Item item, String consumer, int subscriber) {
            this.item = item;
            this.consumer = consumer;
            this.subscriber = subscriber;
            owner = UserConfig.getInstance(subscriber).getClientUserId();
            sourceOwner = UserConfig.getInstance(item.message.currentAccount).getClientUserId();
            language = ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE)
                    .getString("language", "Auto");
            scope = SpeechPrivacy.scope(item.message);
            policyGeneration = SpeechPrivacy.generation.get();
            publicOnly = !SpeechController.hasPremium(subscriber);
        }

        /**
         * If the job was cancelled before this connection was bound, it is disconnected at once so
         * stopLocal's sweep cannot miss it.
         */
        private void bindConnection(HttpURLConnection value) {
            connection = value;
            connections.put(Thread.currentThread(), value);
            if (cancelled) {
                value.disconnect();
            }
        }

        private ThreadPoolExecutor executor() {
            return prefersQwen() ? planning : workers;
        }

        /**
         * A non-premium subscriber asking for a message outside a public channel gets
         * "premium_required" without joining the active set. Otherwise the cache lookup runs on a
         * pool thread, and a hit completes the job right away. Public-only keys are rehashed with
         * a fixed prefix, so their entries never collide with premium entries for the same item.
         */
        void prepare(int initial, BiConsumer<MessageObject, String> callback) {
            if (publicOnly && !scope.publicChannel) {
                complete(callback, null, "premium_required");
                return;
            }
            active.add(this);
            priority = initial;
            completion = callback;
            started = SystemClock.elapsedRealtime();
            try {
                future = executor().submit(() -> {
                    try {
                        ensureActive();
                        cacheKey = SpeechAudioCache.key(item, subscriber, language);
                        if (publicOnly) {
                            cacheKey = DirectLanguage.hash("public-external-v1\n" + cacheKey);
                        }
                        MessageObject cached = SpeechAudioCache.get(cacheKey, item.message, standardOnly);
                        if (cached != null) {
                            complete(callback, cached, null);
                            return;
                        }
                    } catch (InterruptedException ignore) {
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception ignore) {
                    }
                    // On a miss, prepareRemote runs on the UI thread; the cancelled check drops
                    // jobs stopped during the lookup.
                    AndroidUtilities.runOnUIThread(() -> {
                        if (!cancelled) {
                            prepareRemote(initial, callback);
                        }
                    });
                });
            } catch (RejectedExecutionException error) {
                complete(callback, null, "busy");
            }
        }

        private void renderLocal(int initial, BiConsumer callback) {
            MessageObject rendered = null;
            String reason = "unavailable";
            try {
                rendered = localRenderer.apply(item, initial);
                reason = null;
            } catch (Exception ignore) {
            }
            complete(callback, rendered, reason);
        }

        /**
         * The job skips the session only for external-scope messages that are public-only,
         * standard-only, or not self-voiced with no author grant and a network other than
         * "relay.example". For example, an external message from another author without a grant
         * goes straight to run; the same message on "relay.example" first fetches a session.
         */
        private void prepareRemote(int initial, BiConsumer<MessageObject, String> callback) {
            JSONObject grant = SpeechAuthor.grant(item.message, item.network, item.sender);
            if (scope.external && (publicOnly || standardOnly || !usesSelfVoice() && grant == null
                    && !"relay.example".equals(item.network))) {
                try {
                    future = executor().submit(() -> run(initial, callback));
                } catch (RejectedExecutionException error) {
                    complete(callback, null, "busy");
                }
                return;
            }
            // The cancelled check drops session results that arrive after the job was stopped.
            SpeechController.sessionFor(subscriber, (session, error) -> {
                if (cancelled) {
                    return;
                }
                if (error != null) {
                    complete(callback, null, error);
                    return;
                }
                try {
                    credentials = new JSONObject(session.toString()).put("_consumer", consumer);
                    future = executor().submit(() -> run(initial, callback));
                } catch (Exception failure) {
                    complete(callback, null, "busy");
                }
            });
        }

        /**
         * On "relay.example", a self item counts only when its sender is this subscriber's own
         * user id.
         */
        private boolean usesSelfVoice() {
            return item.self && (!"relay.example".equals(item.network)
                    || item.sender == owner);
        }

        /**
         * The voice is "self" when usesSelfVoice holds, else "author" when a grant exists, else
         * "default". Private-scope bodies carry "server_only"; standardOnly then overrides the
         * voice and removes the grant.
         */
        private JSONObject requestBody(int request) throws JSONException {
            JSONObject grant = SpeechAuthor.grant(item.message, item.network, item.sender);
            JSONObject body = new JSONObject()
                    .put("text", SpeechAuthor.text(item.message, grant))
                    .put("voice", usesSelfVoice() ? "self" : grant != null ? "author" : "default")
                    .put("language", DirectLanguage.modelLanguage(language))
                    .put("source", new JSONObject()
                            .put("network", item.network)
                            .put("sender", Long.toString(item.sender)))
                    .put("consumer", consumer)
                    .put("priority", request);
            if (grant != null) {
                body.put("author_grant", grant);
            }
            if (!scope.external) {
                body.put("server_only", true);
            }
            if (standardOnly) {
                body.put("voice", "default");
                body.remove("author_grant");
            }
            if (spokenText != null) {
                body.put("spoken_text", spokenText);
            }
            return body;
        }

        /**
         * The main pipeline, run on a pool thread: authorize, translate, then either synthesize
         * directly or use the server. Errors become failure codes; an abort from ensureActive
         * leaves both the result and the code null.
         */
        private void run(int initial, BiConsumer<MessageObject, String> callback) {
            current.set(this);
            String failureCode = null;
            MessageObject rendered = null;
            try {
                // Built before translation, so "spoken_text" is present only if an earlier run set
                // it; the body's language is checked before the server render.
                JSONObject body = requestBody(priority);
                String source = SpeechText.clean(item.message);
                String target = language;
                if (source.isEmpty()) {
                    throw new DirectLanguage.Failure("empty_speech");
                }
                String code = DirectLanguage.code(target);
                // Lets translation and direct speech stop when the job goes stale, bind their
                // connections for cancellation, and retry twice.
                DirectLanguage.Control speechControl = new DirectLanguage.Control() {
                    @Override
                    public void check() throws InterruptedException {
                        Job.this.ensureActive();
                    }

                    @Override
                    public void connection(HttpURLConnection value) {
                        Job.this.bindConnection(value);
                    }

                    @Override
                    public int retries() {
                        return 2;
                    }
                };
                boolean personalPreference = false;
                // Authorization sends only the metadata, never the text, and learns the standard
                // voice and whether a personal voice is preferred. For self voice, the voice state
                // is cached first and the cache key is computed again afterwards.
                if (credentials != null) {
                    JSONObject authorized = json("/synthesize", metadata(body));
                    standardVoice = authorized.optString("standard_voice", "unspecified");
                    personalPreference = authorized.optBoolean("personal");
                    if (usesSelfVoice()) {
                        SpeechAuthor.cacheVoiceState(subscriber, owner, authorized);
                        cacheKey = SpeechAudioCache.key(item, subscriber, language);
                    }
                }
                // External text is translated only when the target code is non-empty, with "" as
                // the source language; private text always goes through PrivateSpeechTranslation.
                if (scope.external) {
                    if (!code.isEmpty()) {
                        source = DirectLanguage.translate(source, "", code, speechControl).text;
                    }
                } else {
                    source = PrivateSpeechTranslation.translate(source, code, speechControl);
                }
                // Stored so the requestBody call below carries the translated text.
                spokenText = SpeechText.clean(source);
                source = spokenText;
                // Without credentials, personalPreference stays false, so every external job that
                // skipped the session ends here with direct speech cached as "standard".
                if (scope.external && !personalPreference) {
                    rendered = direct(source, code, speechControl);
                    rendered = remember(rendered, "standard");
                    complete(callback, rendered, null);
                    return;
                }
                if (body.getString("language").isEmpty()) {
                    throw new DirectLanguage.Failure("unsupported");
                }
                // A null render means the server chose the "translator" provider. External
                // messages then fall back to direct speech; private ones end with "unavailable"
                // through the IOException.
                rendered = render(requestBody(priority));
                if (rendered == null && scope.external) {
                    rendered = direct(source, code, speechControl);
                    rendered = remember(rendered, "standard");
                }
                if (rendered == null) {
                    throw new IOException("private_server_route_required");
                }
            } catch (Deferred ignore) {
                // a scheduled poll finishes this job later
                return;
            } catch (InterruptedException ignore) {
                // Restores the interrupt flag. The callback still receives null and null unless
                // the job was cancelled.
                Thread.currentThread().interrupt();
            } catch (SpeechController.SpeechError error) {
                failureCode = error.code;
            } catch (DirectLanguage.Failure error) {
                failureCode = error.reason;
            } catch (Exception ignore) {
                failureCode = "unavailable";
            } finally {
                // Clears this thread's bookkeeping, because pool threads are reused; a job
                // cancelled mid-run and not detached also cancels its server job.
                connection = null;
                connections.remove(Thread.currentThread());
                current.remove();
                if (cancelled && !detached) {
                    release(false);
                }
            }
            complete(callback, rendered, failureCode);
        }

        /**
         * False for public-only, original-audio or standard-only jobs. A self voice needs premium
         * plus and the per-owner "voice_enabled_" setting (default true); otherwise the result
         * depends on whether an author grant exists.
         */
        boolean prefersQwen() {
            if (publicOnly || item.originalAudio() || standardOnly) {
                return false;
            }
            if (usesSelfVoice()) {
                return SpeechController.hasPremiumPlus(subscriber)
                        && ApplicationLoader.applicationContext.getSharedPreferences("speech", 0)
                        .getBoolean("voice_enabled_" + owner, true);
            }
            return SpeechAuthor.grant(item.message, item.network, item.sender) != null;
        }

        /**
         * Submits with the current priority, which promote may have lowered. "busy" schedules a
         * resubmission in 5 seconds; a ready job downloads now; a queued or running job is polled
         * after 1.5 seconds; any other state fails. Deferred unwinds the caller while the
         * scheduled task owns completion.
         */
        private MessageObject render(JSONObject body) throws IOException, InterruptedException, JSONException, Deferred {
            submittedBody = body;
            ensureActive();
            JSONObject job;
            try {
                job = json("/synthesize", new JSONObject(body.toString()).put("priority", priority));
            } catch (SpeechController.SpeechError error) {
                if (!"busy".equals(error.code)) {
                    throw error;
                }
                defer(body, true, 5000);
                throw new Deferred();
            }
            if ("translator".equals(job.optString("provider"))) {
                return null;
            }
            personalRoute = job.optBoolean("personal");
            id = job.getString("id");
            if ("ready".equals(job.optString("state"))) {
                return download(job);
            }
            if (!"queued".equals(job.optString("state")) && !"running".equals(job.optString("state"))) {
                throw new IOException();
            }
            defer(body, false, 1500);
            throw new Deferred();
        }

        /**
         * The scheduled task repeats run's cleanup and completion on a poll thread. A resubmission
         * that returns null hands the job back to run with the stored completion. A status poll
         * downloads on "ready", reschedules itself on "queued" or "running", and fails otherwise.
         */
        private void defer(JSONObject body, boolean submit, long delay) throws InterruptedException {
            ensureActive();
            pollFuture = polling.schedule(() -> {
                current.set(this);
                String reason = null;
                MessageObject rendered = null;
                try {
                    ensureActive();
                    if (submit) {
                        rendered = render(body);
                        if (rendered == null) {
                            future = executor().submit(() -> run(priority, completion));
                            return;
                        }
                    } else {
                        JSONObject status = json("/jobs/" + id, null);
                        if ("ready".equals(status.optString("state"))) {
                            rendered = download(status);
                        } else if ("queued".equals(status.optString("state"))
                                || "running".equals(status.optString("state"))) {
                            defer(body, false, 1500);
                            return;
                        } else {
                            throw new IOException();
                        }
                    }
                } catch (Deferred ignore) {
                    return;
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (SpeechController.SpeechError error) {
                    reason = error.code;
                } catch (Exception ignore) {
                    reason = "unavailable";
                } finally {
                    connection = null;
                    connections.remove(Thread.currentThread());
                    current.remove();
                    if (cancelled && !detached) {
                        release(false);
                    }
                }
                complete(completion, rendered, reason);
            }, delay, TimeUnit.MILLISECONDS);
            // Catches a cancel that arrived while the task was being scheduled, after stopLocal
            // had already read pollFuture.
            if (cancelled) {
                pollFuture.cancel(true);
            }
        }

        /**
         * Wraps SpeechController.json in DirectLanguage.retry with a count of 2. An "unavailable"
         * error is rethrown as a DirectLanguage.Failure built with true; other errors pass through
         * unchanged.
         */
        private JSONObject json(String path, JSONObject body) throws SpeechController.SpeechError {
            return DirectLanguage.retry(new DirectLanguage.Control() {
                @Override
                public void check() throws InterruptedException {
                    Job.this.ensureActive();
                }

                @Override
                public void connection(HttpURLConnection value) {
                    Job.this.bindConnection(value);
                }
            }, 2, () -> {
                try {
                    return SpeechController.json(credentials, path, body);
                } catch (SpeechController.SpeechError error) {
                    if ("unavailable".equals(error.code)) {
                        throw new DirectLanguage.Failure("unavailable", true);
                    }
                    throw error;
                }
            });
        }

        /**
         * A non-empty file named after the job id is reused. Otherwise the audio streams into a
         * part file suffixed with the consumer, which keeps concurrent consumers apart, and is
         * checked for cancellation after every read of up to 32768 bytes before being renamed into
         * place.
         */
        private MessageObject download(JSONObject job) throws IOException, InterruptedException, JSONException {
            ensureActive();
            SpeechController.pruneAudioCache();
            personalRoute = job.optBoolean("personal");
            File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "speech-" + id + ".ogg");
            if (!file.isFile() || file.length() == 0) {
                File temporary = new File(file.getParentFile(), file.getName() + "." + consumer + ".part");
                HttpURLConnection stream = SpeechController.connection(credentials, "/jobs/" + id + "/audio", false);
                try {
                    if (stream.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException();
                    }
                    try (InputStream input = stream.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[32768];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            ensureActive();
                            output.write(buffer, 0, count);
                        }
                    }
                    ensureActive();
                    if (!temporary.renameTo(file)) {
                        throw new IOException();
                    }
                } finally {
                    stream.disconnect();
                    // After a successful rename the part file no longer exists, so this delete
                    // only removes leftovers from a failure.
                    temporary.delete();
                }
            }
            // A missing duration defaults to 1.
            return remember(SpeechController.voice(item.message, file, job.optDouble("duration", 1)),
                    personalRoute ? "personal" : "standard");
        }

        /**
         * Stores the result under cacheKey and returns what the cache returns; a null result or
         * unknown key passes the result through unchanged.
         */
        private MessageObject remember(MessageObject result, String cloneState) {
            return result != null && cacheKey != null
                    ? SpeechAudioCache.put(cacheKey, item.message, result,
                    standardOnly ? "provisional" : cloneState, consumer)
                    : result;
        }

        /**
         * Every call leaves the active set, but only the first posts. A cancel that lands before
         * the posted task runs still suppresses the callback.
         */
        private void complete(BiConsumer<MessageObject, String> callback, MessageObject result, String code) {
            active.remove(this);
            if (completed.compareAndSet(false, true)) {
                AndroidUtilities.runOnUIThread(() -> {
                    if (!cancelled) {
                        callback.accept(result, code);
                    }
                });
            }
        }

        /**
         * The IllegalStateException reaches run's generic catch as "unavailable".
         */
        private MessageObject direct(String spoken, String code, DirectLanguage.Control control) {
            if (!scope.external) {
                throw new IllegalStateException("private text cannot use an external provider");
            }
            DirectLanguage.Audio audio = DirectLanguage.speak(spoken, code, standardVoice,
                    control, consumer);
            return SpeechController.voice(item.message, audio.file, audio.seconds);
        }

        /**
         * Aborts if the job was cancelled, the privacy generation changed, the thread was
         * interrupted, either account now belongs to a different user, or a public-only message
         * left its public channel. Callers treat the InterruptedException as a silent stop.
         */
        private void ensureActive() throws InterruptedException {
            if (cancelled || policyGeneration != SpeechPrivacy.generation.get()
                    || Thread.currentThread().isInterrupted()
                    || UserConfig.getInstance(subscriber).getClientUserId() != owner
                    || UserConfig.getInstance(item.message.currentAccount).getClientUserId() != sourceOwner
                    || publicOnly && !SpeechPrivacy.scope(item.message).publicChannel) {
                throw new InterruptedException();
            }
        }

        /**
         * Runs once per job, since priority stays 0 afterwards. Later submissions use priority 0;
         * an already-submitted server job is resubmitted with priority 0 on the leases queue.
         */
        void promote() {
            if (priority != 0) {
                priority = 0;
                if (id == null || credentials == null || cancelled || submittedBody == null) {
                    return;
                }
                leases.postRunnable(() -> {
                    try {
                        SpeechController.json(credentials, "/synthesize",
                                new JSONObject(submittedBody.toString()).put("priority", 0));
                    } catch (Exception ignore) {
                    }
                });
            }
        }

        /**
         * Sends a status request for the server job on the leases queue and discards the answer.
         */
        void touch() {
            if (id != null && credentials != null && !cancelled) {
                leases.postRunnable(() -> {
                    try {
                        SpeechController.json(credentials, "/jobs/" + id, null);
                    } catch (Exception ignore) {
                    }
                });
            }
        }

        /**
         * The id and session are read before posting, so the request still goes out if they change
         * later; played jobs report "/played", others "/cancel".
         */
        void release(boolean played) {
            String value = id;
            JSONObject session = credentials;
            if (value != null && session != null) {
                leases.postRunnable(() -> {
                    try {
                        SpeechController.json(session, "/jobs/" + value + (played ? "/played" : "/cancel"),
                                new JSONObject().put("consumer", consumer));
                    } catch (Exception ignore) {
                    }
                });
            }
        }

        /**
         * Stops all local work but sends no server cancel, and the finally blocks skip theirs too.
         */
        void detach() {
            detached = true;
            stopLocal();
        }

        /**
         * The cancelled flag is set first, so a concurrent bindConnection or ensureActive sees it.
         * Futures are cancelled with interruption, and purge drops cancelled tasks from the
         * bounded queues so they stop taking slots.
         */
        private void stopLocal() {
            cancelled = true;
            active.remove(this);
            for (HttpURLConnection stream : connections.values()) {
                stream.disconnect();
            }
            Future<?> value = future;
            if (value != null) {
                value.cancel(true);
            }
            ScheduledFuture<?> poll = pollFuture;
            if (poll != null) {
                poll.cancel(true);
            }
            workers.purge();
            planning.purge();
        }

        /**
         * Stops locally, then asks the server to cancel; run's finally block may send the same
         * request again.
         */
        void cancel() {
            stopLocal();
            release(false);
        }
    }

    /**
     * Thrown only to unwind run or a poll task once a scheduled poll has taken over the job.
     */
    private static final class Deferred extends Exception {
    }
}
