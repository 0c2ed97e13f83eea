/*
 * Holds frame leases in one first-in, first-out doubly linked list per traffic class and hands
 * them out one at a time by deficit round robin, where each class earns a byte quantum per visit
 * scaled by its weight. offer admits an entry by retaining a lease on the frame, poll moves a head
 * entry into flight, and complete, cancel, expireRealtime and close finish entries through done.
 * All list links and counters change only under the queue monitor, while dispose later closes
 * leases and runs callbacks outside it. The queue's metadata ticket and any producer credit are
 * released only after close, once no entry remains in flight.
 */
package org.telegram.messenger.nearby;

/** Budget-backed traffic classes with fair byte quanta and realtime deadlines. */
final class NearbyTrafficQueue implements AutoCloseable {
    /**
     * Ordinals index every per-class array and the weight array, so with default weights {16, 8,
     * 4, 2, 1} CONTROL earns 16 quanta per visit and BULK one; offer checks each class's budget
     * category against the frame's category.
     */
    enum Traffic {
        CONTROL(NearbyMemoryBudget.Category.CONTROL),
        AUDIO(NearbyMemoryBudget.Category.REALTIME),
        VIDEO(NearbyMemoryBudget.Category.REALTIME),
        DURABLE(NearbyMemoryBudget.Category.GENERAL),
        BULK(NearbyMemoryBudget.Category.GENERAL);

        final NearbyMemoryBudget.Category category;

        Traffic(NearbyMemoryBudget.Category category) {
            this.category = category;
        }

        /**
         * Only AUDIO and VIDEO carry real deadlines; offer requires every other class to pass
         * Long.MAX_VALUE.
         */
        boolean realtime() {
            return this == AUDIO || this == VIDEO;
        }
    }

    enum Reason {
        WRITTEN, FAILED, EXPIRED, CANCELLED, CLOSED
    }

    /**
     * Called by dispose after the lease is closed and outside the queue monitor; a
     * RuntimeException it throws is counted in callbackFailures and swallowed.
     */
    interface Completion {
        void completed(Entry entry, boolean forwarded, Reason reason);
    }

    /**
     * Node of a per-class list; noticeNext separately chains finished entries so they can be
     * disposed after the monitor is released.
     */
    static final class Entry {
        final Traffic traffic;
        final long transfer;
        final long queuedAt;
        final long deadlineNanos;
        /**
         * Cleared by dispose, so complete or cancel on a disposed entry returns false without
         * touching any queue.
         */
        private volatile NearbyTrafficQueue owner;
        private Entry previous;
        private Entry next;
        private Entry noticeNext;
        private NearbyImmutableFrame.Lease payload;
        private Completion callback;
        private final int length;
        /** 0 = queued, 1 = forwarded, 2 = completed. */
        private volatile int state;
        /**
         * Once set on an in-flight entry, the later complete reports CANCELLED with forwarded
         * false whatever the caller passes.
         */
        private volatile boolean cancellationRequested;
        private boolean outcome;
        private Reason reason;

        private Entry(
            NearbyTrafficQueue owner,
            NearbyImmutableFrame.Lease payload,
            Traffic traffic,
            long transfer,
            long queuedAt,
            long deadlineNanos,
            Completion callback
        ) {
            this.owner = owner;
            this.payload = payload;
            this.traffic = traffic;
            this.transfer = transfer;
            this.queuedAt = queuedAt;
            this.deadlineNanos = deadlineNanos;
            this.callback = callback;
            // Captured once so the byte counters stay consistent after dispose clears payload.
            length = payload.length();
        }

        byte[] dataForTransport() {
            NearbyImmutableFrame.Lease value = payload;
            if (state == 2 || value == null) {
                throw new IllegalStateException("completed entry");
            }
            return value.dataForTransport();
        }
        /** Completes the entry with the given outcome; a pending cancellation takes precedence. */
        boolean complete(boolean forwarded, Reason exactReason) {
            // Reads owner once into a local because dispose may clear the field concurrently.
            NearbyTrafficQueue value = owner;
            return value != null && value.complete(this, forwarded, exactReason);
        }

        /** Requests cooperative cancellation; admitted resources remain until completion. */
        boolean cancel() {
            NearbyTrafficQueue value = owner;
            return value != null && value.requestCancellation(this);
        }
    }

    private final NearbyMemoryBudget budget;
    /**
     * Per-class quantum times weight; with the default 512-byte quantum CONTROL earns 8192 bytes
     * per visit and BULK 512.
     */
    private final long[] quanta;
    private final Entry[] heads = new Entry[Traffic.values().length];
    private final Entry[] tails = new Entry[Traffic.values().length];
    /**
     * Unspent byte credit per class; reset to zero whenever the class is found empty so idle
     * classes cannot bank credit.
     */
    private final long[] deficits = new long[Traffic.values().length];
    private final long[] classQueuedCount = new long[Traffic.values().length];
    private final long[] classQueuedBytes = new long[Traffic.values().length];
    private final long[] classInFlightCount = new long[Traffic.values().length];
    private final long[] classInFlightBytes = new long[Traffic.values().length];
    /** Producer credit held by queues created for an accepted source. */
    private NearbyImmutableFrame.ProducerCredit producer;
    /**
     * 1024-byte ticket for the queue's own metadata, charged as GENERAL or, for an accepted
     * source, EXECUTION.
     */
    private NearbyMemoryBudget.Ticket base;
    /**
     * Class index poll inspects next; it persists between calls so rounds resume where they
     * stopped.
     */
    private int cursor;
    private long count;
    private long bytes;
    private long inFlightCount;
    private long inFlightBytes;
    private long admitted;
    private long completed;
    private long expired;
    /**
     * Counts offers that returned null.
     */
    private long refused;
    private long callbackFailures;
    private boolean closed;
    NearbyTrafficQueue(NearbyMemoryBudget budget) {
        this(budget, 512L, new int[]{16, 8, 4, 2, 1});
    }

    NearbyTrafficQueue(NearbyMemoryBudget budget, long quantum, int[] weights) {
        this(budget, quantum, weights, null);
    }

    private NearbyTrafficQueue(
        NearbyMemoryBudget budget,
        long quantum,
        int[] weights,
        NearbyImmutableFrame.ProducerCredit source
    ) {
        // Rejects a missing budget, a quantum below one, or a weight array whose length differs
        // from the number of traffic classes.
        if (budget == null || quantum < 1 || weights == null || weights.length != Traffic.values().length) {
            throw new IllegalArgumentException("queue policy");
        }
        this.budget = budget;
        quanta = new long[weights.length];
        for (int i = 0; i < weights.length; i++) {
            // Guards quantum * weight against long overflow and rejects weights below one.
            if (weights[i] < 1 || quantum > Long.MAX_VALUE / weights[i]) {
                throw new IllegalArgumentException("queue weight");
            }
            quanta[i] = quantum * weights[i];
        }
        // The queue takes its own retain of the credit; a null retain means the credit can no
        // longer be held.
        if (source != null && (producer = source.retain()) == null) {
            throw new IllegalStateException("accepted queue owner");
        }
        base = budget.tryAcquire(
            1024L,
            source == null ? NearbyMemoryBudget.Category.GENERAL : NearbyMemoryBudget.Category.EXECUTION
        );
        // Releases the credit just retained so a failed construction leaks nothing.
        if (base == null) {
            if (producer != null) {
                producer.close();
            }
            producer = null;
            throw new IllegalStateException("queue metadata budget");
        }
    }

    /** Creates a queue holding the frame's producer credit; fails when the frame has none. */
    static NearbyTrafficQueue forAcceptedSource(NearbyImmutableFrame frame) {
        // The constructor retains separately, so the local reference is closed in finally whether
        // construction succeeds or throws.
        NearbyImmutableFrame.ProducerCredit source = frame.retainProducer();
        if (source == null) {
            throw new IllegalStateException("missing accepted source");
        }
        try {
            return new NearbyTrafficQueue(
                frame.budget,
                512L,
                new int[]{16, 8, 4, 2, 1},
                source
            );
        } finally {
            source.close();
        }
    }

    /** Whether this queue holds producer credit and has nothing queued or in flight. */
    synchronized boolean prepaidIdle() {
        return producer != null && count == 0 && inFlightCount == 0;
    }

    /**
     * Returns null instead of throwing when the queue is closed, a realtime deadline has already
     * passed, or the lease cannot be retained; otherwise appends the new entry at the class tail.
     */
    synchronized Entry offer(
        NearbyImmutableFrame frame,
        Traffic traffic,
        long transfer,
        long queuedAt,
        long deadlineNanos,
        Completion callback,
        NearbyMemoryBudget.Category category
    ) {
        // Argument errors throw: the frame must share this queue's budget, match the class's
        // category, and non-realtime classes must use Long.MAX_VALUE as deadline.
        if (frame == null || traffic == null || frame.budget != budget
            || frame.category != traffic.category
            || !traffic.realtime() && deadlineNanos != Long.MAX_VALUE) {
            throw new IllegalArgumentException("queue frame/category/deadline");
        }
        if (closed) {
            ++refused;
            return null;
        }
        // A deadline equal to queuedAt, for example both 100, is refused and counted as expired,
        // but never counted as admitted or completed.
        if (traffic.realtime() && deadlineNanos <= queuedAt) {
            ++expired;
            ++refused;
            return null;
        }
        NearbyImmutableFrame.Lease lease = frame.tryRetain(
            160L,
            category
        );
        if (lease == null) {
            ++refused;
            return null;
        }
        // If building or linking the entry fails, the retained lease is closed before rethrowing
        // so its budget is returned.
        try {
            Entry entry = new Entry(this, lease, traffic, transfer, queuedAt, deadlineNanos, callback);
            int index = traffic.ordinal();
            entry.previous = tails[index];
            if (tails[index] == null) {
                heads[index] = entry;
            } else {
                tails[index].next = entry;
            }
            tails[index] = entry;
            ++count;
            bytes += entry.length;
            ++classQueuedCount[index];
            classQueuedBytes[index] += entry.length;
            ++admitted;
            return entry;
        } catch (RuntimeException | Error error) {
            lease.close();
            throw error;
        }
    }

    /**
     * Constant-time removal of a still-queued entry; the caller holds the monitor and the entry
     * must be linked in its class list.
     */
    private void unlink(Entry entry) {
        int index = entry.traffic.ordinal();
        if (entry.previous == null) {
            heads[index] = entry.next;
        } else {
            entry.previous.next = entry.next;
        }
        if (entry.next == null) {
            tails[index] = entry.previous;
        } else {
            entry.next.previous = entry.previous;
        }
        entry.previous = null;
        entry.next = null;
        --count;
        bytes -= entry.length;
        --classQueuedCount[index];
        classQueuedBytes[index] -= entry.length;
    }
    /**
     * Caller holds the monitor; a queued entry leaves the list counters, a forwarded one leaves
     * the in-flight counters, and state 2 then makes later complete or cancel calls return false.
     */
    private void done(Entry entry, boolean forwarded, Reason exactReason) {
        if (entry.state == 0) {
            unlink(entry);
        } else {
            --inFlightCount;
            inFlightBytes -= entry.length;
            --classInFlightCount[entry.traffic.ordinal()];
            classInFlightBytes[entry.traffic.ordinal()] -= entry.length;
        }
        entry.state = 2;
        entry.outcome = forwarded;
        entry.reason = exactReason;
        ++completed;
        if (exactReason == Reason.EXPIRED) {
            ++expired;
        }
    }

    /** Returns the next entry chosen by deficit round robin, expiring stale realtime heads on the way. */
    Entry poll(long enqueuedAt) {
        Entry selected = null;
        Entry expiredList = null;
        synchronized (this) {
            // Repeats whole scans until an entry is selected or expiry has emptied the queue, in
            // which case null is returned.
            scan:
            while (count > 0) {
                for (int inspected = 0; inspected < heads.length; inspected++) {
                    int index = cursor;
                    Entry candidate = heads[index];
                    // Only stale heads are expired here; stale entries behind a live head remain
                    // until they reach the head or expireRealtime runs.
                    while (candidate != null && candidate.traffic.realtime()
                        && candidate.deadlineNanos <= enqueuedAt) {
                        done(candidate, false, Reason.EXPIRED);
                        candidate.noticeNext = expiredList;
                        expiredList = candidate;
                        candidate = heads[index];
                    }
                    if (candidate == null) {
                        deficits[index] = 0;
                        cursor = (cursor + 1) % heads.length;
                        continue;
                    }
                    // Cost is the payload length, at least 1, so empty payloads still consume
                    // credit and cannot be sent without limit.
                    long cost = Math.max(1, candidate.length);
                    // Tops up by one quantum per visit only when the credit cannot pay for the
                    // head.
                    if (deficits[index] < cost) {
                        deficits[index] = plus(deficits[index], quanta[index]);
                    }
                    if (deficits[index] >= cost) {
                        deficits[index] -= cost;
                        unlink(candidate);
                        candidate.state = 1;
                        ++inFlightCount;
                        inFlightBytes += candidate.length;
                        ++classInFlightCount[index];
                        classInFlightBytes[index] += candidate.length;
                        Entry next = heads[index];
                        // The cursor stays on this class while its credit covers the next head;
                        // CONTROL with 8192 credit sends a 1000-byte head, keeps 7192 and can send
                        // the next 1000-byte head on the following call.
                        if (next == null || deficits[index] < Math.max(1, next.length)) {
                            cursor = (cursor + 1) % heads.length;
                        }
                        selected = candidate;
                        break scan;
                    }
                    // The class could not pay; its credit is kept for the next visit.
                    cursor = (cursor + 1) % heads.length;
                }
                // No class could pay for its head: skip ahead the minimal number of whole rounds.
                long rounds = Long.MAX_VALUE;
                for (int index = 0; index < heads.length; index++) {
                    Entry head = heads[index];
                    if (head != null) {
                        // A head of 5000 bytes with credit 512 and quantum 512 needs 4488 more,
                        // giving (4487 / 512) + 1 = 9 rounds, since 9 * 512 = 4608 covers it.
                        long remaining = Math.max(0, Math.max(1, head.length) - deficits[index]);
                        rounds = Math.min(
                            rounds,
                            remaining == 0 ? 0 : (remaining - 1) / quanta[index] + 1
                        );
                    }
                }
                // Every non-empty class gets the same number of rounds, so weights keep their
                // ratio and the next scan finds a class able to pay.
                if (rounds > 0 && rounds < Long.MAX_VALUE) {
                    for (int index = 0; index < heads.length; index++) {
                        if (heads[index] != null) {
                            // Saturates at Long.MAX_VALUE instead of overflowing the product.
                            long increment = rounds > Long.MAX_VALUE / quanta[index] ? Long.MAX_VALUE
                                : quanta[index] * rounds;
                            deficits[index] = plus(deficits[index], increment);
                        }
                    }
                }
            }
        }
        // Leases are closed and callbacks run only after the monitor is released.
        dispose(expiredList);
        return selected;
    }

    /**
     * Returns false for an entry that is already completed or owned by another queue; a pending
     * cancellation overrides both arguments.
     */
    private boolean complete(Entry entry, boolean forwarded, Reason exactReason) {
        if (exactReason == null) {
            throw new IllegalArgumentException("completion reason");
        }
        synchronized (this) {
            if (entry.owner != this || entry.state == 2) {
                return false;
            }
            done(
                entry,
                entry.cancellationRequested ? false : forwarded,
                entry.cancellationRequested ? Reason.CANCELLED : exactReason
            );
        }
        dispose(entry);
        return true;
    }

    /**
     * A queued entry finishes at once as CANCELLED; an in-flight entry is only flagged and returns
     * true, holding its lease until complete is called.
     */
    private boolean requestCancellation(Entry entry) {
        synchronized (this) {
            if (entry.owner != this || entry.state == 2 || entry.cancellationRequested) {
                return false;
            }
            entry.cancellationRequested = true;
            if (entry.state == 1) {
                return true;
            }
            done(entry, false, Reason.CANCELLED);
        }
        dispose(entry);
        return true;
    }

    /**
     * Walks the whole AUDIO and VIDEO lists, not just their heads, relying on the two ordinals
     * being adjacent; returns how many queued entries expired.
     */
    int expireRealtime(long nowNanos) {
        int removed;
        Entry detached = null;
        synchronized (this) {
            removed = 0;
            for (int index = Traffic.AUDIO.ordinal(); index <= Traffic.VIDEO.ordinal(); index++) {
                Entry entry = heads[index];
                while (entry != null) {
                    Entry next = entry.next;
                    if (entry.deadlineNanos <= nowNanos) {
                        done(entry, false, Reason.EXPIRED);
                        entry.noticeNext = detached;
                        detached = entry;
                        ++removed;
                    }
                    entry = next;
                }
            }
        }
        dispose(detached);
        return removed;
    }

    /**
     * Clears each entry's callback, payload and owner before the callback runs, and after every
     * batch releases the metadata ticket and producer credit once the queue is closed with nothing
     * in flight.
     */
    private void dispose(Entry detached) {
        while (detached != null) {
            Entry entry = detached;
            detached = detached.noticeNext;
            entry.noticeNext = null;
            Completion callback = entry.callback;
            entry.callback = null;
            NearbyImmutableFrame.Lease value = entry.payload;
            entry.payload = null;
            entry.owner = null;
            // The lease is closed before the callback, so callbacks cannot read the payload.
            value.close();
            if (callback != null) {
                try {
                    callback.completed(entry, entry.outcome, entry.reason);
                } catch (RuntimeException ignored) {
                    synchronized (this) {
                        ++callbackFailures;
                    }
                }
            }
        }
        synchronized (this) {
            if (closed && inFlightCount == 0 && base != null) {
                base.close();
                base = null;
                if (producer != null) {
                    producer.close();
                    producer = null;
                }
            }
        }
    }

    /** Closes the queue, completing every queued entry as CLOSED. */
    @Override
    public void close() {
        Entry detached = null;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            for (int index = 0; index < heads.length; index++) {
                Entry entry;
                while ((entry = heads[index]) != null) {
                    done(entry, false, Reason.CLOSED);
                    entry.noticeNext = detached;
                    detached = entry;
                }
            }
        }
        // Called even with an empty chain so the ticket is released at once when nothing is in
        // flight.
        dispose(detached);
    }

    /**
     * Saturating addition for a non-negative addend, capping at Long.MAX_VALUE.
     */
    private static long plus(long value, long addend) {
        return value > Long.MAX_VALUE - addend ? Long.MAX_VALUE : value + addend;
    }
}
