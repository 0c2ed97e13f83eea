/*
 * Serves each client on its own daemon thread and copies the two directions of a tunnel on two
 * threads, keeping every open socket in one shared list so that stop can close them all.
 */
package org.telegram.stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.telegram.messenger.max.MaxDns;

/**
 * Stand-in for a SOCKS5 proxy (RFC 1928, user/password by RFC 1929), for runs and tests on this
 * machine only: listens on 127.0.0.1, takes no authentication or, when given a user, user and
 * password, and serves CONNECT to an IPv4 address or a name, resolving names as the app's MaxDns
 * does. It connects only to addresses on this machine and refuses every other target.
 */
public class Socks5Server {
    private final int requestedPort;
    private final String user, password;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final List<String> connects = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /** Without a user, no authentication; with one, only that user and password get in. */
    public Socks5Server(int port, String user, String password) {
        requestedPort = port;
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
    }

    public static void main(String[] args) throws Exception {
        Socks5Server server = new Socks5Server(args.length > 0 ? Integer.parseInt(args[0]) : 1080,
                args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "").start();
        System.out.println("Socks5Server listening on 127.0.0.1:" + server.port());
    }

    public synchronized Socks5Server start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = server;
        Thread accept = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    sockets.add(client);
                    Thread serving = new Thread(() -> serve(client), "Socks5Client");
                    serving.setDaemon(true);
                    serving.start();
                } catch (IOException ignored) {
                }
            }
        }, "Socks5Server");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public synchronized int port() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) close(socket);
        sockets.clear();
    }

    /** The targets of the CONNECTs it carried out, as "name:port" (or "address:port"). */
    public List<String> connects() {
        return new ArrayList<>(connects);
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int wanted = user.isEmpty() ? 0 : 2;
            boolean offered = false;
            for (byte method : methods) offered |= method == wanted;
            out.write(new byte[]{5, (byte) (offered ? wanted : 0xff)});
            out.flush();
            if (!offered) return;
            if (wanted == 2) {
                if (in.readUnsignedByte() != 1) return;
                String name = text(in, in.readUnsignedByte()), secret = text(in, in.readUnsignedByte());
                boolean ok = user.equals(name) && password.equals(secret);
                out.write(new byte[]{1, (byte) (ok ? 0 : 1)});
                out.flush();
                if (!ok) return;
            }
            int version = in.readUnsignedByte(), command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            InetAddress address;
            String host;
            if (type == 1 || type == 4) {
                byte[] raw = new byte[type == 1 ? 4 : 16];
                in.readFully(raw);
                address = InetAddress.getByAddress(raw);
                host = address.getHostAddress();
            } else if (type == 3) {
                host = text(in, in.readUnsignedByte());
                address = null;
            } else {
                reply(out, 8);
                return;
            }
            int port = in.readUnsignedShort();
            // Only CONNECT is carried out; BIND and UDP ASSOCIATE, which RFC 1928 also defines,
            // get reply 7 (command not supported), and the version byte is checked only after the
            // whole request has been read rather than first.
            if (version != 5 || command != 1) {
                reply(out, 7);
                return;
            }
            if (address == null) {
                try {
                    address = new MaxDns().lookup(host).get(0);
                } catch (IOException e) {
                    reply(out, 4);
                    return;
                }
            }
            // Only this machine: any other address is refused by rule (reply 2).
            if (!address.isLoopbackAddress()) {
                reply(out, 2);
                return;
            }
            target = new Socket();
            try {
                target.connect(new InetSocketAddress(address, port), 10_000);
            } catch (IOException e) {
                reply(out, 5);
                return;
            }
            sockets.add(target);
            connects.add(host + ":" + port);
            reply(out, 0);
            Socket upstream = target;
            Thread back = new Thread(() -> pipe(upstream, client), "Socks5Pipe");
            back.setDaemon(true);
            back.start();
            pipe(client, upstream);
        } catch (IOException ignored) {
        } finally {
            sockets.remove(client);
            close(client);
            if (target != null) {
                sockets.remove(target);
                close(target);
            }
        }
    }

    private static String text(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A reply with the given code and an empty IPv4 bound address. */
    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies one way until either side ends, then ends both. */
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
