/*
 * Carries small encrypted datagrams straight between authorized peers on the local network over
 * one UDP socket. The socket's callback queues datagrams under a lock, and `drainReceived` later
 * processes them on the handler. `update` sets the local id, the keys and the direct set, and
 * peers are built lazily from them. `offer` swaps address candidates, ping (kind 1) and pong (kind
 * 2) packets pick a verified path and its RTT, and `send` splits payloads into 1,000-byte chunks
 * (kind 3). `receive` rebuilds the chunks through `MediaShards`, filters repeats through
 * `MediaReplayWindow` and passes them to `Receiver`, while `tick` expires state.
 */
package org.telegram.messenger.nearby;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Objects;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.nearby.media.MediaReplayWindow;
import org.telegram.messenger.nearby.media.MediaShards;

final class NearbyUdpLink implements AutoCloseable {

    /**
     * Datagrams passed in from the socket callback. Synchronizing on this deque also guards
     * `receiveScheduled`.
     */
    private final ArrayDeque<NearbyPhysicalUdp.Datagram> pending = new ArrayDeque<>();
    private final NearbyPhysicalUdp socket;
    private final Handler handler;
    private final Receiver receiver;
    /**
     * The lambda lets the shard assembler reserve memory from the shared REALTIME budget.
     */
    private final MediaShards assemblies =
            new MediaShards(bytes -> NearbyMemoryBudget.process()
                    .tryAcquire(bytes, NearbyMemoryBudget.Category.REALTIME));
    /**
     * Holds both per-packet ids and per-datagram ids (`from:id`), each kept for 15 s.
     */
    private final MediaReplayWindow replay = new MediaReplayWindow(new NearbyMediaResources(
            NearbyMemoryBudget.process(), NearbyMemoryBudget.Category.REALTIME));
    /**
     * Holds only ids that were direct and authorized when cached. `update` evicts any that stop
     * qualifying.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    // Peers with recent outgoing media, mapped to the time their grant expires.
    private final Map<String, Long> active = new HashMap<>();

    private String self = "";
    private Map<String, SecretKeySpec> authorizedKeys = Collections.emptyMap();
    private Set<String> direct = Collections.emptySet();
    /**
     * Seeded at random and shared by probe nonces and datagram ids, each taking the next value.
     */
    private long sequence;
    /**
     * These counters are volatile so other threads can read them, and `receive` and `write` update
     * them.
     */
    volatile long packets;
    volatile long receivedBytes;
    volatile long sentBytes;
    volatile long repaired;
    volatile long dropped;
    private volatile boolean closed;
    /**
     * True while a `drainReceived` run is posted, so a burst of datagrams causes only one post.
     */
    private boolean receiveScheduled;
    // Assembly drop total already added to dropped.
    private long assemblyDrops;

    NearbyUdpLink(Handler handler, Receiver receiver,
            NearbyLanBinding.Source bindings) throws IOException {
        this.sequence = new SecureRandom().nextLong();
        this.handler = handler;
        this.receiver = receiver;
        // Port 0 lets the system pick the port. Each datagram received enters through `enqueue`.
        socket = new NearbyPhysicalUdp(Objects.requireNonNull(bindings), 0, this::enqueue);
    }

    /**
     * Returns false without keeping the datagram when the link is closed or the handler refuses
     * the post.
     */
    private boolean enqueue(NearbyPhysicalUdp.Datagram datagram) {
        synchronized (pending) {
            if (closed) return false;
            pending.add(datagram);
            if (!receiveScheduled) {
                receiveScheduled = true;
                if (!handler.post(this::drainReceived)) {
                    receiveScheduled = false;
                    pending.remove(datagram);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Handles at most 32 datagrams per run and then posts itself again, so other handler work can
     * run in between. A datagram is skipped if its binding is stale or it waited 150 ms or more.
     * Each datagram is closed in `finally`, whether processed or not.
     */
    private void drainReceived() {
        for (int i = 0; i < 32; i++) {
            NearbyPhysicalUdp.Datagram datagram;
            synchronized (pending) {
                datagram = pending.poll();
                if (datagram == null) {
                    receiveScheduled = false;
                    return;
                }
            }
            try {
                if (!closed && socket.current(datagram.binding) &&
                        System.nanoTime() - datagram.receivedNanos < 150_000_000L) {
                    receive(datagram.binding, datagram.source, datagram.bytes());
                }
            } finally {
                datagram.close();
            }
        }
        // If the repost fails, the queued datagrams are closed, since nothing would drain them.
        synchronized (pending) {
            if (!handler.post(this::drainReceived)) {
                receiveScheduled = false;
                while (!pending.isEmpty()) pending.remove().close();
            }
        }
    }

    /**
     * A cached peer is evicted and closed once it leaves `direct`, loses its key, or its base key
     * bytes change. That releases its memory ticket and ends its active grant, and the next `peer`
     * call rebuilds it with the new key.
     */
    void update(String self, Map<String, SecretKeySpec> authorizedKeys, Set<String> direct) {
        this.self = self;
        this.authorizedKeys = authorizedKeys;
        this.direct = direct;
        Iterator<Map.Entry<String, Peer>> i = peers.entrySet().iterator();
        while (i.hasNext()) {
            var entry = i.next();
            SecretKeySpec key = authorizedKeys.get(entry.getKey());
            if (!direct.contains(entry.getKey()) || key == null ||
                    !Arrays.equals(entry.getValue().baseKey, key.getEncoded())) {
                active.remove(entry.getKey());
                entry.getValue().close();
                i.remove();
            }
        }
    }

    /**
     * Returns the cached peer, or else builds one only if the id is direct, authorized and not
     * blocked. Building charges 1,536 bytes to the budget. The hop key is SHA-256 over a fixed
     * label followed by the base key, which gives a 32-byte AES key. On an Exception the ticket or
     * the partial peer is released and null is returned, while an Error is rethrown.
     */
    private Peer peer(String peerId) {
        Peer cached = peers.get(peerId);
        if (cached != null) return cached;
        SecretKeySpec base = authorizedKeys.get(peerId);
        if (!direct.contains(peerId) || base == null || NearbySettings.blocked(peerId)) return null;
        NearbyMemoryBudget.Ticket ticket = NearbyMemoryBudget.process()
                .tryAcquire(1_536, NearbyMemoryBudget.Category.REALTIME);
        if (ticket == null) return null;
        Peer peer = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("tg-live-udp-hop-v1".getBytes(StandardCharsets.UTF_8));
            peer = new Peer();
            peer.credit = ticket;
            peer.baseKey = base.getEncoded();
            peer.key = new SecretKeySpec(digest.digest(peer.baseKey), "AES");
            peers.put(peerId, peer);
            return peer;
        } catch (Exception | Error error) {
            if (peer != null) peer.close();
            else ticket.close();
            if (error instanceof Error fatal) throw fatal;
            return null;
        }
    }

    /**
     * A verified path whose binding went stale is dropped, and `probe = 0` allows an immediate new
     * probe. Inbound sources on stale bindings are closed.
     */
    void networkChanged() {
        socket.refresh();
        for (Peer peer : peers.values()) {
            if (peer.binding != null && !socket.current(peer.binding)) {
                peer.address = null;
                peer.binding = null;
                peer.pong = 0;
                peer.probe = 0;
            }
            Iterator<Inbound> inbound = peer.inbound.values().iterator();
            while (inbound.hasNext()) {
                Inbound value = inbound.next();
                if (!socket.current(value.binding)) {
                    inbound.remove();
                    value.close();
                }
            }
        }
    }

    /**
     * Lists at most 8 distinct site-local addresses of the current bindings, together with the
     * socket's port.
     */
    JSONObject offer() throws JSONException {
        socket.refresh();
        JSONArray addresses = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (NearbyLanBinding.Binding binding : socket.bindings()) {
            String address = binding.localAddress.getHostAddress();
            if (binding.localAddress.isSiteLocalAddress() && addresses.length() < 8 && seen.add(address)) {
                addresses.put(address);
            }
        }
        return new JSONObject().put("port", socket.port()).put("ips", addresses);
    }

    /**
     * Port 0 with an empty `ips` array means the peer withdrew, so all path state is cleared.
     */
    void offer(String peerId, JSONObject value) {
        Peer peer = peer(peerId);
        if (peer == null || value == null) return;
        int port = value.optInt("port");
        JSONArray offered = value.optJSONArray("ips");
        if (port == 0 && offered != null && offered.length() == 0) {
            peer.candidates.clear();
            peer.address = null;
            peer.binding = null;
            peer.clearInbound();
            peer.pong = 0;
            return;
        }
        // Rejects, for example, port 80 or a list of 9 addresses.
        if (port < 1024 || port > 65_535 || offered == null || offered.length() > 8) return;
        ArrayList<InetSocketAddress> candidates = new ArrayList<>();
        for (int i = 0; i < offered.length(); i++) {
            try {
                String literal = offered.getString(i);
                // Only digits and dots of 7 to 15 characters are allowed. Entries that fail any
                // check are skipped silently.
                if (!literal.matches("[0-9.]{7,15}")) continue;
                InetAddress address = InetAddress.getByName(literal);
                if (address instanceof Inet4Address && address.isSiteLocalAddress() && localSubnet(address)) {
                    candidates.add(new InetSocketAddress(address, port));
                }
            } catch (Exception ignored) {}
        }
        // Candidates on any local interface are kept; the path is chosen by an authenticated ping.
        if (!candidates.equals(peer.candidates)) {
            peer.candidates.clear();
            peer.candidates.addAll(candidates);
            peer.address = null;
            peer.binding = null;
            peer.clearInbound();
            peer.pong = 0;
            peer.probe = 0;
        }
    }

    /**
     * True when some current binding can reach the address.
     */
    private boolean localSubnet(InetAddress address) {
        return socket.select(address) != null;
    }

    /**
     * Returns a live view of the map's keys, so later changes show through it.
     */
    Set<String> activePeers() {
        return active.keySet();
    }

    /**
     * Runs at most once per second per peer unless `probe` was reset to 0. A fresh nonce is sent
     * as 9 bytes (kind 1 plus the nonce) to every candidate.
     */
    private void probe(String peerId, Peer peer, long now) {
        // `&&` binds tighter than `||`, so this returns when there are no candidates, or when a
        // probe went out less than 1,000 ms ago.
        if (peer.candidates.isEmpty() || peer.probe != 0 && now - peer.probe < 1_000) return;
        peer.probe = now;
        peer.nonce = ++sequence;
        peer.bestProbeRtt = Long.MAX_VALUE;
        byte[] data = ByteBuffer.allocate(9).put((byte) 1).putLong(peer.nonce).array();
        for (InetSocketAddress address : peer.candidates) write(peerId, peer, address, data);
    }

    /**
     * Shards and inbound sources older than 3 s are expired. Peers still within their 10 s grant
     * are probed again to keep their path fresh.
     */
    void tick(long now) {
        assemblies.expire(now);
        replay.prune(now);
        for (Peer peer : peers.values()) {
            Iterator<Inbound> inbound = peer.inbound.values().iterator();
            while (inbound.hasNext()) {
                Inbound value = inbound.next();
                if (now - value.at >= 3_000 || !socket.current(value.binding)) {
                    inbound.remove();
                    value.close();
                }
            }
        }
        Iterator<Map.Entry<String, Long>> i = active.entrySet().iterator();
        while (i.hasNext()) {
            var entry = i.next();
            Peer peer = peers.get(entry.getKey());
            if (peer == null || now >= entry.getValue()) i.remove();
            else probe(entry.getKey(), peer, now);
        }
    }

    /**
     * Requires a verified path on a current binding and a pong within the last 3,000 ms.
     */
    boolean ready(String peerId) {
        Peer peer = peers.get(peerId);
        return peer != null && peer.address != null && socket.current(peer.binding) &&
                SystemClock.elapsedRealtime() - peer.pong < 3_000;
    }

    /**
     * Gives 10,000 when the path isn't ready.
     */
    double rtt(String peerId) {
        Peer peer = peers.get(peerId);
        return ready(peerId) ? peer.rtt : 10_000;
    }

    /**
     * Payloads over 24,576 bytes are refused. Each call extends the active grant by 10 s and may
     * probe. Until a pong verifies the path, it returns false, so the first sends to a fresh peer
     * fail.
     */
    boolean send(String peerId, byte[] plain, int rank) {
        Peer peer = peer(peerId);
        if (peer == null || plain.length > 24_576) return false;
        long now = SystemClock.elapsedRealtime();
        active.put(peerId, now + 10_000);
        probe(peerId, peer, now);
        if (!ready(peerId)) return false;
        long id = ++sequence;
        // Example: 2,500 bytes gives 3 chunks of 1,000, 1,000 and 500 bytes, each with a 21-byte
        // header (kind 1, id 8, index 4, count 4, size 4).
        int chunks = (plain.length + 999) / 1_000;
        // Rank 3 payloads with more than one chunk also get XOR parity over all chunks,
        // zero-padded to 1,000 bytes.
        byte[] parity = rank == 3 && chunks > 1 ? new byte[1_000] : null;
        for (int index = 0; index < chunks; index++) {
            int start = index * 1_000;
            int length = Math.min(1_000, plain.length - start);
            ByteBuffer data = ByteBuffer.allocate(21 + length).put((byte) 3)
                    .putLong(id).putInt(index).putInt(chunks).putInt(plain.length)
                    .put(plain, start, length);
            if (parity != null) {
                for (int i = 0; i < length; i++) parity[i] ^= plain[start + i];
            }
            // A failed chunk aborts the send, and the remaining chunks and the parity are not
            // sent.
            if (!write(peerId, peer, peer.binding, peer.address, data.array())) return false;
        }
        if (parity != null) {
            // Parity goes out as index == chunks with a full 1,000-byte body (1,021 bytes in all),
            // and its result is ignored.
            write(peerId, peer, peer.binding, peer.address, ByteBuffer.allocate(1_021).put((byte) 3)
                    .putLong(id).putInt(chunks).putInt(chunks).putInt(plain.length).put(parity).array());
        }
        return true;
    }

    /**
     * Uses whichever binding can reach the address, and fails when there is none.
     */
    private boolean write(String peerId, Peer peer, InetSocketAddress address, byte[] plain) {
        return write(peerId, peer, socket.select(address.getAddress()), address, plain);
    }

    /**
     * Wraps the payload in an encrypted `MeshPacket` under the hop key. If encryption throws,
     * `pong` is cleared, so `ready` stays false until a new pong arrives. A socket send that fails
     * leaves `pong` as it is.
     */
    private boolean write(String peerId, Peer peer, NearbyLanBinding.Binding binding,
            InetSocketAddress address, byte[] plain) {
        if (binding == null) return false;
        try {
            byte[] data = MeshPacket.encrypt(peer.key, self, peerId, 1, plain,
                    System.currentTimeMillis()).wire();
            if (!socket.send(binding, address, data)) return false;
            sentBytes += data.length;
            return true;
        } catch (Exception ignored) {
            peer.pong = 0;
            return false;
        }
    }

    /**
     * Refreshes the timestamp of a known source. A new source costs 192 bytes and is refused when
     * the budget is short. If the put throws, its ticket is released.
     */
    private boolean rememberInbound(Peer peer, NearbyLanBinding.Binding binding,
            InetSocketAddress address, long now) {
        InboundKey key = new InboundKey(address, binding);
        Inbound value = peer.inbound.get(key);
        if (value != null) {
            value.at = now;
            return true;
        }
        NearbyMemoryBudget.Ticket ticket = NearbyMemoryBudget.process()
                .tryAcquire(192, NearbyMemoryBudget.Category.REALTIME);
        if (ticket == null) return false;
        try {
            peer.inbound.put(key, new Inbound(binding, now, ticket));
            return true;
        } catch (RuntimeException | Error error) {
            ticket.close();
            throw error;
        }
    }

    /**
     * A packet is discarded unless its binding is current, its sender is a known peer, it is
     * addressed to `self`, its source is a candidate, and it has 0 hops and type 1. The replay
     * window is checked before decryption so repeats cost no crypto work. Only packets that
     * decrypt are remembered. Any exception, including from an IPv4-only `InboundKey`, drops the
     * packet.
     */
    private void receive(NearbyLanBinding.Binding binding, InetSocketAddress address, byte[] wire) {
        try {
            MeshPacket packet = MeshPacket.parse(wire, System.currentTimeMillis());
            Peer peer = peers.get(packet.from);
            long now = SystemClock.elapsedRealtime();
            if (!socket.current(binding) || peer == null || !self.equals(packet.to) ||
                    !peer.candidates.contains(address) ||
                    packet.hops != 0 || packet.type != 1 ||
                    replay.contains(packet.from, packet.id, now)) return;
            byte[] plain = packet.decrypt(peer.key, System.currentTimeMillis());
            if (!replay.remember(packet.from, packet.id, now, 15_000)) {
                dropped++;
                return;
            }
            receivedBytes += wire.length;
            ByteBuffer payload = ByteBuffer.wrap(plain);
            int kind = payload.get() & 0xff;
            // Ping: the source is recorded and the nonce is echoed back over the same binding and
            // address.
            if (kind == 1 && payload.remaining() == 8) {
                if (!rememberInbound(peer, binding, address, now)) {
                    dropped++;
                    return;
                }
                try {
                    byte[] pong = ByteBuffer.allocate(9).put((byte) 2).putLong(payload.getLong()).array();
                    write(packet.from, peer, binding, address, pong);
                } catch (Exception ignored) {}
            } else if (kind == 2 && payload.remaining() == 8) {
                long nonce = payload.getLong();
                long measured = now - peer.probe;
                // Since `measured` is arrival time minus probe time, later pongs are never
                // smaller. In effect, the first matching pong within a second sets the path.
                if (nonce == peer.nonce && measured < 1_000 && measured < peer.bestProbeRtt) {
                    peer.bestProbeRtt = measured;
                    peer.address = address;
                    peer.binding = binding;
                    peer.pong = now;
                    peer.rtt = measured;
                }
            } else if (kind == 3) {
                Inbound inbound = peer.inbound.get(new InboundKey(address, binding));
                // `ready` implies `peer.binding` is non-null before `same` is called.
                boolean verified = ready(packet.from) && peer.binding.same(binding);
                // Besides the verified path, a source that recently pinged on a current binding may deliver.
                boolean fallback = inbound != null && inbound.binding.same(binding) &&
                        socket.current(inbound.binding) && now - inbound.at < 3_000;
                if ((!verified && !fallback) || plain.length < 21) return;
                long id = payload.getLong();
                int total = payload.getInt();
                int chunks = payload.getInt();
                int size = payload.getInt();
                // `total` holds the chunk index. Example: size 2,500 needs chunks == 3, index 2
                // must carry 500 bytes, and index 3 (parity) must carry 1,000.
                if (size < 1 || size > 24_576 || chunks != (size + 999) / 1_000 ||
                        total < 0 || total > chunks || payload.remaining() !=
                        (total == chunks ? 1_000 : Math.min(1_000, size - total * 1_000))) return;
                // The `from:id` form keeps datagram ids apart from packet ids in the shared replay
                // window.
                String replayId = packet.from + ':' + id;
                if (replay.contains(packet.from, replayId, now)) return;
                // The binding key and generation in the assembly key keep shards from different
                // paths or binding generations apart. `output` is closed after the receiver
                // returns.
                try (MediaShards.Output output = assemblies.offerOwned(replayId + '/' + binding.key +
                        '/' + binding.generation, total, chunks, size, plain,
                        payload.position(), payload.remaining(), now)) {
                    repaired = assemblies.repaired;
                    // Only the growth since the last call is added, so each assembly drop is
                    // counted once.
                    long assemblyTotal = assemblies.expired + assemblies.refused;
                    dropped += assemblyTotal - assemblyDrops;
                    assemblyDrops = assemblyTotal;
                    if (output != null) {
                        // Remember the completed datagram so a repeat is not delivered twice.
                        if (!replay.remember(packet.from, replayId, now, 15_000)) {
                            dropped++;
                            return;
                        }
                        packets++;
                        receiver.receive(packet.from, output.bytes());
                    }
                }
            }
        } catch (Exception ignored) {
            // Ignore malformed untrusted LAN traffic.
        }
    }

    boolean isClosed() {
        return closed || socket.isClosed();
    }

    @Override
    public void close() {
        // Set first so `enqueue` refuses datagrams that arrive while the socket closes. Queued
        // datagrams, shards, the replay window and peer tickets are released afterwards.
        closed = true;
        socket.close();
        synchronized (pending) {
            while (!pending.isEmpty()) pending.remove().close();
        }
        assemblies.clear();
        replay.close();
        for (Peer peer : peers.values()) peer.close();
        peers.clear();
        active.clear();
        authorizedKeys = Collections.emptyMap();
        direct = Collections.emptySet();
    }

    /**
     * Times here are `elapsedRealtime` milliseconds. `credit` is the 1,536-byte ticket from
     * `peer`.
     */
    private static final class Peer implements AutoCloseable {
        SecretKeySpec key;
        byte[] baseKey;
        NearbyMemoryBudget.Ticket credit;
        final List<InetSocketAddress> candidates = new ArrayList<>();
        InetSocketAddress address;
        NearbyLanBinding.Binding binding;
        /**
         * Ordered by `InboundKey.compareTo`.
         */
        final Map<InboundKey, Inbound> inbound = new TreeMap<>();
        long nonce;
        long probe;
        long pong;
        long bestProbeRtt;
        /**
         * Before the first pong this is 1,000, but `rtt()` reports only measured values.
         */
        double rtt = 1_000;

        void clearInbound() {
            for (Inbound value : inbound.values()) value.close();
            inbound.clear();
        }

        @Override
        public void close() {
            clearInbound();
            // Zeroes the base key copy before it is dropped.
            if (baseKey != null) Arrays.fill(baseKey, (byte) 0);
            baseKey = null;
            key = null;
            candidates.clear();
            if (credit != null) {
                credit.close();
                credit = null;
            }
        }
    }

    private static final class InboundKey implements Comparable<InboundKey> {
        final long address;
        final int port;
        final String bindingKey;
        final long generation;

        InboundKey(InetSocketAddress source, NearbyLanBinding.Binding binding) {
            byte[] value = source.getAddress().getAddress();
            if (value.length != 4) throw new IllegalArgumentException("UDP IPv4 source");
            address = (value[0] & 0xffL) << 24 | (value[1] & 0xffL) << 16 |
                    (value[2] & 0xffL) << 8 | (value[3] & 0xffL);
            port = source.getPort();
            bindingKey = binding.key;
            generation = binding.generation;
        }

        @Override
        public int compareTo(InboundKey other) {
            int result = Long.compare(address, other.address);
            if (result != 0) return result;
            result = Integer.compare(port, other.port);
            if (result != 0) return result;
            result = bindingKey.compareTo(other.bindingKey);
            return result != 0 ? result : Long.compare(generation, other.generation);
        }
    }

    /**
     * Holds a 192-byte ticket, which `close` returns.
     */
    private static final class Inbound implements AutoCloseable {
        final NearbyLanBinding.Binding binding;
        long at;
        final NearbyMemoryBudget.Ticket credit;

        Inbound(NearbyLanBinding.Binding binding, long at,
                NearbyMemoryBudget.Ticket credit) {
            this.binding = binding;
            this.at = at;
            this.credit = credit;
        }

        @Override
        public void close() {
            credit.close();
        }
    }

    interface Receiver {
        void receive(String from, byte[] plain);
    }
}
