/*
 * Tracks recently seen (origin, id) pairs so a repeated packet is recognized until its expiry
 * time. Each origin has an insertion-ordered map from id to absolute expiry. A second ordered map,
 * keyed "origin:id", records the order in which pairs were remembered across all origins, so the
 * oldest can be evicted globally. remember keeps both maps in step, contains only reads, and prune
 * clears expired entries and empty origins.
 */
package org.telegram.messenger.nearby;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class PacketReplayWindow {
    /**
     * Maps each origin to its own LinkedHashMap from id to expiry time, kept in insertion order.
     */
    private final Map origins = new LinkedHashMap();
    /**
     * Keys are origin + ":" + id in remember order; each value is the origin, which is later used
     * to split the key back apart.
     */
    private final LinkedHashMap order = new LinkedHashMap();
    private final int capacity;

    PacketReplayWindow(int capacity) { this.capacity = capacity; }

    boolean contains(String origin, String id, long now) {
        Map ids = (Map) origins.get(origin);
        // An id counts as seen only while its expiry is strictly greater than now; unknown ids
        // read as 0.
        return ids != null && ((Long) ids.getOrDefault(id, 0L)) > now;
    }

    void remember(String origin, String id, long now, long expires) {
        LinkedHashMap ids = (LinkedHashMap) origins.get(origin);
        if (ids == null) {
            ids = new LinkedHashMap();
            origins.put(origin, ids);
        }
        // expire removes only the leading run of expired ids and stops at the first live one.
        expire(origin, ids, now);
        // Removing before putting moves a re-remembered id to the end of the order; a plain put
        // would keep its old position.
        ids.remove(id);
        ids.put(id, now + expires);
        String key = origin + ":" + id;
        order.remove(key);
        order.put(key, origin);
        // Per-origin cap: drops this origin's earliest ids and their global keys. With capacity 2
        // and ids a, b, then c, a is dropped.
        while (ids.size() > capacity) {
            String oldest = (String) ids.keySet().iterator().next();
            ids.remove(oldest);
            order.remove(origin + ":" + oldest);
        }
        // Global cap across all origins: drop the least recently remembered ids first.
        while (order.size() > 131072) {
            Map.Entry oldest = (Map.Entry) order.entrySet().iterator().next();
            String oldestOrigin = (String) oldest.getValue();
            // The id is recovered by cutting the known origin length plus one off the key, so
            // colons inside the id survive.
            String oldestID = ((String) oldest.getKey()).substring(oldestOrigin.length() + 1);
            order.remove(oldest.getKey());
            LinkedHashMap oldestIDs = (LinkedHashMap) origins.get(oldestOrigin);
            if (oldestIDs != null) {
                oldestIDs.remove(oldestID);
                if (oldestIDs.isEmpty()) {
                    origins.remove(oldestOrigin);
                }
            }
        }
    }

    private void expire(String origin, LinkedHashMap ids, long now) {
        Iterator<Map.Entry> iterator = ids.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = iterator.next();
            if ((Long) entry.getValue() > now) {
                break;
            }
            order.remove(origin + ":" + (String) entry.getKey());
            iterator.remove();
        }
    }

    void prune(long now) {
        origins.entrySet().removeIf(object -> {
            Map.Entry entry = (Map.Entry) object;
            expire((String) entry.getKey(), (LinkedHashMap) entry.getValue(), now);
            return ((LinkedHashMap) entry.getValue()).isEmpty();
        });
    }
}
