package org.telegram.messenger.nearby;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Fan-out for a relayed packet that has no single usable route: every available public endpoint,
 * one per peer, except the endpoint and peer it was heard from.
 */
final class HybridRoutes {
    private HybridRoutes() {
    }

    /**
     * Available maps endpoint to peer. A peer reachable over several endpoints gets the packet once,
     * over its smallest endpoint id, so the answer is the same on every call.
     */
    static Set<String> fanout(Map<String, String> available, String heardEndpoint) {
        Set<String> targets = new LinkedHashSet<>();
        if (available == null || available.isEmpty()) return targets;
        String heardPeer = heardEndpoint == null ? null : available.get(heardEndpoint);
        Set<String> peers = new HashSet<>();
        for (Map.Entry<String, String> entry : new TreeMap<>(available).entrySet()) {
            String endpoint = entry.getKey();
            String peer = entry.getValue() == null || entry.getValue().isEmpty() ? endpoint : entry.getValue();
            if (endpoint.equals(heardEndpoint) || peer.equals(heardPeer) || !peers.add(peer)) continue;
            targets.add(endpoint);
        }
        return targets;
    }
}
