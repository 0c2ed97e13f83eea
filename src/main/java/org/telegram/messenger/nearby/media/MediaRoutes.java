package org.telegram.messenger.nearby.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiPredicate;

/**
 * Cost-based multi-hop routes for relayed media. Neighbours advertise paths to destinations and
 * probe replies teach single paths; a route's cost is the neighbour's path cost plus the link cost
 * of reaching that neighbour, which transfer samples keep up to date (latency, loss, throughput).
 * Routes live 15 s unless renewed, and every stored route and link record holds a resource credit.
 */
public final class MediaRoutes {
    private static final long TTL = 15_000L;
    private static final double MAX_COST = 10_000d;
    private static final int MAX_NODES = 33;

    /** Nodes run from the first hop (or this node, for paths handed out) to the destination. */
    public static final class Path {
        public final List<String> nodes;
        public final double cost;

        public Path(List<String> nodes, double cost) {
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.cost = cost;
        }
    }

    private static final class Route {
        final Path path;
        final long at;
        final MediaResources.Credit credit;

        Route(Path path, long at, MediaResources.Credit credit) {
            this.path = path;
            this.at = at;
            this.credit = credit;
        }
    }

    private static final class Health {
        final MediaResources.Credit credit;
        double latency = 40d;
        double loss;
        /** Bytes per ms of successful transfers; 0 until measured. */
        double rate;
        boolean measured;

        Health(MediaResources.Credit credit) {
            this.credit = credit;
        }

        /** A loss rate of 1 adds 1000, as a link in backoff does in MediaLinkHealth. */
        double cost(int bytes) {
            return latency + loss * 1_000d + (rate > 0 ? bytes / rate : 0d);
        }
    }

    private final MediaResources resources;
    private final Map<String, Map<String, Route>> advertised = new HashMap<>();
    private final Map<String, Map<String, Route>> learned = new HashMap<>();
    private final Map<String, Health> health = new HashMap<>();
    /** Last next hop chosen per destination, kept until a clearly cheaper one appears. */
    private final Map<String, String> chosen = new HashMap<>();
    private String self = "";
    private Set<String> neighbours = Collections.emptySet();
    private Map<String, Set<String>> snapshot = Collections.emptyMap();
    private long visits;

    public MediaRoutes(MediaResources resources) {
        this.resources = resources;
    }

    /**
     * Destination to the set of neighbours that currently lead there. The same instance comes back
     * while nothing changed, so callers may compare by reference.
     */
    public synchronized Map<String, Set<String>> nextHopSnapshot(long now) {
        Map<String, Set<String>> next = new TreeMap<>();
        for (String peer : neighbours) next.computeIfAbsent(peer, ignored -> new TreeSet<>()).add(peer);
        collectHops(advertised, next, now);
        collectHops(learned, next, now);
        if (!next.equals(snapshot)) {
            for (Map.Entry<String, Set<String>> entry : next.entrySet()) {
                entry.setValue(Collections.unmodifiableSet(entry.getValue()));
            }
            snapshot = Collections.unmodifiableMap(next);
        }
        return snapshot;
    }

    private void collectHops(Map<String, Map<String, Route>> source, Map<String, Set<String>> into,
            long now) {
        for (Map.Entry<String, Map<String, Route>> peer : source.entrySet()) {
            for (Map.Entry<String, Route> route : peer.getValue().entrySet()) {
                if (usable(route.getValue(), null, now)) {
                    into.computeIfAbsent(route.getKey(), ignored -> new TreeSet<>()).add(peer.getKey());
                }
            }
        }
    }

    /** Forgets every route, neighbour and sample, and returns every credit. */
    public synchronized void clear() {
        closeAll(advertised);
        closeAll(learned);
        for (Health record : health.values()) record.credit.close();
        health.clear();
        chosen.clear();
        neighbours = Collections.emptySet();
        snapshot = Collections.emptyMap();
    }

    /** Drops probe-learned routes whose (neighbour, destination) the predicate no longer allows. */
    public synchronized void retainLearned(BiPredicate<String, String> keep) {
        for (Iterator<Map.Entry<String, Map<String, Route>>> peers = learned.entrySet().iterator();
                peers.hasNext(); ) {
            Map.Entry<String, Map<String, Route>> peer = peers.next();
            for (Iterator<Map.Entry<String, Route>> routes = peer.getValue().entrySet().iterator();
                    routes.hasNext(); ) {
                Map.Entry<String, Route> route = routes.next();
                if (!keep.test(peer.getKey(), route.getKey())) {
                    route.getValue().credit.close();
                    routes.remove();
                }
            }
            if (peer.getValue().isEmpty()) peers.remove();
        }
    }

    /** Sets this node's id and its direct peers; everything learned through other peers goes. */
    public synchronized void neighbours(String self, Set<String> directPeers) {
        this.self = self == null ? "" : self;
        neighbours = directPeers == null ? Collections.emptySet() : new HashSet<>(directPeers);
        dropNonNeighbours(advertised);
        dropNonNeighbours(learned);
        for (Iterator<Map.Entry<String, Health>> iterator = health.entrySet().iterator();
                iterator.hasNext(); ) {
            Map.Entry<String, Health> entry = iterator.next();
            if (!neighbours.contains(entry.getKey())) {
                entry.getValue().credit.close();
                iterator.remove();
            }
        }
        chosen.values().retainAll(neighbours);
    }

    /**
     * The neighbour to send a packet for destination through, never the one it was heard from, or
     * null when no route is known. A previous choice stays unless another costs clearly less.
     */
    public synchronized String choose(String destination, String heardPeer, int bytes, long now) {
        if (destination == null || destination.isEmpty() || destination.equals(self)) return null;
        String best = null, previous = chosen.get(destination);
        double bestCost = Double.MAX_VALUE, previousCost = Double.MAX_VALUE;
        for (String peer : neighbours) {
            if (peer.equals(heardPeer)) continue;
            Path route = route(peer, destination, heardPeer, now);
            if (route == null) continue;
            double cost = link(peer).cost(bytes) + route.cost;
            if (peer.equals(previous)) previousCost = cost;
            if (best == null || cost < bestCost || cost == bestCost && peer.compareTo(best) < 0) {
                best = peer;
                bestCost = cost;
            }
        }
        // As in the lane's endpoint choice: against a cost of 100 a newcomer must cost under 55.
        if (best != null && previousCost != Double.MAX_VALUE && !best.equals(previous)
                && !(bestCost + 20 < previousCost * 0.75)) {
            best = previous;
        }
        // A choice forced by skipping the peer a packet came from does not replace the remembered one.
        if (previous == null || !previous.equals(heardPeer)) {
            if (best == null) chosen.remove(destination);
            else chosen.put(destination, best);
        }
        return best;
    }

    /** Stores a probe reply's path from peer to destination; false if invalid or not charged. */
    public synchronized boolean learn(String peer, String destination, Path path, long now) {
        if (!neighbours.contains(peer) || !valid(peer, destination, path)) return false;
        MediaResources.Credit credit = resources.tryAcquire(charge(path));
        if (credit == null) return false;
        Route old = learned.computeIfAbsent(peer, ignored -> new HashMap<>())
                .put(destination, new Route(path, now, credit));
        if (old != null) old.credit.close();
        return true;
    }

    /**
     * The cheapest path from this node to destination that avoids excludePeer, nodes starting with
     * this node and cost including the first link; null when there is none.
     */
    public synchronized Path path(String destination, String excludePeer, long now) {
        if (self.isEmpty() || destination == null || destination.isEmpty()) return null;
        if (destination.equals(self)) return new Path(Collections.singletonList(self), 0d);
        Path best = null;
        String bestPeer = null;
        double bestCost = Double.MAX_VALUE;
        for (String peer : neighbours) {
            if (peer.equals(excludePeer)) continue;
            Path route = route(peer, destination, excludePeer, now);
            if (route == null || route.nodes.size() >= MAX_NODES) continue;
            double cost = link(peer).cost(0) + route.cost;
            if (best == null || cost < bestCost || cost == bestCost && peer.compareTo(bestPeer) < 0) {
                best = route;
                bestPeer = peer;
                bestCost = cost;
            }
        }
        if (best == null) return null;
        List<String> nodes = new ArrayList<>(best.nodes.size() + 1);
        nodes.add(self);
        nodes.addAll(best.nodes);
        return new Path(nodes, Math.min(MAX_COST, bestCost));
    }

    /**
     * Replaces what peer advertised with paths (destination to path from peer). A peer that does
     * not relay only counts as a route to itself. True when a destination or path is new.
     */
    public synchronized boolean advertise(String peer, boolean relay, Map<String, Path> paths, long now) {
        if (!neighbours.contains(peer)) return false;
        Map<String, Route> old = advertised.remove(peer);
        if (old == null) old = Collections.emptyMap();
        Map<String, Route> fresh = new HashMap<>();
        boolean changed = false;
        try {
            for (Map.Entry<String, Path> entry : paths.entrySet()) {
                String destination = entry.getKey();
                Path path = entry.getValue();
                if (destination == null || destination.equals(self) || !relay && !destination.equals(peer)
                        || !valid(peer, destination, path)) {
                    continue;
                }
                Route previous = old.get(destination);
                MediaResources.Credit credit = resources.tryAcquire(charge(path));
                if (credit == null) continue;
                fresh.put(destination, new Route(path, now, credit));
                if (previous == null || !previous.path.nodes.equals(path.nodes)) changed = true;
            }
        } finally {
            for (Route route : old.values()) route.credit.close();
            if (!fresh.isEmpty()) advertised.put(peer, fresh);
        }
        return changed;
    }

    /** Drops routes not renewed for 15 s and choices that no longer lead anywhere. */
    public synchronized void prune(long now) {
        expire(advertised, now);
        expire(learned, now);
        chosen.entrySet().removeIf(entry -> route(entry.getValue(), entry.getKey(), null, now) == null);
    }

    /** One finished transfer to a neighbour: its bytes, round trip and whether it arrived. */
    public synchronized void sample(String peer, int bytes, long rttMs, boolean ok) {
        if (peer == null || !neighbours.contains(peer)) return;
        Health record = health.get(peer);
        if (record == null) {
            MediaResources.Credit credit = resources.tryAcquire(256L + peer.length() * 2L);
            if (credit == null) return;
            record = new Health(credit);
            health.put(peer, record);
        }
        record.loss = record.loss * 0.75 + (ok ? 0d : 0.25);
        if (!ok) return;
        long rtt = Math.max(1L, rttMs);
        // The first success replaces the defaults; later ones blend 0.8 old with 0.2 new.
        double rate = Math.max(0, bytes) / (double) rtt;
        record.latency = record.measured ? record.latency * 0.8 + rtt * 0.2 : rtt;
        record.rate = record.measured ? record.rate * 0.8 + rate * 0.2 : rate;
        record.measured = true;
    }

    /** How many candidate routes choose and path have weighed so far. */
    public synchronized long candidateVisits() {
        return visits;
    }

    /**
     * The cheaper live route from peer to destination that avoids this node and avoid; a direct
     * neighbour is its own route at cost 0.
     */
    private Path route(String peer, String destination, String avoid, long now) {
        if (!neighbours.contains(peer)) return null;
        visits++;
        if (peer.equals(destination)) return new Path(Collections.singletonList(peer), 0d);
        Path best = null;
        for (Map<String, Map<String, Route>> source : List.of(advertised, learned)) {
            Map<String, Route> routes = source.get(peer);
            Route route = routes == null ? null : routes.get(destination);
            if (usable(route, avoid, now) && (best == null || route.path.cost < best.cost)) {
                best = route.path;
            }
        }
        return best;
    }

    private boolean usable(Route route, String avoid, long now) {
        return route != null && now - route.at <= TTL && !route.path.nodes.contains(self)
                && (avoid == null || !route.path.nodes.contains(avoid));
    }

    private Health link(String peer) {
        Health record = health.get(peer);
        return record == null ? DEFAULT_HEALTH : record;
    }

    private static final Health DEFAULT_HEALTH = new Health(null);

    private boolean valid(String peer, String destination, Path path) {
        if (path == null || destination == null || path.nodes.isEmpty() || path.nodes.size() > MAX_NODES
                || !Double.isFinite(path.cost) || path.cost < 0 || path.cost > MAX_COST) {
            return false;
        }
        return path.nodes.get(0).equals(peer) && path.nodes.get(path.nodes.size() - 1).equals(destination)
                && !path.nodes.contains(self) && new HashSet<>(path.nodes).size() == path.nodes.size();
    }

    private static long charge(Path path) {
        return 192L + path.nodes.size() * 64L;
    }

    private void dropNonNeighbours(Map<String, Map<String, Route>> source) {
        for (Iterator<Map.Entry<String, Map<String, Route>>> peers = source.entrySet().iterator();
                peers.hasNext(); ) {
            Map.Entry<String, Map<String, Route>> peer = peers.next();
            if (!neighbours.contains(peer.getKey())) {
                for (Route route : peer.getValue().values()) route.credit.close();
                peers.remove();
            }
        }
    }

    private void expire(Map<String, Map<String, Route>> source, long now) {
        for (Iterator<Map<String, Route>> peers = source.values().iterator(); peers.hasNext(); ) {
            Map<String, Route> routes = peers.next();
            for (Iterator<Route> iterator = routes.values().iterator(); iterator.hasNext(); ) {
                Route route = iterator.next();
                if (now - route.at > TTL) {
                    route.credit.close();
                    iterator.remove();
                }
            }
            if (routes.isEmpty()) peers.remove();
        }
    }

    private static void closeAll(Map<String, Map<String, Route>> source) {
        for (Map<String, Route> routes : source.values()) {
            for (Route route : routes.values()) route.credit.close();
        }
        source.clear();
    }
}
