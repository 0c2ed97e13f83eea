/*
 * Keeps one non-blocking UDP socket for each current LAN binding reported by the source, all on
 * one shared port, and moves datagrams in and out of those sockets under a memory budget. refresh
 * or reconcile opens sockets for new bindings and closes those no longer current, while send and
 * broadcast write through the matching socket. A daemon reader thread, started only when a
 * receiver is given, waits on the selector and hands each copied datagram to the receiver. The
 * instance, each socket and each received datagram hold a budget ticket that is released when they
 * close, and close tears everything down from any thread, the reader included.
 */
package org.telegram.messenger.nearby;

import java.util.Collections;
import java.util.Objects;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;

/**
 * The channel map and port are guarded by the instance lock, while closed is volatile so the
 * reader thread and the unlocked queries can check it without taking the lock.
 */
final class NearbyPhysicalUdp implements AutoCloseable {
    private final NearbyMemoryBudget.Ticket base;
    private final NearbyMemoryBudget memory;
    private final NearbyLanBinding.Source source;
    private final Receiver receiver;
    private final Selector selector;
    private final Thread reader;
    /**
     * Keyed by binding.key, so a binding gets at most one socket.
     */
    private final Map<Object, Channel> channels = new LinkedHashMap<>();
    /**
     * Counted down once when selector and base ticket are released, so a second close caller can
     * wait for teardown started by another thread.
     */
    private final CountDownLatch closeComplete = new CountDownLatch(1);
    /**
     * Starts as the requested port and, when that is 0, becomes the ephemeral port of the first
     * successful bind so later bindings reuse it.
     */
    private int port;
    private volatile boolean closed;

    /**
     * Diagnostic counters that are only incremented, never reset.
     */
    volatile long bindFailures;
    volatile long received;
    volatile long sent;
    volatile long sendRefusals;
    volatile long staleDrops;
    volatile long creditRefusals;

    /**
     * Returning true hands ownership of the datagram to the receiver, which must close it; on
     * false or an exception the reader closes it and frees its credit.
     */
    interface Receiver {
        boolean receive(Datagram datagram);
    }

    /**
     * Holds the copied payload together with the budget ticket that pays for it.
     */
    static final class Datagram implements AutoCloseable {
        final NearbyLanBinding.Binding binding;
        final InetSocketAddress source;
        private byte[] bytes;
        final long receivedNanos;
        private NearbyMemoryBudget.Ticket credit;

        Datagram(NearbyLanBinding.Binding binding, InetSocketAddress source, byte[] bytes, long receivedNanos, NearbyMemoryBudget.Ticket credit) {
            this.binding = binding;
            this.source = source;
            this.bytes = bytes;
            this.receivedNanos = receivedNanos;
            this.credit = credit;
        }

        /**
         * Fails once the datagram is closed, so released memory is never read through a stale
         * reference.
         */
        byte[] bytes() {
            byte[] bytes = this.bytes;
            if (bytes == null) {
                throw new IllegalStateException("UDP datagram released");
            }
            return bytes;
        }

        @Override
        public void close() {
            NearbyMemoryBudget.Ticket ticket = credit;
            credit = null;
            bytes = null;
            if (ticket != null) ticket.close();
        }
    }

    NearbyPhysicalUdp(NearbyLanBinding.Source source, int requestedPort, Receiver receiver) throws IOException {
        this(source, requestedPort, receiver, NearbyMemoryBudget.process());
    }

    NearbyPhysicalUdp(NearbyLanBinding.Source source, int requestedPort, Receiver receiver, NearbyMemoryBudget memory) throws IOException {
        this(source, requestedPort, receiver, memory, task -> new Thread(task, "tg-physical-udp"));
    }

    /**
     * The base ticket is taken first and released on every failure path; a failure after the
     * selector exists rolls back channels by hand, while a failure starting the thread goes
     * through close.
     */
    NearbyPhysicalUdp(NearbyLanBinding.Source source, int requestedPort, Receiver receiver, NearbyMemoryBudget memory, ThreadFactory factory) throws IOException {
        Objects.requireNonNull(factory);
        this.source = Objects.requireNonNull(source);
        this.memory = Objects.requireNonNull(memory);
        port = requestedPort;
        this.receiver = receiver;
        base = memory.tryAcquire(2012L, NearbyMemoryBudget.Category.REALTIME);
        if (base == null) throw new IOException("physical UDP base admission");
        Selector s = null;
        try {
            s = Selector.open();
            selector = s;
            refresh();
        } catch (IOException | RuntimeException | Error e) {
            for (Channel channel : channels.values()) channel.close();
            channels.clear();
            if (s != null) try { s.close(); } catch (IOException ignored) {}
            base.close();
            throw e;
        }
        try {
            Thread created = null;
            // Without a receiver there is no reader and channels are never registered with the
            // selector, so the instance can only send.
            if (receiver != null) {
                created = factory.newThread(this::read);
                Objects.requireNonNull(created);
            }
            reader = created;
            if (reader != null) {
                reader.setDaemon(true);
                reader.start();
            }
        } catch (RuntimeException | Error e) {
            close();
            throw e;
        }
    }

    synchronized void refresh() {
        if (closed) return;
        // Lets the source rescan its bindings before the channel set is matched against them.
        source.refresh();
        reconcile();
    }

    synchronized void reconcile() {
        if (closed) return;
        // Kicks the reader out of select so it blocks on this lock instead, which lets register
        // below proceed.
        selector.wakeup();
        Iterator<Channel> existing = channels.values().iterator();
        while (existing.hasNext()) {
            Channel channel = existing.next();
            // Bindings the source no longer treats as current lose their socket and its credit.
            if (!source.current(channel.binding)) {
                existing.remove();
                channel.close();
            }
        }
        for (NearbyLanBinding.Subnet subnet : source.snapshot()) {
            NearbyLanBinding.Binding binding = subnet.binding;
            if (channels.containsKey(binding.key)) continue;
            // Each socket costs its own ticket; when the budget refuses, that binding is skipped
            // until a later reconcile.
            NearbyMemoryBudget.Ticket credit = memory.tryAcquire(384L, NearbyMemoryBudget.Category.REALTIME);
            if (credit == null) {
                creditRefusals++;
                continue;
            }
            DatagramChannel datagram = null;
            try {
                datagram = DatagramChannel.open();
                datagram.configureBlocking(false);
                DatagramSocket socket = datagram.socket();
                // Both options are set before bind, because bind fixes the socket's address and
                // port.
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                source.bindDatagram(socket, binding);
                socket.bind(new InetSocketAddress(binding.localAddress, port));
                // The binding may have gone stale while the socket was being set up, so it is
                // rejected rather than registered.
                if (!source.current(binding)) throw new IOException("binding changed while opening UDP");
                Channel channel = new Channel(binding, datagram, credit);
                if (receiver != null) datagram.register(selector, SelectionKey.OP_READ, channel);
                channels.put(binding.key, channel);
                // Example: requested port 0, first socket gets 50123, so every later binding binds
                // 50123 too.
                if (port == 0) port = socket.getLocalPort();
            } catch (IOException | RuntimeException | Error e) {
                bindFailures++;
                if (datagram != null) try { datagram.close(); } catch (IOException ignored) {}
                credit.close();
                // An IOException or RuntimeException only counts a bind failure and moves to the
                // next subnet, but an Error still propagates after cleanup.
                if (e instanceof Error) throw (Error) e;
            }
        }
        // Makes a select that started meanwhile return, so the reader loops and waits on the newly
        // registered keys.
        selector.wakeup();
    }

    synchronized int port() {
        // Reports 0 while no socket is open, even if a port was fixed earlier.
        return channels.isEmpty() ? 0 : port;
    }

    synchronized List<NearbyLanBinding.Binding> bindings() {
        ArrayList<NearbyLanBinding.Binding> result = new ArrayList<>();
        for (Channel channel : channels.values()) {
            // Filters out channels whose binding went stale but has not yet been removed by a
            // reconcile.
            if (source.current(channel.binding)) result.add(channel.binding);
        }
        return Collections.unmodifiableList(result);
    }

    boolean isClosed() {
        return closed;
    }

    boolean current(NearbyLanBinding.Binding binding) {
        return !closed && source.current(binding);
    }

    synchronized NearbyLanBinding.Binding select(InetAddress destination) {
        NearbyLanBinding.Binding binding = source.selectDatagram(destination);
        // Returns a binding only when the source picks one that is still current and already has
        // an open socket here; otherwise null.
        return binding != null && source.current(binding) && channels.containsKey(binding.key) ? binding : null;
    }

    synchronized boolean send(NearbyLanBinding.Binding binding, InetSocketAddress destination, byte[] packet) {
        if (closed || !source.current(binding)) {
            sendRefusals++;
            return false;
        }
        Channel channel = channels.get(binding.key);
        if (channel == null) {
            sendRefusals++;
            return false;
        }
        try {
            // A non-blocking send can write nothing when the socket buffer is full, so only a
            // full-length write counts as sent and anything else is a refusal.
            if (channel.socket.send(ByteBuffer.wrap(packet), destination) == packet.length) {
                sent++;
                return true;
            }
        } catch (IOException | RuntimeException ignored) {}
        sendRefusals++;
        return false;
    }

    synchronized int broadcast(byte[] packet, int port) {
        int delivered = 0;
        // Sends up to two copies per current subnet, counting each accepted send in the returned
        // total.
        for (NearbyLanBinding.Subnet subnet : source.snapshot()) {
            NearbyLanBinding.Binding binding = subnet.binding;
            if (!source.current(binding)) continue;
            try {
                byte[] address = binding.localAddress.getAddress();
                int prefix = subnet.subnet.prefix;
                byte[] directed = address.clone();
                for (int bit = prefix; bit < 32; ++bit) {
                    directed[bit / 8] |= 1 << 7 - bit % 8;
                }
                InetAddress destination = InetAddress.getByAddress(directed);
                if (send(binding, new InetSocketAddress(destination, port), packet)) delivered++;
                // Also sends to the limited broadcast address, unless the directed address already
                // equals it, so no copy is sent twice.
                if (!destination.getHostAddress().equals("255.255.255.255") && send(binding, new InetSocketAddress(InetAddress.getByName("255.255.255.255"), port), packet)) {
                    delivered++;
                }
            } catch (IOException ignored) {
            }
        }
        return delivered;
    }

    private void read() {
        // One buffer is reused for every receive; payloads are copied out before delivery.
        ByteBuffer buffer = ByteBuffer.allocate(1500);
        try {
            while (!closed) {
                selector.select();
                // Waits out any reconcile in progress, so register never blocks behind a select.
                synchronized (this) {
                    if (closed) return;
                }
                Iterator<SelectionKey> selected = selector.selectedKeys().iterator();
                while (selected.hasNext() && !closed) {
                    SelectionKey key = selected.next();
                    selected.remove();
                    if (!key.isValid()) continue;
                    Channel channel = (Channel) key.attachment();
                    // At most 32 datagrams are read per key per wakeup, so one busy socket cannot
                    // hold the reader away from the others.
                    for (int drained = 0; drained < 32 && !closed; ++drained) {
                        buffer.clear();
                        SocketAddress source;
                        try {
                            source = channel.socket.receive(buffer);
                            // A non-blocking receive returns null when nothing is queued, which
                            // ends draining for this key.
                            if (source == null) break;
                        } catch (IOException | CancelledKeyException ignored) {
                            break;
                        }
                        // Datagrams that arrive on a binding gone stale are read off the socket
                        // and discarded, before any credit is taken.
                        if (!this.source.current(channel.binding)) {
                            staleDrops++;
                            continue;
                        }
                        int size = buffer.position();
                        // A datagram that fills the whole buffer may have been truncated.
                        if (size == 1500) continue;
                        // Credit covers the payload plus 128 bytes, e.g. a 200-byte datagram asks
                        // for 328.
                        NearbyMemoryBudget.Ticket credit = memory.tryAcquire((long) size + 128L, NearbyMemoryBudget.Category.REALTIME);
                        if (credit == null) {
                            synchronized (this) {
                                creditRefusals++;
                            }
                            continue;
                        }
                        Datagram datagram = null;
                        boolean delivered = false;
                        try {
                            byte[] bytes = new byte[size];
                            buffer.flip();
                            buffer.get(bytes);
                            datagram = new Datagram(channel.binding, (InetSocketAddress) source, bytes, System.nanoTime(), credit);
                            // Rechecked after the copy, since the binding can go stale between
                            // receive and delivery; continue still runs the finally that closes
                            // the datagram.
                            if (!this.source.current(channel.binding)) {
                                staleDrops++;
                                continue;
                            }
                            received++;
                            delivered = receiver.receive(datagram);
                        } catch (RuntimeException ignored) {
                        } finally {
                            // An accepted datagram is owned by the receiver from here on.
                            if (!delivered) {
                                if (datagram != null) datagram.close();
                                else credit.close();
                            }
                        }
                    }
                }
            }
        } catch (IOException | ClosedSelectorException ignored) {
        } finally {
            // Any exit of the reader, including a closed selector, shuts the whole instance down.
            close();
        }
    }

    @Override
    public void close() {
        // True means another call already set closed, so this caller must not repeat the teardown.
        boolean ownCleanup;
        synchronized (this) {
            ownCleanup = closed;
            if (!closed) {
                closed = true;
                selector.wakeup();
                for (Channel channel : channels.values()) channel.close();
                channels.clear();
            }
        }
        // The reader calling close after another thread began closing returns at once, because
        // that thread is joining it.
        if (ownCleanup && Thread.currentThread() == reader) return;
        boolean interrupted = false;
        try {
            // A later caller waits for the first closer to finish, so close returns only after the
            // selector and base ticket are released.
            if (ownCleanup) {
                while (true) {
                    try {
                        closeComplete.await();
                        return;
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
            // The selector is closed only after the reader stops, so the reader never selects on a
            // closed selector mid-loop; the reader itself skips the join.
            while (reader != null && reader != Thread.currentThread() && reader.isAlive()) {
                try {
                    reader.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            try {
                selector.close();
            } catch (IOException ignored) {
            } finally {
                base.close();
                closeComplete.countDown();
            }
        } finally {
            // Interrupts swallowed while waiting are restored so the caller still sees them.
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Pairs a bound socket with its binding and the credit ticket paid when it was opened.
     */
    private static final class Channel implements AutoCloseable {
        final NearbyLanBinding.Binding binding;
        final DatagramChannel socket;
        final NearbyMemoryBudget.Ticket credit;

        Channel(NearbyLanBinding.Binding binding, DatagramChannel socket, NearbyMemoryBudget.Ticket credit) {
            this.binding = binding;
            this.socket = socket;
            this.credit = credit;
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {}
            // Closing the socket also cancels its selector key; the credit is released even if the
            // socket close fails.
            credit.close();
        }
    }
}
