/*
 * Wraps a native LAN reactor, reached through a numeric handle, and does the accounting on the
 * Java side. Each connected peer and each pending send completion reserves bytes against one
 * callback budget before the native call is made, and the reservation is returned if that call
 * refuses. Events such as connects, received records, completions and disconnects are queued and
 * delivered on the supplied executor in short batches; a peer that cannot be queued is paused and
 * later resumed. Native memory is granted and returned through the listener under ids tracked in a
 * set. close() zeroes the handle, waits for running callbacks, destroys the reactor, then waits
 * for cleanupFinished.
 */
package org.telegram.messenger.nearby.nativecore;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeLanCore implements AutoCloseable {
    /**
     * Methods that report connects, records, completions, disconnects and writable() run on the
     * executor from drain(); the others are called directly on whichever thread asks.
     */
    public interface Listener {
        void connectedDetails(long peer, String address, boolean outgoing, int fingerprint,
                byte[] identity, byte[] hello, String owner, String topology, int generation,
                boolean roots, String code);
        boolean allowIncoming(long peer, String owner, String code, boolean roots);
        void observed(long peer, long endpoint);
        /**
         * A grant that gets registered in nativeMemory is released once, when its id leaves that
         * set; a grant that cannot be registered is handed straight back.
         */
        boolean acquireNativeMemory(long id, long bytes, boolean nearby);
        void releaseNativeMemory(long id);
        void receivedRecordTimed(long peer, long sequence, long sent, byte[] record);
        void completedRecordTimed(long token, long sequence, long started, long completed,
                boolean acknowledged);
        void disconnected(long peer, String relationship);
        void writable();
        String bulkParent(String scope, String relationship);
        int advertisedBulkPort();
        byte[] localTopology(String scope);
    }

    public interface HandshakeSigner {
        byte[] sign(byte[] challenge) throws InvalidKeyException, NoSuchAlgorithmException,
                SignatureException;
    }

    public static final int API_VERSION = 2;
    /**
     * Priorities accepted by sendCapacityAvailable, where higher values get a smaller share of the
     * budget; CONTROL and BULK are the bounds of the accepted range.
     */
    public static final int CONTROL = 0, AUDIO = 1, VIDEO = 2, DURABLE = 3, BULK = 4;
    public static final int REALTIME = 1;

    static {
        System.loadLibrary("nearby_core");
    }

    private final Executor callbacks;
    private final Listener listener;
    /**
     * Ceiling that both sendCallbackBytes and callbackBytes are checked against.
     */
    private final long callbackBudget;
    /**
     * Nonzero while open; close() swaps in 0, and each entry point reads it before calling native
     * code.
     */
    private final AtomicLong handle = new AtomicLong();
    /**
     * sendIds supplies the positive ids passed to the native send calls; callbackIds is negated to
     * give receive and signing memory ids, which keeps them apart from BOOTSTRAP_MEMORY_ID.
     */
    private final AtomicLong sendIds = new AtomicLong();
    private final AtomicLong callbackIds = new AtomicLong();
    /**
     * Native send id mapped to the peer (kept in the token field), the caller's sequence and the
     * bytes reserved for that send.
     */
    private final HashMap<Long, Sent> sent = new HashMap<>();
    /**
     * Peers holding a LIFECYCLE_METADATA_BYTES reservation; a send is refused for a peer that is
     * not in this set.
     */
    private final LinkedHashSet<Long> lifecycle = new LinkedHashSet<>();
    /**
     * Peers whose events could not be queued, resumed after the next delivered event or by
     * retryMemory().
     */
    private final LinkedHashSet<Long> paused = new LinkedHashSet<>();
    private final LinkedHashSet<Long> nativeMemory = new LinkedHashSet<>();
    private final ArrayDeque<Event> events = new ArrayDeque<>();
    private HandshakeSigner handshakeSigner;
    private long sendCallbackBytes, callbackBytes;
    /**
     * draining stays true from the moment a drain is scheduled until one finds the queue empty, so
     * at most one drain task is pending or running.
     */
    private boolean draining, cleanupComplete;
    private int activeCallbacks;
    /**
     * activeCallbacks and callbackOwner let close() and awaitClosed() see that they are running
     * inside a callback, where waiting on activeCallbacks would never end.
     */
    private Thread callbackOwner;

    private static final class Sent { final long token, sequence, bytes;
        Sent(long token, long sequence, long bytes) {
            this.token = token; this.sequence = sequence; this.bytes = bytes;
        }
    }

    private static final class Event { final Runnable action; final long releaseBytes;
        Event(Runnable action, long releaseBytes) { this.action = action; this.releaseBytes = releaseBytes; }
    }

    private static native long createSigned(byte[] publicIdentity, long callbackBudget, NativeLanCore owner);
    private static native long clockMillis();
    private static native int listen(long handle, String address, int port, boolean ipv6);
    private static native boolean connect(long handle, long peer, String address, int port,
            String scope, String browser, boolean outgoing, int generation, byte[] topology,
            long endpoint, String current);
    private static native boolean attach(long handle, int transport, long peer, String scope,
            String browser, boolean ipv6, int generation, byte[] topology);
    private static native boolean send(long handle, long peer, long sequence, byte[] record,
            int policy, long remainingMilliseconds);
    private static native boolean sendFragment(long handle, long peer, long sequence, byte[] fragment,
            int offset, int length, int policy, long remainingMilliseconds);
    private static native void cancel(long handle, long peer, long sequence);
    private static native void disconnect(long handle, long peer);
    public static native long receiveSlotBytes();
    private static native long commandOverhead();
    private static native long coreOverhead(int publicIdentityBytes);
    private static native long metadataBytes(long handle);
    private static native void retryMemory(long handle);
    private static native void resume(long handle, long peer);
    private static native void trimMemory(long handle);
    private static native long[] stats(long handle);
    private static native boolean destroy(long handle);
    private static native boolean isCallbackThread(NativeLanCore owner);
    /**
     * Fixed amounts added to callbackBytes for each peer and for each pending completion;
     * BOOTSTRAP_MEMORY_ID labels the constructor's memory grant.
     */
    private static final long LIFECYCLE_METADATA_BYTES = 1536;
    private static final long COMPLETION_METADATA_BYTES = 192;
    private static final long BOOTSTRAP_MEMORY_ID = Long.MAX_VALUE;

    public NativeLanCore(byte[] publicIdentity, HandshakeSigner signer, long budgetBytes,
            Executor executor, Listener listener) {
        if (executor == null || listener == null) throw null;
        // Throwing null (line above) raises a NullPointerException; the budget floor is checked
        // before any state is set.
        if (budgetBytes < 66048L) {
            throw new IllegalArgumentException("LAN budget must admit a maximum record pair");
        }
        callbacks = executor;
        this.listener = listener;
        callbackBudget = budgetBytes;
        if (publicIdentity == null) throw new NullPointerException("identity");
        if (signer == null) throw new NullPointerException("signer");
        if (publicIdentity.length == 0 || publicIdentity.length > 128) {
            throw new IllegalArgumentException("P-256 public identity size");
        }
        handshakeSigner = signer;
        // The core's own memory is granted before the native reactor exists, so a refusal fails
        // construction without creating anything.
        if (!listener.acquireNativeMemory(BOOTSTRAP_MEMORY_ID,
                coreOverhead(publicIdentity.length), false)) {
            throw new IllegalStateException("Nearby LAN constructor memory unavailable");
        }
        // Once the id is in nativeMemory, releaseMemory removes it and returns it; before that,
        // the grant is returned to the listener directly.
        boolean registered = false;
        try {
            nativeMemory.add(BOOTSTRAP_MEMORY_ID);
            registered = true;
            handle.set(createSigned(publicIdentity, budgetBytes, this));
            if (handle.get() == 0) throw new IllegalStateException("Cannot create Nearby LAN reactor");
        } catch (Throwable throwable) {
            if (registered) releaseMemory(BOOTSTRAP_MEMORY_ID);
            else listener.releaseNativeMemory(BOOTSTRAP_MEMORY_ID);
            throw throwable;
        }
    }
    /**
     * Unlike the other entry points, this throws once closed instead of returning a failure value.
     */
    public int listen(String address, int port, boolean ipv6) {
        long value = handle.get();
        if (value == 0) throw new IllegalStateException("LAN closed");
        return listen(value, address, port, ipv6);
    }

    /**
     * The peer's lifecycle slot is reserved before the native call and returned if that call
     * refuses or throws; a zero or already reserved peer makes this return false without any
     * native call.
     */
    public boolean connect(long peer, String address, int port, String scope,
            String browser, boolean outgoing, int generation, byte[] topology, long endpoint,
            String current) {
        long value = handle.get();
        if (value == 0 || !reserveLifecycle(peer)) return false;
        boolean accepted = false;
        try {
            accepted = connect(value, peer, address, port, scope, browser, outgoing,
                    generation, topology, endpoint, current);
            return accepted;
        } finally {
            if (!accepted) releaseLifecycle(peer);
        }
    }

    /**
     * Same reserve-then-release pattern as connect.
     */
    public boolean attach(int transport, long peer, String scope, String browser,
            boolean outgoing, int generation, byte[] topology) {
        long value = handle.get();
        if (value == 0 || !reserveLifecycle(peer)) return false;
        boolean accepted = false;
        try {
            accepted = attach(value, transport, peer, scope, browser, outgoing,
                    generation, topology);
            return accepted;
        } finally {
            if (!accepted) releaseLifecycle(peer);
        }
    }

    public boolean send(long peer, long sequence, byte[] record, int policy,
            long remainingMilliseconds) {
        if (record == null || record.length > 32768) return false;
        return sendRecord(peer, sequence, record, 0, record.length, false, policy,
                remainingMilliseconds);
    }

    /**
     * The offset test is written as offset > fragment.length - length so that offset + length
     * cannot overflow; for example, a 10000-byte array with offset 8000 and length 4096 is refused
     * because 8000 > 5904.
     */
    public boolean sendBulkFragment(long peer, long sequence, byte[] fragment,
            int offset, int length, int policy, long remainingMilliseconds) {
        if (fragment == null || fragment.length < 1 || fragment.length > 32768
                || offset < 0 || length < 1 || length > 4096 || offset > fragment.length - length) {
            return false;
        }
        return sendRecord(peer, sequence, fragment, offset, length, true, policy,
                remainingMilliseconds);
    }

    /**
     * Reserves the completion bytes, records the Sent entry under a new id, then calls native code
     * outside the lock; the entry is dropped if native code refuses.
     */
    private boolean sendRecord(long peer, long sequence, byte[] bytes, int offset, int length,
            boolean bulk, int policy, long remainingMilliseconds) {
        long id = sendIds.incrementAndGet();
        // For example, a 1000-byte bulk fragment reserves 1000 + 5 + 28 + commandOverhead() + 128
        // bytes, while a plain record leaves out the 5.
        long reservedSend = length + (bulk ? 5 : 0) + 28 + commandOverhead() + 128L;
        long value;
        synchronized (this) {
            value = handle.get();
            // Comparisons of the form x > budget - y avoid overflow in x + y.
            if (value == 0 || !lifecycle.contains(peer)
                    || sendCallbackBytes > callbackBudget - reservedSend
                    || callbackBytes > callbackBudget - COMPLETION_METADATA_BYTES) return false;
            // The entry exists before the native call, so a completion for this id that arrives at
            // once still finds it.
            sent.put(id, new Sent(peer, sequence, reservedSend));
            sendCallbackBytes += reservedSend;
            callbackBytes += COMPLETION_METADATA_BYTES;
        }
        boolean accepted = false;
        try {
            accepted = bulk
                    ? sendFragment(value, peer, id, bytes, offset, length, policy,
                        remainingMilliseconds)
                    : send(value, peer, id, bytes, policy, remainingMilliseconds);
            return accepted;
        } finally {
            if (!accepted) releaseSent(id);
        }
    }

    /**
     * Predicts whether a send of the given size and priority would fit, without reserving
     * anything.
     */
    public boolean sendCapacityAvailable(long peer, int bytes, int priority) {
        if (bytes < 0 || bytes > 32768 || priority < CONTROL
                || priority > BULK) return false;
        long send = bytes + 28;
        long required = send + commandOverhead() + 128L;
        long reservedCallback;
        synchronized (this) {
            if (handle.get() == 0 || !lifecycle.contains(peer)
                    || sendCallbackBytes > callbackBudget - required
                    || callbackBytes > callbackBudget - COMPLETION_METADATA_BYTES) return false;
            reservedCallback = callbackBudget;
        }
        // With a budget of 160000, DURABLE and BULK may use 160000 - 10000 - 20000 = 130000, AUDIO
        // and VIDEO may use 150000, and CONTROL may use all 160000.
        long sendLimit = priority >= DURABLE
                ? reservedCallback - reservedCallback / 16 - reservedCallback / 8
                : priority >= AUDIO ? reservedCallback - reservedCallback / 16
                : reservedCallback;
        // The second entry of stats() plus the native metadata count make up the bytes already
        // held; both are read outside the lock, so the answer can be stale.
        long retained = stats()[1] + metadataBytes(handle.get());
        long queued = send + commandOverhead();
        return retained <= sendLimit && queued <= sendLimit - retained;
    }


    /**
     * Collects every native id whose entry matches both the peer and the caller's sequence, which
     * can be several, then cancels each one outside the lock.
     */
    public void cancel(long peer, long sequence) {
        ArrayList<Long> identifiers = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Long, Sent> entry : sent.entrySet()) {
                if (entry.getValue().token == peer && entry.getValue().sequence == sequence) {
                    identifiers.add(entry.getKey());
                }
            }
        }
        long value = handle.get();
        if (value == 0) return;
        for (long identifier : identifiers) cancel(value, peer, identifier);
    }

    public void retryMemory() {
        long value = handle.get();
        if (value == 0) return;
        Long[] identifiers;
        synchronized (this) {
            // paused is emptied before the resume calls, so peers paused during the resumes stay
            // recorded for a later retry.
            identifiers = paused.toArray(new Long[0]);
            paused.clear();
        }
        for (long identifier : identifiers) resume(value, identifier);
        retryMemory(value);
    }

    public void trimMemory() { long value = handle.get(); if (value != 0) trimMemory(value); }
    public void disconnect(long peer) { long value = handle.get(); if (value != 0) disconnect(value, peer); }
    /**
     * A closed core reports thirteen zeros.
     */
    public long[] stats() { long value = handle.get(); return value == 0 ? new long[13] : stats(value); }
    public long retainedMetadataBytes() { return metadataBytes(handle.get()); }
    public static long elapsedRealtime() { return clockMillis(); }
    public static long commandOverheadBytes() { return commandOverhead(); }
    public static long coreOverheadBytes(int publicIdentityBytes) { return coreOverhead(publicIdentityBytes); }

    public synchronized long pendingCallbackBytes() {
        return callbackBytes;
    }

    public synchronized long pendingSendCallbackBytes() {
        return sendCallbackBytes;
    }

    @Override
    public void close() {
        // getAndSet hands the nonzero handle to only one caller, so destroy runs at most once;
        // later calls see 0 and skip the native step.
        long value = handle.getAndSet(0);
        boolean callbackThread = isCallbackThread(this);
        boolean interrupted = false;
        synchronized (this) {
            // Outside callbacks, close waits for running callbacks to finish. An interrupt does
            // not end the wait; it is remembered and set again on return.
            if (callbackOwner != Thread.currentThread() && !callbackThread) {
                while (activeCallbacks > 0) {
                    try { wait(); } catch (InterruptedException exception) { interrupted = true; }
                }
            }
            // Queued events are dropped, so both byte counters are reset instead of being released
            // one event at a time.
            events.clear();
            paused.clear();
            lifecycle.clear();
            sent.clear();
            sendCallbackBytes = 0;
            callbackBytes = 0;
        }
        // Waiting for cleanupFinished happens only when this call destroyed the handle or found it
        // already zero, and never on a callback thread.
        boolean nativeClosed = value == 0 || destroy(value);
        synchronized (this) {
            if (nativeClosed && callbackOwner != Thread.currentThread() && !callbackThread) {
                while (!cleanupComplete) {
                    try { wait(); } catch (InterruptedException ignored) { interrupted = true; }
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * On a callback thread this returns the current state at once. Otherwise it waits in slices of
     * at least 1 ms; for example, a 250 ms timeout returns false if cleanup is still unfinished
     * after 250 ms. A timeout of 0 or less never waits.
     */
    public synchronized boolean awaitClosed(long timeoutMilliseconds)
            throws InterruptedException {
        if (callbackOwner == Thread.currentThread() || isCallbackThread(this)) {
            return cleanupComplete;
        }
        long started = System.nanoTime();
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMilliseconds));
        while (!cleanupComplete && timeoutMilliseconds > 0) {
            long remaining = timeoutNanos - (System.nanoTime() - started);
            if (remaining <= 0) break;
            wait(Math.max(1, remaining / 1_000_000));
        }
        return cleanupComplete;
    }

    /**
     * Refuses peer 0, a closed core, a duplicate peer, or a budget that cannot take another
     * LIFECYCLE_METADATA_BYTES.
     */
    private synchronized boolean reserveLifecycle(long peer) {
        if (peer == 0 || handle.get() == 0 || lifecycle.contains(peer)
                || callbackBytes > callbackBudget - LIFECYCLE_METADATA_BYTES) return false;
        lifecycle.add(peer);
        callbackBytes += LIFECYCLE_METADATA_BYTES;
        return true;
    }

    /**
     * Removing an absent peer changes nothing, so repeated releases are harmless; the clamp keeps
     * the counter from going below zero.
     */
    private synchronized void releaseLifecycle(long peer) {
        if (lifecycle.remove(peer)) {
            callbackBytes = Math.max(0, callbackBytes - LIFECYCLE_METADATA_BYTES);
        }
    }

    private synchronized void releaseSent(long identifier) {
        Sent completion = sent.remove(identifier);
        if (completion != null) {
            sendCallbackBytes = Math.max(0, sendCallbackBytes - completion.bytes);
            callbackBytes = Math.max(0, callbackBytes - COMPLETION_METADATA_BYTES);
        }
    }

    /**
     * Returns true when closed, dropping the event. Returns false and pauses woundPeer when the
     * reservation does not fit. Only the call that finds no drain running schedules one.
     */
    private boolean enqueue(Runnable action, long bytes, long releaseBytes, long woundPeer) {
        boolean start;
        synchronized (this) {
            if (handle.get() == 0) return true;
            if (bytes > 0 && callbackBytes > callbackBudget - bytes) {
                paused.add(woundPeer);
                return false;
            }
            events.addLast(new Event(action, releaseBytes));
            callbackBytes += bytes;
            start = !draining;
            if (start) draining = true;
        }
        if (start) schedule();
        return true;
    }

    /**
     * If the executor rejects the task, the core is closed.
     */
    private void schedule() {
        try { callbacks.execute(this::drain); }
        catch (RuntimeException exception) { close(); }
    }

    /**
     * Events are taken one at a time under the lock and run outside it. After each event its bytes
     * are released, paused peers are resumed and writable() is called. When the batch limit is
     * reached, draining stays true and a new run is scheduled.
     */
    private void drain() {
        long started = System.nanoTime();
        // Deliver at most 64 events or 8 ms per run, then yield back to the executor.
        for (int delivered = 0; delivered < 64 && System.nanoTime() - started < 8_000_000; delivered++) {
            Event event;
            synchronized (this) {
                event = events.pollFirst();
                if (event == null) { draining = false; return; }
                // An event found after close is skipped without running, and it still counts
                // toward the 64-event limit.
                if (handle.get() == 0) continue;
                activeCallbacks++;
                callbackOwner = Thread.currentThread();
            }
            try {
                event.action.run();
            } catch (RuntimeException exception) {
                // A failing callback must not stop delivery of later events.
            } finally {
                Long[] identifiers;
                synchronized (this) {
                    callbackBytes = Math.max(0, callbackBytes - event.releaseBytes);
                    identifiers = paused.isEmpty() ? null : paused.toArray(new Long[0]);
                    paused.clear();
                }
                long value = handle.get();
                if (value != 0 && identifiers != null) {
                    for (long identifier : identifiers) resume(value, identifier);
                }
                try { if (handle.get() != 0) listener.writable(); }
                catch (RuntimeException ignored) {}
                finally {
                    synchronized (this) {
                        if (--activeCallbacks == 0) callbackOwner = null;
                        notifyAll();
                    }
                }
            }
        }
        schedule();
    }

    private void connected(long peer, String address, boolean outgoing, int fingerprint,
            byte[] identity, byte[] hello, String owner, String topology, int generation,
            boolean roots, String code) {
        // Nothing is reserved, so while open this event is always queued.
        enqueue(() -> listener.connectedDetails(peer, address, outgoing, fingerprint, identity,
                hello, owner, topology, generation, roots, code), 0, 0, peer);
    }
    /**
     * Checks the budget, gets a listener grant under a fresh negative id, then queues the record
     * with the same reservation; for example, a 1000-byte record reserves 192 + 1000 = 1192 bytes.
     * Returning false means the peer was paused.
     */
    private boolean received(long peer, long sequence, long observedAt, byte[] record) {
        long reserve = COMPLETION_METADATA_BYTES + record.length;
        synchronized (this) {
            if (handle.get() == 0) return true;
            if (callbackBytes > callbackBudget - reserve) {
                paused.add(peer);
                return false;
            }
        }
        long id = -callbackIds.incrementAndGet();
        if (!acquireMemory(id, reserve, false)) {
            synchronized (this) { paused.add(peer); }
            return false;
        }
        boolean accepted = false;
        try {
            accepted = enqueue(() -> {
                try { listener.receivedRecordTimed(peer, sequence, observedAt, record); }
                finally { releaseMemory(id); }
            }, reserve, reserve, peer);
            return accepted;
        } finally {
            // The budget can fill between the check and enqueue, so a refused enqueue also returns
            // the grant.
            if (!accepted) releaseMemory(id);
        }
    }
    private synchronized void receiveBlocked(long peer) {
        if (handle.get() != 0) paused.add(peer);
    }
    /**
     * The Sent entry is released on the executor just before the listener hears of it, so
     * pendingSendCallbackBytes still includes it until delivery. An unknown id is ignored.
     */
    private void completed(long peer, long identifier, long started, long completed,
            boolean acknowledged) {
        Sent value;
        synchronized (this) { value = sent.get(identifier); }
        if (value != null) enqueue(() -> {
            releaseSent(identifier);
            listener.completedRecordTimed(peer, value.sequence, started, completed, acknowledged);
        }, 0, 0, peer);
    }
    private void disconnected(long peer, String relationship) {
        // A paused peer that disconnects is no longer resumed; its lifecycle slot is released
        // after the listener runs.
        synchronized (this) { paused.remove(peer); }
        enqueue(() -> {
            try { listener.disconnected(peer, relationship); }
            finally { releaseLifecycle(peer); }
        }, 0, 0, peer);
    }
    /**
     * Reserves the incoming peer's lifecycle slot and keeps it only if the listener accepts.
     */
    private boolean allowIncoming(long peer, String scope, String browser, boolean ipv6) {
        if (!reserveLifecycle(peer)) return false;
        boolean accepted = false;
        try {
            accepted = handle.get() != 0
                    && listener.allowIncoming(peer, scope, browser, ipv6);
            return accepted;
        } finally { if (!accepted) releaseLifecycle(peer); }
    }
    private void observed(long peer, long endpoint) {
        if (handle.get() != 0) listener.observed(peer, endpoint);
    }
    /**
     * advertisedBulkPort, bulkParent and localTopology return 0, an empty string or null once
     * closed, without asking the listener.
     */
    private int advertisedBulkPort() {
        return handle.get() == 0 ? 0 : listener.advertisedBulkPort();
    }

    private String bulkParent(String scope, String relationship) {
        return handle.get() == 0 ? "" : listener.bulkParent(scope, relationship);
    }
    private byte[] localTopology(String scope) {
        return handle.get() == 0 ? null : listener.localTopology(scope);
    }
    /**
     * The compare-and-set loop takes the next counter value without wrapping past Long.MAX_VALUE;
     * for example, a counter of 5 gives id -6. The grant of challengeBytes + 672 is held until
     * finishSigning, and 0 means failure.
     */
    private long beginSigning(int challengeBytes) {
        if (challengeBytes <= 0
                || challengeBytes > 4608) return 0;
        long id, value;
        do {
            value = callbackIds.get();
            if (value == Long.MAX_VALUE) return 0;
            id = -(value + 1);
        } while (!callbackIds.compareAndSet(value, value + 1));
        return acquireMemory(id, challengeBytes + 672, false) ? id : 0;
    }
    /**
     * Returns null when closed, or when the challenge or the signature length is out of range;
     * exceptions from the signer reach the caller.
     */
    private byte[] signHello(byte[] challenge)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        HandshakeSigner signer;
        synchronized (this) { signer = handle.get() == 0 ? null : handshakeSigner; }
        if (signer == null || challenge == null || challenge.length == 0
                || challenge.length > 4608) return null;
        byte[] signature = signer.sign(challenge);
        return signature == null || signature.length <= 0
                || signature.length > 80 ? null : signature;
    }
    private void finishSigning(long id) {
        releaseMemory(id);
    }

    /**
     * If the core closed or the id was already registered after the grant, the grant is handed
     * back and false is returned.
     */
    private boolean acquireMemory(long id, long bytes, boolean dynamic) {
        synchronized (this) {
            if (handle.get() == 0) return false;
        }
        if (!listener.acquireNativeMemory(id, bytes, dynamic)) return false;
        boolean active = false;
        try {
            synchronized (this) {
                active = handle.get() != 0 && nativeMemory.add(id);
            }
        } finally {
            if (!active) listener.releaseNativeMemory(id);
        }
        if (!active) {
            return false;
        }
        return true;
    }

    /**
     * Only ids still in nativeMemory reach the listener, so a second release of the same id does
     * nothing.
     */
    private void releaseMemory(long id) {
        boolean release;
        synchronized (this) {
            release = nativeMemory.remove(id);
        }
        if (release) listener.releaseNativeMemory(id);
    }

    /**
     * Returns every grant still held, ignoring listener failures, drops the signer, then sets
     * cleanupComplete and wakes close() and awaitClosed().
     */
    private void cleanupFinished() {
        Long[] identifiers;
        synchronized (this) {
            identifiers = nativeMemory.toArray(new Long[0]);
            nativeMemory.clear();
            handshakeSigner = null;
        }
        for (long identifier : identifiers) {
            try { listener.releaseNativeMemory(identifier); } catch (RuntimeException ignored) {}
        }
        synchronized (this) {
            cleanupComplete = true;
            notifyAll();
        }
    }
}
