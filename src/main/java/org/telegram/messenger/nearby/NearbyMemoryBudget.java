package org.telegram.messenger.nearby;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Byte budget shared by the nearby engine. Each category has a ceiling inside one process-wide
 * capacity; work asks for a {@link Ticket} and is refused with null instead of allocating, and
 * observers are woken once returned bytes make room again.
 */
public final class NearbyMemoryBudget {
    public enum Category { GENERAL, CONTROL, EXECUTION, REALTIME }

    /** Point-in-time view of the budget; debt is what stays charged above a capacity that shrank. */
    public static final class Snapshot {
        public final long capacityBytes, usedBytes, debtBytes, producerDebtBytes;

        Snapshot(long capacityBytes, long usedBytes) {
            this.capacityBytes = capacityBytes;
            this.usedBytes = usedBytes;
            this.debtBytes = Math.max(0, usedBytes - capacityBytes);
            this.producerDebtBytes = 0;
        }
    }

    private static final class Holder {
        static final NearbyMemoryBudget PROCESS = new NearbyMemoryBudget(
                Math.max(32L << 20, Math.min(256L << 20, Runtime.getRuntime().maxMemory() / 4)));
    }

    private long capacity;
    private final EnumMap<Category, Long> limits = new EnumMap<>(Category.class);
    private final EnumMap<Category, Long> used = new EnumMap<>(Category.class);
    private final Set<Observer> observers = new LinkedHashSet<>();
    private long total;

    NearbyMemoryBudget(long capacity) {
        for (Category c : Category.values()) used.put(c, 0L);
        setCapacity(capacity);
    }

    private void setCapacity(long bytes) {
        capacity = bytes;
        limits.put(Category.GENERAL, bytes * 5 / 8);
        limits.put(Category.CONTROL, bytes / 8);
        limits.put(Category.EXECUTION, bytes / 4);
        limits.put(Category.REALTIME, bytes / 4);
    }

    /** Sets the capacity; bytes already charged stay charged, and nothing new fits until they return. */
    public void resizeLimit(long bytes) {
        synchronized (this) {
            setCapacity(Math.max(0, bytes));
        }
        wakeObservers();
    }

    /**
     * Sizes the capacity from the memory left: a quarter of the heap (at most 256 MiB), no more than
     * half the free heap, and no more than a quarter of the system memory above its low threshold
     * when that is known.
     */
    public void resizeFromResources(long maxHeap, long heapAvailable, Long systemAvailable) {
        long limit = Math.min(Math.min(256L << 20, maxHeap / 4), heapAvailable / 2);
        if (systemAvailable != null) limit = Math.min(limit, systemAvailable / 4);
        resizeLimit(limit);
    }

    public static NearbyMemoryBudget process() {
        return Holder.PROCESS;
    }

    /** Charges {@code bytes} to {@code category}, or returns null when they don't fit. */
    public Ticket tryAcquire(long bytes, Category category) {
        if (bytes < 0 || category == null) throw new IllegalArgumentException("bytes " + bytes);
        synchronized (this) {
            if (available(category) < bytes) return null;
            charge(category, bytes);
            return new Ticket(category, bytes);
        }
    }

    public synchronized long availableBytes(Category category) {
        return available(category);
    }

    /** True while general use is under half its ceiling and the whole budget under 3/4. */
    public synchronized boolean optionalWorkHealthy() {
        return used.get(Category.GENERAL) * 2 <= limits.get(Category.GENERAL)
                && total * 4 <= capacity * 3;
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(capacity, total);
    }

    /**
     * Runs {@code wake} each time returned bytes leave at least {@code minBytes} available in
     * {@code category}, until the observer is closed. {@code slot} is the caller's prepaid ticket
     * for the observer record; it stays owned by the caller.
     */
    public Observer onAvailable(Category category, long minBytes, Runnable wake, Ticket slot) {
        Observer observer = new Observer(category, minBytes, wake);
        synchronized (this) {
            observers.add(observer);
        }
        return observer;
    }

    /** Moves a worker's general charge to EXECUTION so drain work is counted there. */
    public boolean tryAdmitDrainStartup(Ticket ticket) {
        return move(ticket, Category.GENERAL, Category.EXECUTION);
    }

    /** Moves the drain worker's charge back to GENERAL; refused when it doesn't fit there. */
    public boolean tryReturnDrainStartup(Ticket ticket) {
        return move(ticket, Category.EXECUTION, Category.GENERAL);
    }

    public void notifyDrainStartupChanged() {
        wakeObservers();
    }

    private boolean move(Ticket ticket, Category from, Category to) {
        boolean moved;
        synchronized (this) {
            moved = ticket != null && !ticket.closed && ticket.category == from
                    && limits.get(to) - used.get(to) >= ticket.bytes;
            if (moved) {
                used.put(from, used.get(from) - ticket.bytes);
                used.put(to, used.get(to) + ticket.bytes);
                ticket.category = to;
            }
        }
        if (moved) wakeObservers();
        return moved;
    }

    private long available(Category category) {
        return Math.max(0, Math.min(limits.get(category) - used.get(category), capacity - total));
    }

    private void charge(Category category, long bytes) {
        used.put(category, used.get(category) + bytes);
        total += bytes;
    }

    private void release(Ticket ticket) {
        synchronized (this) {
            if (ticket.closed) return;
            ticket.closed = true;
            charge(ticket.category, -ticket.bytes);
        }
        if (ticket.bytes > 0) wakeObservers();
    }

    private void wakeObservers() {
        List<Runnable> due = new ArrayList<>();
        synchronized (this) {
            for (Observer o : observers) {
                if (available(o.category) >= o.minBytes) due.add(o.wake);
            }
        }
        // Wakes run outside the lock: they commonly acquire again or close their observer.
        for (Runnable r : due) r.run();
    }

    /** Bytes charged to one category until closed; closing twice does nothing. */
    public final class Ticket implements AutoCloseable {
        private Category category;
        private final long bytes;
        private boolean closed;

        private Ticket(Category category, long bytes) {
            this.category = category;
            this.bytes = bytes;
        }

        public long chargedBytes() {
            return bytes;
        }

        @Override
        public void close() {
            release(this);
        }
    }

    /** A registered wake-up; closing it stops further wakes. */
    public final class Observer implements AutoCloseable {
        final Category category;
        final long minBytes;
        final Runnable wake;

        private Observer(Category category, long minBytes, Runnable wake) {
            this.category = category;
            this.minBytes = minBytes;
            this.wake = wake;
        }

        @Override
        public void close() {
            synchronized (NearbyMemoryBudget.this) {
                observers.remove(this);
            }
        }
    }
}
