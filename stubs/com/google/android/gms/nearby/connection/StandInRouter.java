// Part of the stand-in for com.google.android.gms.nearby (no counterpart in the real library):
// carries events between stand-in clients, in one process or across processes on 127.0.0.1.
package com.google.android.gms.nearby.connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Routes events to clients by endpoint id ("*" reaches every client but the sender). With the
 * system property {@value #PORT_PROPERTY} set, the first process binds 127.0.0.1 on that port
 * as the hub; later processes connect to it, and the hub forwards events between them.
 */
final class StandInRouter {
    static final String PORT_PROPERTY = "tg.nearby.standin.port";
    static final int HELLO = 0;

    /** One message between clients. */
    static final class Event {
        final int kind;
        final String to, from, a, b;
        final long id, count;
        final byte[] data;

        Event(int kind, String to, String from, String a, String b, long id, long count, byte[] data) {
            this.kind = kind; this.to = to; this.from = from;
            this.a = a == null ? "" : a; this.b = b == null ? "" : b;
            this.id = id; this.count = count; this.data = data;
        }
    }

    /** A socket to another process, written under its own lock. */
    private final class Peer {
        final Socket socket;
        final DataOutputStream out;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void write(Event e) {
            try {
                out.writeByte(e.kind); out.writeUTF(e.to); out.writeUTF(e.from);
                out.writeUTF(e.a); out.writeUTF(e.b); out.writeLong(e.id); out.writeLong(e.count);
                out.writeInt(e.data == null ? -1 : e.data.length);
                if (e.data != null) out.write(e.data);
                out.flush();
            } catch (IOException closed) {
                drop(this);
            }
        }

        void read() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    int kind = in.readUnsignedByte();
                    String to = in.readUTF(), from = in.readUTF(), a = in.readUTF(), b = in.readUTF();
                    long id = in.readLong(), count = in.readLong();
                    int length = in.readInt();
                    byte[] data = null;
                    if (length >= 0) {
                        data = new byte[length];
                        in.readFully(data);
                    }
                    Event e = new Event(kind, to, from, a, b, id, count, data);
                    if (hub) owners.put(from, this);
                    route(e, this);
                }
            } catch (IOException closed) {
                drop(this);
            }
        }
    }

    private static StandInRouter instance;

    private final Map<String, LocalConnections> locals = new ConcurrentHashMap<>();
    private final Map<String, Peer> owners = new ConcurrentHashMap<>();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private boolean hub;

    /**
     * All LocalConnections in one process share this single router, and without the port property
     * only they can meet one another; real clients meet devices in radio range instead.
     */
    static synchronized StandInRouter get() {
        if (instance == null) {
            instance = new StandInRouter();
            instance.join(Integer.getInteger(PORT_PROPERTY, 0));
        }
        return instance;
    }

    private void join(int port) {
        if (port <= 0) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            ServerSocket server = new ServerSocket(port, 50, loopback);
            hub = true;
            daemon(() -> {
                try {
                    while (true) {
                        Peer peer = new Peer(server.accept());
                        peers.add(peer);
                        daemon(peer::read, "nearby-standin-hub-peer");
                    }
                } catch (IOException ignored) {
                }
            }, "nearby-standin-hub");
        } catch (BindException taken) {
            try {
                Peer peer = new Peer(new Socket(loopback, port));
                peers.add(peer);
                daemon(peer::read, "nearby-standin-spoke");
            } catch (IOException e) {
                throw new IllegalStateException("stand-in hub on 127.0.0.1:" + port, e);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in hub on 127.0.0.1:" + port, e);
        }
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Clients behind a closed socket vanish silently: no onEndpointLost or onDisconnected is
     * raised for them, unlike the real client when an endpoint goes away.
     */
    private void drop(Peer peer) {
        peers.remove(peer);
        owners.values().removeIf(owner -> owner == peer);
        try {
            peer.socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Registers a client under a fresh four-character id. */
    synchronized String register(LocalConnections client) {
        String id;
        do {
            id = Integer.toString(ThreadLocalRandom.current().nextInt(36 * 36 * 36,
                    36 * 36 * 36 * 36), 36).toUpperCase();
        } while (locals.containsKey(id) || owners.containsKey(id));
        locals.put(id, client);
        // The hub learns which process owns the id before anything is addressed to it.
        if (!hub) for (Peer peer : peers) peer.write(new Event(HELLO, "", id, null, null, 0, 0, null));
        return id;
    }

    void send(Event e) {
        route(e, null);
    }

    /**
     * Delivery ignores distance, so any registered client, in this process or behind the hub, can
     * be reached; an event for an id that no client owns is dropped, and its sender gets no error.
     */
    private void route(Event e, Peer origin) {
        if (e.kind == HELLO) return;
        if ("*".equals(e.to)) {
            for (Map.Entry<String, LocalConnections> local : locals.entrySet()) {
                if (!local.getKey().equals(e.from)) local.getValue().deliver(e);
            }
            for (Peer peer : peers) if (peer != origin) peer.write(e);
            return;
        }
        LocalConnections local = locals.get(e.to);
        if (local != null) {
            local.deliver(e);
        } else if (hub) {
            Peer owner = owners.get(e.to);
            if (owner != null && owner != origin) owner.write(e);
        } else if (origin == null) {
            for (Peer peer : peers) peer.write(e);
        }
    }
}
