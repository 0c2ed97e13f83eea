// Stand-in for the read-aloud speech service, for runs and tests on this machine.
package org.telegram.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The speech service over HTTP on 127.0.0.1 under {@link #endpoint()}. The messaging server hands
 * out its sessions ({@link #session}); every call carries "Authorization: Bearer &lt;token&gt;",
 * and an unknown or expired token gets 401. Private text (server_only) needs Premium and the own
 * voice (and /voice, /reference, /author-key) Premium Plus, else 402 with premium_required or
 * premium_plus_required. A user with {@link #MAX_OPEN_JOBS} jobs whose audio is not fetched yet
 * gets 429. A job is rendered at once as Ogg Opus of silent 20 ms frames, 60 ms per letter
 * spoken, at least one second.
 */
public final class SpeechServer {
    public static final int MAX_OPEN_JOBS = 4;
    private static final long SESSION_SECONDS = 600;
    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private HttpServer server;

    private static final class Session {
        final long user;
        final long expires;

        Session(long user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private static final class User {
        boolean premium, premiumPlus, voiceEnabled = true;
        long reference;
        String gender = "unspecified", authorKey;
    }

    private static final class Job {
        final long user;
        final String id, text;
        final boolean personal;
        boolean open = true;

        Job(long user, String id, String text, boolean personal) {
            this.user = user;
            this.id = id;
            this.text = text;
            this.personal = personal;
        }

        double duration() {
            return Math.max(1, text.replaceAll("[^\\p{L}]", "").length() * 0.06);
        }
    }

    public SpeechServer(int port) {
        requestedPort = port;
    }

    public synchronized SpeechServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 16);
        server.createContext("/api/speech/", this::serve);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/speech";
    }

    /** The tg.speech.session answer for a user of the messaging server with that account state. */
    public synchronized JSONObject session(long userId, boolean premium, boolean premiumPlus) throws Exception {
        User user = users.computeIfAbsent(userId, key -> new User());
        user.premium = premium;
        user.premiumPlus = premium && premiumPlus;
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = hex(bytes);
        long expires = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        sessions.put(token, new Session(userId, expires));
        return status(user).put("endpoint", endpoint()).put("token", token).put("expires", expires);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath().substring("/api/speech".length());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Object answer;
            synchronized (this) {
                Session session = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
                if (session == null || session.expires <= System.currentTimeMillis() / 1000) answer = 401;
                else answer = answer(users.computeIfAbsent(session.user, key -> new User()), session.user, path, exchange.getRequestMethod(), body);
            }
            if (answer instanceof Integer) {
                send(exchange, (Integer) answer, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(exchange, 200, "audio/ogg", (byte[]) answer);
            } else {
                JSONObject json = (JSONObject) answer;
                int code = json.has("error") ? json.optString("error").startsWith("premium") ? 402 : 400 : 200;
                send(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    /** A JSON answer (with "error" for 402/400), audio bytes, or a bare status code. */
    private Object answer(User user, long userId, String path, String method, byte[] bytes) throws Exception {
        boolean post = "POST".equals(method);
        JSONObject input = post && bytes.length > 0 && bytes[0] == '{' ? new JSONObject(new String(bytes, StandardCharsets.UTF_8)) : new JSONObject();
        if (path.equals("/status")) return status(user);
        if (path.equals("/profile")) {
            if (post) user.gender = input.optString("gender", user.gender);
            return new JSONObject().put("gender", user.gender);
        }
        if (path.equals("/voice") || path.equals("/reference") || path.equals("/author-key")) {
            if (!user.premiumPlus) return new JSONObject().put("error", "premium_plus_required");
            if (path.equals("/voice")) user.voiceEnabled = input.optBoolean("enabled", user.voiceEnabled);
            if (path.equals("/reference")) user.reference = bytes.length;
            if (path.equals("/author-key")) {
                user.authorKey = Integer.toHexString(input.optString("public_key").hashCode()) + userId;
                return new JSONObject().put("key", user.authorKey);
            }
            return status(user);
        }
        if (path.equals("/synthesize") && post) {
            boolean self = "self".equals(input.optString("voice"));
            if (input.optBoolean("server_only") && !user.premium) return new JSONObject().put("error", "premium_required");
            if (self && !user.premiumPlus) return new JSONObject().put("error", "premium_plus_required");
            boolean personal = self && user.reference > 0 && user.voiceEnabled;
            if (input.optBoolean("resolve")) return new JSONObject().put("standard_voice", user.gender).put("personal", personal);
            int open = 0;
            for (Job job : jobs.values()) if (job.user == userId && job.open) open++;
            if (open >= MAX_OPEN_JOBS) return 429;
            byte[] id = new byte[16];
            random.nextBytes(id);
            Job job = new Job(userId, hex(id), input.optString("spoken_text", input.optString("text")), personal);
            jobs.put(job.id, job);
            return job(job);
        }
        String[] parts = path.split("/");
        Job job = parts.length >= 3 && parts[1].equals("jobs") ? jobs.get(parts[2]) : null;
        if (job == null || job.user != userId) return 404;
        if (parts.length == 3) return job(job);
        job.open = false;
        if (parts[3].equals("audio")) return ogg(job.duration());
        return new JSONObject();
    }

    private static JSONObject status(User user) throws Exception {
        return new JSONObject().put("premium_active", user.premium).put("premium_plus_active", user.premiumPlus)
                .put("voice_enabled", user.voiceEnabled).put("has_reference", user.reference > 0);
    }

    private static JSONObject job(Job job) throws Exception {
        return new JSONObject().put("id", job.id).put("state", "ready").put("personal", job.personal).put("duration", job.duration());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Mono 48 kHz Ogg Opus: the two header pages, then pages of up to 50 silent 20 ms packets. */
    static byte[] ogg(double seconds) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 1).putShort((short) 312).putInt(48000).putShort((short) 0).put((byte) 0);
        page(out, 2, 0, 0, new byte[][]{head.array()});
        ByteBuffer tags = ByteBuffer.allocate(8 + 4 + 6 + 4).order(ByteOrder.LITTLE_ENDIAN);
        tags.put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(6).put("speech".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        page(out, 0, 0, 1, new byte[][]{tags.array()});
        int packets = (int) Math.ceil(seconds / 0.02), sequence = 2;
        for (int done = 0; done < packets; sequence++) {
            int count = Math.min(50, packets - done);
            byte[][] page = new byte[count][];
            for (int i = 0; i < count; i++) page[i] = new byte[]{(byte) 0xF8};
            done += count;
            page(out, done == packets ? 4 : 0, 312 + done * 960L, sequence, page);
        }
        return out.toByteArray();
    }

    private static void page(ByteArrayOutputStream out, int flags, long granule, int sequence, byte[][] packets) throws IOException {
        ByteArrayOutputStream segments = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            int left = packet.length;
            for (; left >= 255; left -= 255) segments.write(255);
            segments.write(left);
            data.write(packet);
        }
        ByteBuffer page = ByteBuffer.allocate(27 + segments.size() + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        page.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) flags).putLong(granule).putInt(0x5eec4).putInt(sequence).putInt(0)
                .put((byte) segments.size()).put(segments.toByteArray()).put(data.toByteArray());
        byte[] bytes = page.array();
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc);
        out.write(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return builder.toString();
    }
}
