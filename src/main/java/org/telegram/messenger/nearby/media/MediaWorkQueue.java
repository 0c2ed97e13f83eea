/*
 * Holds work values for a consumer in two age-bounded queues, handing out audio items before video
 * ones. Each accepted item carries its own credit from the shared resources, and the queue keeps a
 * lease of its own while open. An audio offer that cannot get credit evicts the oldest video items
 * to free some. Items that expire, are evicted, refused or cleared go to the disposer and have
 * their credit closed, always outside the monitor, while polled values are handed to the caller
 * undisposed. A running count of dropped items is kept.
 */
package org.telegram.messenger.nearby.media;

import java.util.Objects;

import java.util.function.Consumer;

/** Age-bounded work queue that serves audio items before video items. */
public final class MediaWorkQueue {
    /**
     * Credit held by the queue itself while it is open.
     */
    private static final long RETAINED_BYTES = 192;
    /**
     * Credit taken for each accepted item and closed when that item leaves the queue.
     */
    private static final long RETAINED_ITEM_BYTES = 80;
    /**
     * Linked node holding a queued value, its enqueue time and the credit it carries.
     */
    private static final class Item {
        final Object value;
        final long at;
        final MediaResources.Credit credit;
        Item next;

        Item(Object value, long at, MediaResources.Credit credit) {
            this.value = value;
            this.at = at;
            this.credit = credit;
        }
    }
    /**
     * Singly linked item queue with a size counter, changed only under the owning queue's monitor.
     */
    private static final class Fifo {
        Item head;
        Item tail;
        int size;

        void add(Item item) {
            if (tail == null) head = item;
            else tail.next = item;
            tail = item;
            ++size;
        }

        Item poll() {
            Item item = head;
            if (item != null) {
                head = item.next;
                item.next = null;
                if (head == null) tail = null;
                --size;
            }
            return item;
        }
    }

    private final Fifo audio = new Fifo();
    private final Fifo video = new Fifo();
    private final int capacity;
    private final int reservedAudio;
    private final long maxAgeMillis;
    private final MediaResources resources;
    private final Consumer disposer;
    private MediaResources.Credit owner;
    /**
     * Counts expired, evicted and refused items; cleared items are not counted.
     */
    private long dropped;
    private boolean closed;

    public MediaWorkQueue(long maxAgeMillis, MediaResources resources,
            Consumer disposer) {
        capacity = 0;
        reservedAudio = 0;
        // Ages below one millisecond are refused.
        if (maxAgeMillis < 1) {
            throw new IllegalArgumentException("queue age");
        }
        this.maxAgeMillis = maxAgeMillis;
        this.resources = Objects.requireNonNull(resources);
        this.disposer = Objects.requireNonNull(disposer);
        // A failed acquisition leaves owner null; ensureOwner tries again on later offers.
        owner = resources.tryAcquire(RETAINED_BYTES);
    }

    /**
     * Reports whether the queue is open and holds its own lease.
     */
    public synchronized boolean ownerReady() {
        return resources == null || (owner != null && !closed);
    }

    /**
     * Acquires the queue's lease outside the monitor, then installs it only if the queue is still
     * open and no other thread installed one first; a surplus lease is closed. Returns false when
     * the queue is closed before or during the attempt, or no lease is granted.
     */
    private boolean ensureOwner() {
        if (resources == null) return true;
        synchronized (this) {
            if (closed) return false;
            if (owner != null) return true;
        }
        MediaResources.Credit lease = resources.tryAcquire(RETAINED_BYTES);
        if (lease == null) return false;
        boolean closeLease;
        synchronized (this) {
            closeLease = closed;
            if (!closed && owner == null) {
                owner = lease;
                lease = null;
            }
        }
        if (lease != null) lease.close();
        return !closeLease;
    }

    /** Unlinks the expired prefix of the queue and returns it as a list. */
    private Item expire(Fifo queue, long now) {
        Item expired = queue.head;
        Item last = null;
        // Example: maxAgeMillis 50 at now 200 unlinks an item stamped 140 (age 60) and keeps one
        // stamped 160 (age 40); each unlinked item counts as dropped.
        while (queue.head != null && now - queue.head.at > maxAgeMillis) {
            last = queue.head;
            queue.head = queue.head.next;
            --queue.size;
            ++dropped;
        }
        if (last == null) return null;
        if (queue.head == null) queue.tail = null;
        // Cuts the returned prefix off from the items that remain queued.
        last.next = null;
        return expired;
    }

    private static Item append(Item head, Item tail) {
        if (head == null) return tail;
        Item last = head;
        while (last.next != null) last = last.next;
        last.next = tail;
        return head;
    }

    /**
     * Disposes each value when asked and always closes its credit, carrying on past failures; the
     * first failure is rethrown once the whole chain is processed.
     */
    private void retire(Item head, boolean dispose) {
        Throwable deferred = null;
        while (head != null) {
            Item next = head.next;
            head.next = null;
            try {
                if (dispose && disposer != null) disposer.accept(head.value);
            } catch (RuntimeException | Error failure) {
                if (deferred == null) {
                    deferred = failure;
                } else if (deferred != failure) {
                    deferred.addSuppressed(failure);
                }
            } finally {
                try {
                    if (head.credit != null) head.credit.close();
                } catch (RuntimeException | Error cleanup) {
                    if (deferred == null) {
                        deferred = cleanup;
                    } else if (deferred != cleanup) {
                        deferred.addSuppressed(cleanup);
                    }
                }
            }
            head = next;
        }
        if (deferred instanceof RuntimeException) throw (RuntimeException) deferred;
        if (deferred instanceof Error) throw (Error) deferred;
    }

    /**
     * Evicts the oldest video item, counts it as dropped and disposes it outside the monitor;
     * returns false when no video is queued.
     */
    public boolean dropOldestVideo() {
        Item old;
        synchronized (this) {
            old = video.poll();
            if (old != null) ++dropped;
        }
        if (old == null) return false;
        retire(old, true);
        return true;
    }

    public boolean offer(boolean audioFrame, Object value, long now) {
        Objects.requireNonNull(value);
        Item expired;
        synchronized (this) {
            // Expired items are removed and disposed first, even when the new value ends up
            // refused.
            expired = append(expire(audio, now), expire(video, now));
        }
        try {
            retire(expired, true);
        } catch (RuntimeException | Error failure) {
            try {
                if (disposer != null) disposer.accept(value);
            } catch (RuntimeException | Error cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        // Reacquires the queue's own lease if missing; without it the value is refused further
        // down.
        boolean ownerReady = ensureOwner();
        MediaResources.Credit lease = resources == null || !ownerReady
                ? null : resources.tryAcquire(RETAINED_ITEM_BYTES);
        // An audio value with no credit evicts the oldest video items one at a time, retrying
        // after each, until credit is granted or no video remains; video offers never evict.
        if (audioFrame && resources != null && ownerReady) {
            while (lease == null && dropOldestVideo()) {
                lease = resources.tryAcquire(RETAINED_ITEM_BYTES);
            }
        }
        Item item;
        try {
            // If building the item fails, its credit is closed and the value disposed before the
            // failure is rethrown.
            item = ownerReady && (resources == null || lease != null)
                    ? new Item(value, now, lease) : null;
        } catch (RuntimeException | Error failure) {
            try {
                if (lease != null) lease.close();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            try {
                if (disposer != null) disposer.accept(value);
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        boolean accepted;
        Item discarded = null;
        synchronized (this) {
            int limit = capacity - (audioFrame ? 0 : reservedAudio);
            int total = audio.size + video.size;
            // Checked again under the monitor because close may have run since ensureOwner; a
            // refused offer counts as dropped.
            if (closed || !ownerReady || (resources != null && lease == null)) {
                ++dropped;
                accepted = false;
            } else if (resources == null && !audioFrame && video.size >= limit) {
                ++dropped;
                accepted = false;
            } else if (resources == null && total >= capacity) {
                if (audioFrame && video.head != null) {
                    // A full queue makes room for audio by evicting the oldest video item.
                    discarded = video.poll();
                    ++dropped;
                    accepted = true;
                } else {
                    ++dropped;
                    accepted = false;
                }
            } else {
                accepted = true;
            }
            if (accepted) {
                (audioFrame ? audio : video).add(item);
            }
        }
        // Any evicted item is disposed outside the monitor; a refused value is then disposed, and
        // its credit is closed even if disposal throws.
        retire(discarded, true);
        if (!accepted) {
            try {
                if (disposer != null) disposer.accept(value);
            } finally {
                if (lease != null) lease.close();
            }
        }
        return accepted;
    }

    /**
     * Removes expired items, then takes the oldest audio value, or the oldest video one when no
     * audio is queued; returns null when both are empty and never blocks.
     */
    public Object poll(long now) {
        Item expired;
        Item item;
        synchronized (this) {
            expired = append(expire(audio, now), expire(video, now));
            item = (audio.head != null ? audio : video).poll();
        }
        try {
            retire(expired, true);
        } catch (RuntimeException | Error failure) {
            // Disposing expired items failed, so the taken item is disposed and its credit closed
            // as well before the first failure is rethrown.
            try {
                retire(item, true);
            } catch (RuntimeException | Error cleanup) {
                if (cleanup != failure) failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        // Only the credit is closed; the value goes to the caller without passing through the
        // disposer.
        if (item != null && item.credit != null) item.credit.close();
        return item == null ? null : item.value;
    }

    public synchronized int size() {
        return audio.size + video.size;
    }

    public synchronized long dropped() {
        return dropped;
    }

    /**
     * Chains audio then video into one list, empties both queues and disposes every item outside
     * the monitor.
     */
    public void clear() {
        Item drained = null;
        synchronized (this) {
            drained = audio.head;
            if (audio.tail != null) audio.tail.next = video.head;
            else drained = video.head;
            video.head = null;
            video.tail = null;
            audio.head = null;
            audio.tail = null;
            video.size = 0;
            audio.size = 0;
        }
        retire(drained, true);
    }

    /**
     * Marks the queue closed so later offers are refused, takes its lease, then clears all items;
     * the lease is closed even if disposal throws, and a second close finds none.
     */
    public void close() {
        MediaResources.Credit lease;
        synchronized (this) {
            closed = true;
            lease = owner;
            owner = null;
        }
        try {
            clear();
        } finally {
            if (lease != null) lease.close();
        }
    }
}
