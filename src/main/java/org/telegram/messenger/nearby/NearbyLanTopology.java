package org.telegram.messenger.nearby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which LAN peers a node keeps links to. Every node derives the same graph from the same id set:
 * the sorted ids form a ring, and each node also links to the nodes {@code ceil(sqrt(n))} places
 * away on either side. The ring keeps the mesh connected; the chords cut the hop count to about
 * {@code 2 sqrt(n)}; a node has at most four links whatever the mesh size.
 */
final class NearbyLanTopology {
    private NearbyLanTopology() {
    }

    /** The peers {@code self} should link to among {@code ids} (which may include self). */
    static Set<String> select(String self, Set<String> ids) {
        List<String> ring = new ArrayList<>(ids);
        if (!ring.contains(self)) ring.add(self);
        Collections.sort(ring);
        int n = ring.size(), at = ring.indexOf(self);
        Set<String> selected = new HashSet<>();
        if (n <= 5) {
            selected.addAll(ring);
        } else {
            int chord = (int) Math.ceil(Math.sqrt(n));
            for (int step : new int[] {1, chord}) {
                selected.add(ring.get((at + step) % n));
                selected.add(ring.get(Math.floorMod(at - step, n)));
            }
        }
        selected.remove(self);
        return selected;
    }

    /** Announcement period by mesh size: 3 s up to 8 peers, then 250 ms more per peer, at most 30 s. */
    static long announceInterval(int knownPeers) {
        return Math.min(30_000L, 3_000L + 250L * Math.max(0, knownPeers - 8));
    }

    /** {@code intervalMs} moved by up to 20% either way, picked by {@code random}. */
    static long jitter(long intervalMs, long random) {
        long spread = intervalMs / 5;
        if (spread <= 0) return intervalMs;
        return intervalMs - spread + Math.floorMod(random, 2 * spread + 1);
    }
}
