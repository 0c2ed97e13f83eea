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
 * handshake from its own config and the devices it has seen, and every op of
 * {@link org.telegram.messenger.max.MaxOps} from its own state ({@link MaxState}): sign-in by SMS
 * code (printed, and {@link #lastCode}), 2FA password and QR, users, chats, messages, contacts,
 * stickers, reactions and a bot; it pushes changes to the users' other links. Start it with
 * {@code main [port]} and point the app at it with {@code -Dtg.max.host=127.0.0.1 -Dtg.max.port=<port>}.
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
        Client self = new Client();
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            self.out = out;
            current.set(self);
            synchronized (this) {
                links.add(self);
            }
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
            synchronized (this) {
                links.remove(self);
            }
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
        try {
            synchronized (this) {
                return state.answer(current.get(), request.opcode, request.payload);
            }
        } catch (JSONException | RuntimeException e) {
            return MaxConnection.json("error", "invalid_request");
        }
    }

    /** One client link: the user and token once op 19 took a token. */
    static final class Client {
        OutputStream out;
        String token = "";
        long user;
    }

    private final ThreadLocal<Client> current = new ThreadLocal<>();
    private final List<Client> links = new ArrayList<>();
    private final MaxState state = new MaxState(this);

    /** Sends a push frame to every signed-in link of a user, except one. */
    synchronized void push(long user, Client except, int opcode, JSONObject payload) {
        for (Client link : links) {
            if (link.user != user || link == except || link.out == null) continue;
            try {
                byte[] frame = new MaxFrame(MaxConnection.COMMAND_REQUEST, 0, opcode, payload).encode();
                synchronized (link.out) {
                    link.out.write(frame);
                    link.out.flush();
                }
            } catch (IOException | JSONException ignored) {
            }
        }
    }

    /** The code the server "sent by SMS" to this phone last, or null. */
    public synchronized String lastCode(String phone) {
        return state.codes.get(phone);
    }

    /** Gives the phone's user (made when missing) a 2FA password. */
    public synchronized void password(String phone, String password) {
        state.passwords.put(state.user(phone), password);
    }

    /** Phones marked here get a captcha link from op 224 and need its token for op 17. */
    public synchronized void markCaptcha(String phone) {
        state.captchaPhones.add(phone);
    }

    /** Forgets every sign-in token of the phone's user, so op 19 refuses them. */
    public synchronized void forget(String phone) {
        Long user = state.phones.get(phone);
        state.loginTokens.values().removeIf(value -> value.equals(user));
    }

    /** Makes a group chat of these phones' users, the first its owner; gives its id. */
    public synchronized long group(String title, String description, String... phones) {
        long[] members = new long[phones.length];
        for (int i = 0; i < phones.length; i++) members[i] = state.user(phones[i]);
        return state.group(title, description, members);
    }

    /** The user id behind a phone (made when missing). */
    public synchronized long user(String phone) {
        return state.user(phone);
    }

    /**
     * Where media lives: the media host's https base (e.g. {@code https://media.oneme.ru:8444}),
     * and its captcha pages with their one-time tokens.
     */
    public synchronized MaxServer media(String base, java.util.function.Supplier<String> captcha, java.util.function.Predicate<String> redeem) {
        state.mediaBase = base;
        state.captchaLink = captcha;
        state.captchaRedeem = redeem;
        return this;
    }

    /** Points slots, links and captchas at a running media host, which also names and sizes sent files. */
    public MaxServer media(MediaHost host) {
        synchronized (this) {
            state.held = host::held;
        }
        return media(host.url(""), host::captcha, host::redeem);
    }
}
