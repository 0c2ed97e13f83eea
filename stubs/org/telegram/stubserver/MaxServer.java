package org.telegram.stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxFrame;

/**
 * Stand-in for the Max messaging server, for runs and tests on this machine only: listens on
 * 127.0.0.1 and speaks the same {@link MaxFrame}s as {@link MaxConnection}. It answers the
 * handshake from its own config and the devices it has seen; every other opcode gets the error
 * "unsupported" for now. Start it with {@code main [port]} and point the app at it with
 * {@code -Dtg.max.host=127.0.0.1 -Dtg.max.port=<port>}.
 */
public class MaxServer {
    /** The config every handshake answers with; keys as the client reads them. */
    public final JSONObject config = MaxConnection.json("phone-auth-enabled", true);
    private final Set<String> devices = new LinkedHashSet<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final int requestedPort;
    private ServerSocket server;

    public MaxServer(int port) {
        requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        MaxServer server = new MaxServer(args.length > 0 ? Integer.parseInt(args[0]) : MaxConnection.DEFAULT_PORT);
        server.start();
        System.out.println("MaxServer listening on 127.0.0.1:" + server.port());
    }

    public synchronized MaxServer start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = server;
        Thread accept = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    clients.add(client);
                    new Thread(() -> serve(client), "MaxServerClient").start();
                } catch (IOException ignored) {
                }
            }
        }, "MaxServer");
        accept.start();
        return this;
    }

    public synchronized int port() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    /** Closes the listening socket and every client link. */
    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        clients.clear();
    }

    public synchronized List<String> devices() {
        return new ArrayList<>(devices);
    }

    private void serve(Socket client) {
        boolean greeted = false;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            byte[] header = new byte[10];
            while (true) {
                in.readFully(header);
                int size = ByteBuffer.wrap(header, 6, 4).getInt() & 0xffffff;
                byte[] packet = new byte[10 + size];
                System.arraycopy(header, 0, packet, 0, 10);
                in.readFully(packet, 10, size);
                MaxFrame request = MaxFrame.decode(packet);
                if (request.command != MaxConnection.COMMAND_REQUEST) continue;
                JSONObject answer;
                String error = null;
                if (request.opcode == MaxConnection.OP_HANDSHAKE) {
                    answer = handshake(request.payload);
                    greeted = answer != null;
                    if (!greeted) error = "device_id_required";
                } else if (!greeted) {
                    answer = null;
                    error = "handshake_required";
                } else {
                    answer = answer(request);
                    // No answer and no error: the request is left waiting (tests use this).
                    if (answer == null) continue;
                }
                JSONObject payload = error != null ? MaxConnection.json("error", error) : answer;
                int command = error != null || payload.has("error") ? MaxConnection.COMMAND_ERROR : MaxConnection.COMMAND_REPLY;
                byte[] reply = new MaxFrame(command, request.sequence, request.opcode, payload).encode();
                synchronized (out) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException | JSONException ignored) {
        } finally {
            clients.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized JSONObject handshake(JSONObject payload) throws JSONException {
        String device = payload.optString("deviceId");
        if (device.isEmpty()) return null;
        devices.add(device);
        JSONObject answer = new JSONObject(config.toString());
        answer.put("time", System.currentTimeMillis());
        return answer;
    }

    /**
     * Answers a request after the handshake. A payload with an "error" key goes out as an error
     * answer; null leaves the request unanswered.
     */
    protected JSONObject answer(MaxFrame request) {
        return MaxConnection.json("error", "unsupported");
    }
}
