package org.telegram.messenger.nearby.media;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers packet ids per origin until they expire, each id charged to the media budget; a
 * refused charge means the id is not remembered. All origins together hold at most 131072 ids.
 */
public final class MediaReplayWindow {
    private static final int LIMIT = 131072;

    private static final class Seen {
        final long expires;
        final MediaResources.Credit credit;

        Seen(long expires, MediaResources.Credit credit) {
            this.expires = expires;
            this.credit = credit;
        }
    }

    private final MediaResources resources;
    private final Map<String, LinkedHashMap<String, Seen>> origins = new HashMap<>();
    /** Every remembered id in the order it was remembered, key origin + ":" + id, value origin. */
    private final LinkedHashMap<String, String> order = new LinkedHashMap<>();

    public MediaReplayWindow(MediaResources resources) {
        this.resources = resources;
    }

    /** An id counts as seen only while its expiry is strictly after now. */
    public synchronized boolean contains(String origin, String id, long now) {
        LinkedHashMap<String, Seen> ids = origins.get(origin);
        Seen seen = ids == null ? null : ids.get(id);
        return seen != null && seen.expires > now;
    }

    public synchronized boolean remember(String origin, String id, long now, long ttlMs) {
        MediaResources.Credit credit = resources.tryAcquire(128L + 4L * (origin.length() + id.length()));
        if (credit == null) return false;
        LinkedHashMap<String, Seen> ids = origins.get(origin);
        if (ids == null) {
            ids = new LinkedHashMap<>();
            origins.put(origin, ids);
        }
        expire(origin, ids, now);
        // Removing first moves a re-remembered id to the end.
        Seen previous = ids.remove(id);
        if (previous != null) previous.credit.close();
        ids.put(id, new Seen(now + ttlMs, credit));
        String key = origin + ":" + id;
        order.remove(key);
        order.put(key, origin);
        while (order.size() > LIMIT) {
            Map.Entry<String, String> oldest = order.entrySet().iterator().next();
            String oldestOrigin = oldest.getValue();
            order.remove(oldest.getKey());
            LinkedHashMap<String, Seen> oldestIds = origins.get(oldestOrigin);
            if (oldestIds == null) continue;
            Seen dropped = oldestIds.remove(oldest.getKey().substring(oldestOrigin.length() + 1));
            if (dropped != null) dropped.credit.close();
            if (oldestIds.isEmpty()) origins.remove(oldestOrigin);
        }
        return true;
    }

    /** Drops expired ids, and origins left without live ids. */
    public synchronized void prune(long now) {
        Iterator<Map.Entry<String, LinkedHashMap<String, Seen>>> iterator = origins.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedHashMap<String, Seen>> entry = iterator.next();
            expire(entry.getKey(), entry.getValue(), now);
            if (entry.getValue().isEmpty()) iterator.remove();
        }
    }

    /** The earliest time a prune can drop something, or Long.MAX_VALUE when empty. */
    public synchronized long nextDeadline() {
        long deadline = Long.MAX_VALUE;
        for (LinkedHashMap<String, Seen> ids : origins.values()) {
            if (!ids.isEmpty()) deadline = Math.min(deadline, ids.values().iterator().next().expires);
        }
        return deadline;
    }

    /** Forgets every id and returns every credit; the window stays usable. */
    public synchronized void close() {
        for (LinkedHashMap<String, Seen> ids : origins.values()) {
            for (Seen seen : ids.values()) seen.credit.close();
        }
        origins.clear();
        order.clear();
    }

    /** Walks ids in insertion order and stops at the first one still live. */
    private void expire(String origin, LinkedHashMap<String, Seen> ids, long now) {
        Iterator<Map.Entry<String, Seen>> iterator = ids.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Seen> entry = iterator.next();
            if (entry.getValue().expires > now) break;
            order.remove(origin + ":" + entry.getKey());
            entry.getValue().credit.close();
            iterator.remove();
        }
    }
}
