package org.telegram.messenger.nearby;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.function.Predicate;

/**
 * Table of LAN peers learned from announcements, with dial back-off. A peer lives three of its
 * announcement intervals (at least 15 s) after it was last heard; a failed dial waits 1 s, then
 * twice as long after each further failure up to 60 s; a link that drops within 10 s counts as a
 * failure. Every entry is charged to the memory budget and the table refuses peers past its byte
 * allowance.
 */
final class NearbyLanDiscovery {
    static final long ENTRY_BYTES = 256, MIN_LIFETIME_MS = 15_000, MAX_BACKOFF_MS = 60_000,
            SHORT_LINK_MS = 10_000;

    /** What is known of one peer at the time it was last announced. */
    static final class Candidate {
        final String id;
        final InetAddress address;
        final int port;
        final boolean peerDials, topology, wantsSelf;

        Candidate(String id, InetAddress address, int port, boolean peerDials, boolean topology,
                boolean wantsSelf) {
            this.id = id; this.address = address; this.port = port;
            this.peerDials = peerDials; this.topology = topology; this.wantsSelf = wantsSelf;
        }
    }

    private static final class Entry {
        Candidate candidate;
        long expires, nextAttempt;
        int failures;
        boolean inFlight;
        final NearbyMemoryBudget.Ticket ticket;

        Entry(NearbyMemoryBudget.Ticket ticket) {
            this.ticket = ticket;
        }
    }

    private final String self;
    private final int maxEntries;
    private final LongFunction<NearbyMemoryBudget.Ticket> allocator;
    private final Map<String, Entry> peers = new HashMap<>();
    private long revision;
    private boolean closed;

    NearbyLanDiscovery(String self, long stateBudgetBytes,
            LongFunction<NearbyMemoryBudget.Ticket> allocator) {
        this.self = self;
        this.maxEntries = (int) Math.min(Integer.MAX_VALUE, stateBudgetBytes / ENTRY_BYTES);
        this.allocator = allocator;
    }

    /** Accepts exactly 16 lowercase hex characters, the shape of a mesh identity. */
    static boolean identity(String value) {
        if (value == null || value.length() != 16) return false;
        for (int i = 0; i < 16; i++) {
            char c = value.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /** One side dials: this one if the peer doesn't, else the one with the smaller id. */
    static boolean shouldDial(String self, String peer, boolean peerDials) {
        return !peerDials || self.compareTo(peer) < 0;
    }

    /** Unsigned lexicographic order; a proper prefix (or null) sorts first. */
    static int compare(byte[] a, byte[] b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 255) - (b[i] & 255);
            if (d != 0) return d;
        }
        return Integer.compare(a.length, b.length);
    }

    synchronized void observe(String id, InetAddress address, int port, boolean dials,
            boolean topology, boolean wantsSelf, long intervalMs, long now) {
        if (closed || !identity(id) || id.equals(self)) return;
        Entry entry = peers.get(id);
        if (entry == null) {
            if (peers.size() >= maxEntries) return;
            NearbyMemoryBudget.Ticket ticket = allocator.apply(ENTRY_BYTES);
            if (ticket == null) return;
            entry = new Entry(ticket);
            entry.nextAttempt = now;
            peers.put(id, entry);
            revision++;
        } else {
            Candidate old = entry.candidate;
            // A new address or port gets a fresh start: the old failures said nothing about it.
            if (!old.address.equals(address) || old.port != port) {
                entry.failures = 0;
                entry.nextAttempt = now;
            }
            if (old.topology != topology || old.wantsSelf != wantsSelf) revision++;
        }
        entry.candidate = new Candidate(id, address, port, dials, topology, wantsSelf);
        entry.expires = now + Math.max(MIN_LIFETIME_MS, 3 * Math.max(0, intervalMs));
    }

    /** Makes a peer due at once, as when it is pinned. */
    synchronized void promote(String id, long now) {
        Entry entry = peers.get(id);
        if (entry != null) {
            entry.failures = 0;
            entry.nextAttempt = now;
        }
    }

    /** Addresses may now route elsewhere: every peer gets a fresh start. */
    synchronized void networkChanged(long now) {
        for (Entry entry : peers.values()) {
            entry.failures = 0;
            entry.nextAttempt = now;
        }
        revision++;
    }

    List<Candidate> ready(long now, Predicate<Candidate> filter) {
        return ready(now, null, filter);
    }

    /** Live peers (among {@code ids} when given) due for a dial, not being dialed, and passing filter. */
    synchronized List<Candidate> ready(long now, Set<String> ids, Predicate<Candidate> filter) {
        expire(now);
        List<Candidate> result = new ArrayList<>();
        for (Entry entry : peers.values()) {
            if (!entry.inFlight && entry.nextAttempt <= now && (ids == null
                    || ids.contains(entry.candidate.id)) && filter.test(entry.candidate)) {
                result.add(entry.candidate);
            }
        }
        return result;
    }

    long nextAttempt(long now, Predicate<Candidate> filter) {
        return nextAttempt(now, null, filter);
    }

    /** The earliest time a matching peer is due, or {@code Long.MAX_VALUE}. */
    synchronized long nextAttempt(long now, Set<String> ids, Predicate<Candidate> filter) {
        expire(now);
        long next = Long.MAX_VALUE;
        for (Entry entry : peers.values()) {
            if (!entry.inFlight && entry.nextAttempt < next && (ids == null
                    || ids.contains(entry.candidate.id)) && filter.test(entry.candidate)) {
                next = entry.nextAttempt;
            }
        }
        return next;
    }

    synchronized void attempting(Candidate candidate) {
        Entry entry = peers.get(candidate.id);
        if (entry != null) entry.inFlight = true;
    }

    /** Ends a dial; a failure backs off only if the peer still has the address that was dialed. */
    synchronized void finished(Candidate candidate, boolean success, long now) {
        Entry entry = peers.get(candidate.id);
        if (entry == null) return;
        entry.inFlight = false;
        if (success) {
            entry.failures = 0;
            entry.nextAttempt = now;
        } else if (entry.candidate.address.equals(candidate.address)
                && entry.candidate.port == candidate.port) {
            backOff(entry, now);
        }
    }

    /** A link ended after {@code connectedMs}; a short-lived one backs off like a failed dial. */
    synchronized void disconnected(String id, long connectedMs, long now) {
        Entry entry = peers.get(id);
        if (entry == null) return;
        if (connectedMs < SHORT_LINK_MS) backOff(entry, now);
        else {
            entry.failures = 0;
            entry.nextAttempt = now;
        }
    }

    private static void backOff(Entry entry, long now) {
        entry.failures = Math.min(entry.failures + 1, 30);
        entry.nextAttempt = now + Math.min(MAX_BACKOFF_MS, 1000L << (entry.failures - 1));
    }

    /** Peers whose last announcement asked for a link to this node. */
    synchronized Set<String> requestedIdentities() {
        Set<String> result = new HashSet<>();
        for (Entry entry : peers.values()) if (entry.candidate.wantsSelf) result.add(entry.candidate.id);
        return result;
    }

    /** Peers that don't take part in topology selection and expect a link anyway. */
    synchronized Set<String> legacyIdentities() {
        Set<String> result = new HashSet<>();
        for (Entry entry : peers.values()) if (!entry.candidate.topology) result.add(entry.candidate.id);
        return result;
    }

    /** Changes whenever a peer appears, expires or changes its topology role. */
    synchronized long topologyRevision(long now) {
        expire(now);
        return revision;
    }

    /** Ids of live peers whose address lies in one of the network's subnets. */
    synchronized Set<String> identities(long now, NetworkSnapshot network) {
        expire(now);
        Set<String> result = new HashSet<>();
        for (Entry entry : peers.values()) {
            if (network.local(entry.candidate.address)) result.add(entry.candidate.id);
        }
        return result;
    }

    private void expire(long now) {
        for (Iterator<Entry> it = peers.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry.expires <= now && !entry.inFlight) {
                it.remove();
                entry.ticket.close();
                revision++;
            }
        }
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        for (Entry entry : peers.values()) entry.ticket.close();
        peers.clear();
    }

    /** An IPv4 subnet: an address and a prefix length. */
    static final class Subnet {
        final InetAddress address;
        final int prefix;

        Subnet(InetAddress address, int prefix) {
            this.address = address;
            this.prefix = Math.max(0, Math.min(prefix, address.getAddress().length * 8));
        }

        boolean contains(InetAddress other) {
            byte[] a = address.getAddress(), b = other == null ? null : other.getAddress();
            if (b == null || a.length != b.length) return false;
            for (int bit = 0; bit < prefix; bit++) {
                int mask = 0x80 >> (bit & 7);
                if ((a[bit >> 3] & mask) != (b[bit >> 3] & mask)) return false;
            }
            return true;
        }
    }

    /** Reads the current networks. */
    interface NetworkSource {
        NetworkSnapshot read() throws SocketException;
    }

    /** The up, non-loopback IPv4 interface addresses with their subnets and broadcasts. */
    static final class NetworkSnapshot {
        final String signature;
        final Set<InetAddress> addresses;
        final List<InetAddress> broadcasts;
        final List<Subnet> subnets;

        NetworkSnapshot(List<Subnet> subnets, List<InetAddress> broadcasts) {
            this.subnets = Collections.unmodifiableList(new ArrayList<>(subnets));
            this.broadcasts = Collections.unmodifiableList(new ArrayList<>(broadcasts));
            Set<InetAddress> addresses = new LinkedHashSet<>();
            StringBuilder signature = new StringBuilder();
            for (Subnet subnet : subnets) {
                addresses.add(subnet.address);
                signature.append(subnet.address.getHostAddress()).append('/').append(subnet.prefix).append(';');
            }
            this.addresses = Collections.unmodifiableSet(addresses);
            this.signature = signature.toString();
        }

        static NetworkSnapshot system() throws SocketException {
            List<Subnet> subnets = new ArrayList<>();
            List<InetAddress> broadcasts = new ArrayList<>();
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface face : interfaces) {
                if (!face.isUp() || face.isLoopback()) continue;
                for (InterfaceAddress item : face.getInterfaceAddresses()) {
                    if (!(item.getAddress() instanceof Inet4Address)) continue;
                    subnets.add(new Subnet(item.getAddress(), item.getNetworkPrefixLength()));
                    if (item.getBroadcast() != null) broadcasts.add(item.getBroadcast());
                }
            }
            return new NetworkSnapshot(subnets, broadcasts);
        }

        boolean local(InetAddress address) {
            for (Subnet subnet : subnets) if (subnet.contains(address)) return true;
            return false;
        }
    }

    /** Folds repeated requests into one pending run until it is consumed. */
    static final class Coalescer {
        private boolean pending, closed;

        /** True when this request must schedule the run; false if one is pending or closed. */
        synchronized boolean request() {
            if (closed || pending) return false;
            pending = true;
            return true;
        }

        /** True when a pending run should go ahead; clears the request. */
        synchronized boolean consume() {
            boolean run = pending && !closed;
            pending = false;
            return run;
        }

        synchronized void close() {
            closed = true;
            pending = false;
        }
    }
}
