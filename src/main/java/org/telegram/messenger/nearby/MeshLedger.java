package org.telegram.messenger.nearby;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * In-memory ledger of the live public-room messages, ordered by creation time then id. It keeps
 * at most a fixed number of messages and drops the oldest first.
 */
public final class MeshLedger {
    private static final Comparator<MeshMessage> ORDER =
            Comparator.comparingLong((MeshMessage m) -> m.created).thenComparing(m -> m.id);
    private final int capacity;
    private final Map<String, MeshMessage> byId = new HashMap<>();
    private final TreeSet<MeshMessage> ordered = new TreeSet<>(ORDER);

    public MeshLedger() {
        this(1000);
    }

    public MeshLedger(int capacity) {
        this.capacity = Math.max(1, capacity);
    }

    /** Returns false for a message already held or no longer live. */
    public synchronized boolean add(MeshMessage message, long now) {
        if (message == null || !message.live(now) || byId.containsKey(message.id)) return false;
        byId.put(message.id, message);
        ordered.add(message);
        while (ordered.size() > capacity) byId.remove(ordered.pollFirst().id);
        return byId.containsKey(message.id);
    }

    public synchronized boolean contains(String id) {
        return byId.containsKey(id);
    }

    public synchronized MeshMessage get(String id) {
        return byId.get(id);
    }

    public synchronized boolean remove(String id) {
        MeshMessage message = byId.remove(id);
        return message != null && ordered.remove(message);
    }

    /** Drops expired messages and returns how many were dropped. */
    public synchronized int prune(long now) {
        int removed = 0;
        for (Iterator<MeshMessage> iterator = ordered.iterator(); iterator.hasNext(); ) {
            MeshMessage message = iterator.next();
            if (!message.live(now)) {
                iterator.remove();
                byId.remove(message.id);
                removed++;
            }
        }
        return removed;
    }

    /** A copy of the held messages, oldest first. */
    public synchronized List<MeshMessage> messages() {
        return new ArrayList<>(ordered);
    }

    public synchronized int size() {
        return byId.size();
    }
}
