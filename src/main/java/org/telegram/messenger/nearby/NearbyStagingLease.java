/*
 * Grants exclusive, reference-counted leases on canonical absolute path strings and runs wake
 * callbacks once a path is given up. tryAcquire registers an Entry in a shared map; Lease.retain
 * adds references and Lease.close removes them. The close that drops the count to zero unregisters
 * the path and hands the Entry to deliver, which runs the callbacks queued by whenReleased. Each
 * Entry, Subscription and retained Lease holds a NearbyMemoryBudget ticket. Tickets are requested
 * outside LOCK and closed after it is released.
 */
package org.telegram.messenger.nearby;

import java.util.TreeMap;

abstract class NearbyStagingLease {
    /**
     * Guards paths, every mutable Entry field, and the list links and state of each Subscription;
     * budget calls and callbacks run outside it.
     */
    private static final Object LOCK = new Object();
    /**
     * Maps a path to its live Entry; a key stays until that entry's reference count reaches zero.
     */
    private static final TreeMap paths = new TreeMap();
    /**
     * Finished sentinel returned when a callback already ran synchronously; its close is a no-op
     * and isDone is true.
     */
    private static final Subscription DONE = new Subscription();

    /**
     * Requires a leading '/', no trailing '/', at least one character after the slash, no NUL, and
     * no empty, "." or ".." segment; "/a/b" passes, "/a//b" and "/a/./b" throw.
     */
    private static void validate(String path) {
        int index = 1;
        if (path == null || path.length() < 2 || path.charAt(0) != '/' || path.charAt(path.length() - 1) == '/') {
            throw new IllegalArgumentException("canonical staging path");
        }
        int segmentStart = 1;
        while (true) {
            // The loop goes up to path.length() inclusive, so the string end closes the last
            // segment as a slash would: for "/ab" the segment from 1 is checked at index 3 with
            // length 2.
            if (index <= path.length()) {
                if (index >= path.length() || path.charAt(index) == '/') {
                    int segmentLength = index - segmentStart;
                    // Empty, "." and ".." segments are not canonical.
                    if (segmentLength == 0
                            || (segmentLength == 1 && path.charAt(segmentStart) == '.')
                            || (segmentLength == 2 && path.charAt(segmentStart) == '.'
                                    && path.charAt(segmentStart + 1) == '.')) {
                        throw new IllegalArgumentException("noncanonical staging path");
                    }
                    // The next segment starts just past the separator.
                    segmentStart = index + 1;
                    index++;
                } else if (path.charAt(index) != 0) {
                    index++;
                } else {
                    throw new IllegalArgumentException("staging path NUL");
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns null when the path is already held or the budget refuses the charge; otherwise
     * returns the first Lease on a new Entry.
     */
    static Lease tryAcquire(String path, NearbyMemoryBudget budget) {
        validate(path);
        if (budget == null) {
            throw new IllegalArgumentException("staging budget");
        }
        Object lock = LOCK;
        synchronized (lock) {
            // Checked before charging the budget so an occupied path costs nothing.
            if (paths.containsKey(path)) {
                return null;
            }
        }
        // The charge grows with the path: "/tmp/x" (6 chars) asks for 6*2+512 = 524 GENERAL units,
        // kept as the Entry credit.
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire((((long) path.length()) * 2) + 512, NearbyMemoryBudget.Category.GENERAL);
        if (ticket == null) {
            return null;
        }
        Lease lease = null;
        try {
            synchronized (lock) {
                // Checked again because another thread may have registered the same path since the
                // first check.
                if (!paths.containsKey(path)) {
                    Entry entry = new Entry(path, budget, ticket);
                    // The first lease carries no ticket of its own; the Entry credit pays for it,
                    // and references starts at 1 for it.
                    lease = new Lease(entry, null);
                    paths.put(path, entry);
                }
            }
            return lease;
        } finally {
            // Runs on every exit without a lease, exceptions included, so the charge is returned.
            if (lease == null) {
                ticket.close();
            }
        }
    }

    /**
     * Queues runnable to run once the path is released; if the path is free it runs now on the
     * caller's thread. Returns null only when the budget refuses, which callers must tell apart
     * from DONE.
     */
    static Subscription whenReleased(String path, NearbyMemoryBudget budget, Runnable runnable) {
        validate(path);
        if (budget == null || runnable == null) {
            throw new IllegalArgumentException("staging wake");
        }
        Object lock = LOCK;
        boolean containsKey;
        synchronized (lock) {
            containsKey = paths.containsKey(path);
        }
        if (!containsKey) {
            runnable.run();
            return DONE;
        }
        // Each subscription holds its own ticket, sized as in tryAcquire.
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire((((long) path.length()) * 2) + 512, NearbyMemoryBudget.Category.GENERAL);
        if (ticket == null) {
            return null;
        }
        Subscription subscription = null;
        try {
            synchronized (lock) {
                Entry entry = (Entry) paths.get(path);
                // The entry may have been released since the first check; then the runnable runs
                // at once and the ticket is returned in finally.
                if (entry != null) {
                    subscription = new Subscription(entry, ticket, runnable);
                    // callbacks counts attached subscriptions; the Entry credit stays held while
                    // it is non-zero.
                    entry.callbacks++;
                    subscription.previous = entry.last;
                    Subscription last = entry.last;
                    if (last == null) {
                        entry.first = subscription;
                    } else {
                        last.next = subscription;
                    }
                    entry.last = subscription;
                }
            }
            if (subscription == null) {
                runnable.run();
                return DONE;
            }
            return subscription;
        } finally {
            if (subscription == null) {
                ticket.close();
            }
        }
    }

    /**
     * Hands back the Entry credit at most once, only when no lease and no subscription remains;
     * the caller closes it outside LOCK.
     */
    private static NearbyMemoryBudget.Ticket returnEntry(Entry entry) {
        if (entry.references != 0 || entry.callbacks != 0 || entry.returned) {
            return null;
        }
        entry.returned = true;
        return entry.credit;
    }

    // Runs every pending wake callback; the first runtime failure is rethrown once all have run.
    private static void deliver(Entry entry) {
        // Subscriptions are taken one at a time under the lock, so each runnable runs unlocked and
        // a concurrent Subscription.close can still remove ones not yet taken.
        Object lock = LOCK;
        Throwable failure = null;
        while (true) {
            Subscription subscription;
            Runnable runnable = null;
            synchronized (lock) {
                subscription = entry.first;
                if (subscription != null) {
                    subscription.unlink();
                    // State 1 (running) makes Subscription.close leave the credit for this loop to
                    // return.
                    subscription.state = 1;
                    runnable = subscription.wake;
                }
            }
            if (subscription == null) {
                if (failure instanceof Error) {
                    throw ((Error) failure);
                } else if (failure != null) {
                    throw ((RuntimeException) failure);
                } else {
                    return;
                }
            }
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                if (failure == null) {
                    failure = e;
                }
            } finally {
                NearbyMemoryBudget.Ticket detached;
                NearbyMemoryBudget.Ticket credit = null;
                synchronized (lock) {
                    subscription.state = 2;
                    detached = subscription.detach();
                    // close was called during the run, so the subscription's own credit is
                    // returned here rather than in close.
                    if (subscription.closeRequested && !subscription.returned) {
                        subscription.returned = true;
                        credit = subscription.credit;
                    }
                }
                if (credit != null) {
                    credit.close();
                }
                // Non-null only for the last subscription on an already released entry.
                if (detached != null) {
                    detached.close();
                }
            }
        }
    }

    /**
     * True while some lease on the path is open.
     */
    static boolean occupied(String path) {
        validate(path);
        synchronized (LOCK) {
            return paths.containsKey(path);
        }
    }

    /**
     * Per-path record shared by all leases on the path and its subscriptions.
     */
    private static final class Entry {
        final NearbyMemoryBudget budget;
        int callbacks;
        final NearbyMemoryBudget.Ticket credit;
        Subscription first;
        Subscription last;
        final String path;
        long references = 1;
        boolean returned;

        Entry(String path, NearbyMemoryBudget budget, NearbyMemoryBudget.Ticket credit) {
            this.path = path;
            this.budget = budget;
            this.credit = credit;
        }
    }

    /**
     * One reference to a path; closing it more than once has no further effect.
     */
    static final class Lease implements java.lang.AutoCloseable {
        private boolean closed;
        private final Entry entry;
        private final NearbyMemoryBudget.Ticket handle;

        private Lease(Entry entry, NearbyMemoryBudget.Ticket handle) {
            this.entry = entry;
            this.handle = handle;
        }

        /**
         * Adds a reference paid by a 128-unit EXECUTION ticket; returns null if the budget refuses
         * or this lease is closed.
         */
        Lease retain() {
            NearbyMemoryBudget.Ticket ticket = this.entry.budget.tryAcquire(128L, NearbyMemoryBudget.Category.EXECUTION);
            if (ticket == null) {
                return null;
            }
            Lease lease = null;
            try {
                synchronized (NearbyStagingLease.LOCK) {
                    if (!this.closed) {
                        Entry entry = this.entry;
                        long references = entry.references;
                        // Zero means the entry is already released; the Long.MAX_VALUE limit stops
                        // the count overflowing.
                        if (references > 0 && references != Long.MAX_VALUE) {
                            lease = new Lease(entry, ticket);
                            this.entry.references++;
                        }
                    }
                }
                return lease;
            } finally {
                if (lease == null) {
                    ticket.close();
                }
            }
        }

        @Override // java.lang.AutoCloseable
        public void close() {
            boolean released;
            NearbyMemoryBudget.Ticket ticket;
            synchronized (NearbyStagingLease.LOCK) {
                if (this.closed) {
                    return;
                }
                this.closed = true;
                Entry entry = this.entry;
                long references = entry.references - 1;
                entry.references = references;
                if (references < 0) {
                    // The count went below zero, meaning more closes than references.
                    throw new IllegalStateException("staging path ownership");
                }
                // Last reference: the path becomes free and the Entry credit is returned unless
                // subscriptions still hold it.
                if (references == 0) {
                    if (NearbyStagingLease.paths.remove(this.entry.path) != this.entry) {
                        throw new IllegalStateException("staging path registry");
                    }
                    ticket = NearbyStagingLease.returnEntry(this.entry);
                    released = true;
                } else {
                    released = false;
                    ticket = null;
                }
            }
            // Null for the lease from tryAcquire, set for leases from retain.
            if (this.handle != null) {
                this.handle.close();
            }
            if (ticket != null) {
                ticket.close();
            }
            // Callbacks run after the lock is released and after this close returns its tickets,
            // so they may take the path again; a callback failure is rethrown from this close.
            if (released) {
                NearbyStagingLease.deliver(this.entry);
            }
        }
    }

    /**
     * Wake registration; close it to cancel before it runs or to return its ticket afterwards.
     */
    static final class Subscription implements AutoCloseable {
        private Subscription next;
        private Subscription previous;
        private final NearbyMemoryBudget.Ticket credit;
        /**
         * 0 pending, 1 running in deliver, 2 finished or cancelled.
         */
        private int state;
        private boolean returned;
        private boolean closeRequested;
        private Entry entry;
        private Runnable wake;

        private Subscription() {
            this.credit = null;
            this.state = 2;
            this.returned = true;
            this.closeRequested = true;
        }

        private Subscription(Entry entry, NearbyMemoryBudget.Ticket credit, Runnable wake) {
            this.entry = entry;
            this.credit = credit;
            this.wake = wake;
        }

        /**
         * True once the callback is running, has run, or was cancelled.
         */
        boolean isDone() {
            boolean done;
            synchronized (NearbyStagingLease.LOCK) {
                done = this.state != 0;
            }
            return done;
        }

        /**
         * Removes this node from its entry's list; both links are cleared so a second unlink can't
         * corrupt the list.
         */
        private void unlink() {
            Entry entry = this.entry;
            Subscription previous = this.previous;
            Subscription next = this.next;
            if (previous == null) {
                entry.first = next;
            } else {
                previous.next = next;
            }
            Subscription following = this.next;
            if (following == null) {
                entry.last = previous;
            } else {
                following.previous = previous;
            }
            this.next = null;
            this.previous = null;
        }

        /**
         * Drops the references to the entry and runnable, then counts the subscription off; the
         * returned ticket is the Entry credit if this was the last holder of a released entry.
         */
        private NearbyMemoryBudget.Ticket detach() {
            Entry entry = this.entry;
            this.entry = null;
            this.wake = null;
            int callbacks = entry.callbacks - 1;
            entry.callbacks = callbacks;
            if (callbacks >= 0) {
                return NearbyStagingLease.returnEntry(entry);
            }
            throw new IllegalStateException("staging callback ownership");
        }

        @Override // java.lang.AutoCloseable
        public void close() {
            NearbyMemoryBudget.Ticket ticket = null;
            NearbyMemoryBudget.Ticket detached = null;
            synchronized (NearbyStagingLease.LOCK) {
                if (this.closeRequested) {
                    return;
                }
                this.closeRequested = true;
                // Still pending: it is taken off the list and will never run.
                if (this.state == 0) {
                    unlink();
                    this.state = 2;
                    detached = detach();
                }
                // Skipped while running (state 1); deliver returns the credit when the runnable
                // finishes.
                if (this.state == 2 && !this.returned) {
                    this.returned = true;
                    ticket = this.credit;
                }
            }
            if (ticket != null) {
                ticket.close();
            }
            if (detached != null) {
                detached.close();
            }
        }
    }
}
