// Stand-in for the messaging server's peer video sources ("tg.video.*" custom JSON calls), for runs and tests on this machine.
package org.telegram.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peer video sources of one {@link MessagingServer}, answered from memory. A user registers a
 * loaded channel video (its document, size, chunk length and per-chunk SHA-256 list) and gets a
 * ticket that lives 13 hours; the first registration fixes the document's size and hashes, a later
 * one that differs is refused. "tg.video.sources" names the other users' tickets of a document with
 * its hashes and the STUN list. "tg.video.signal" relays offer, answer, ice, renew and close
 * between the two users of a session (an offer for a ticket opens one), and each user collects what
 * was relayed to them with "tg.video.poll". The STUN URLs are data only: nothing contacts them.
 */
final class VideoPeers {
    private static final long TICKET_MS = 13 * 60 * 60 * 1000L, SESSION_MS = 60_000;
    private static final int MAX_CHUNK = 1 << 20, MAX_QUEUE = 1024;
    private static final Set<String> KINDS = Set.of("offer", "answer", "ice", "renew", "close");
    private static final Map<Object, VideoPeers> servers = new WeakHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final List<String> stun = List.of("stun:127.0.0.1:3478");
    private final Map<Long, Document> documents = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, ArrayList<JSONObject>> queues = new HashMap<>();

    private static final class Document {
        final long size;
        final int chunk;
        final JSONArray hashes;

        Document(long size, int chunk, JSONArray hashes) {
            this.size = size;
            this.chunk = chunk;
            this.hashes = hashes;
        }
    }

    private static final class Ticket {
        final long user, document;
        final long expires = System.currentTimeMillis() + TICKET_MS;

        Ticket(long user, long document) {
            this.user = user;
            this.document = document;
        }
    }

    private static final class Session {
        final long fetcher, source;
        long expires = System.currentTimeMillis() + SESSION_MS;

        Session(long fetcher, long source) {
            this.fetcher = fetcher;
            this.source = source;
        }
    }

    /** The sources of this server, made on first use. */
    static VideoPeers of(Object server) {
        synchronized (servers) {
            return servers.computeIfAbsent(server, key -> new VideoPeers());
        }
    }

    synchronized JSONObject answer(long user, String method, JSONObject input) throws JSONException {
        prune();
        switch (method) {
            case "tg.video.register":
                return register(user, input);
            case "tg.video.sources":
                return sources(user, input);
            case "tg.video.signal":
                return signal(user, input);
            case "tg.video.poll": {
                ArrayList<JSONObject> queue = queues.remove(user);
                return new JSONObject().put("signals", new JSONArray(queue == null ? List.of() : queue));
            }
            default:
                return failure("unsupported");
        }
    }

    private JSONObject register(long user, JSONObject input) throws JSONException {
        long document = Long.parseLong(input.getString("document_id"));
        long size = input.getLong("size");
        int chunk = input.getInt("chunk");
        JSONArray hashes = input.getJSONArray("hashes");
        if (size <= 0 || chunk <= 0 || chunk > MAX_CHUNK || hashes.length() != (size + chunk - 1) / chunk) return failure("bad_extent");
        for (int i = 0; i < hashes.length(); i++) {
            if (!hashes.getString(i).matches("[0-9a-f]{64}")) return failure("bad_hash");
        }
        Document known = documents.get(document);
        if (known == null) documents.put(document, new Document(size, chunk, hashes));
        else if (known.size != size || known.chunk != chunk || !known.hashes.toString().equals(hashes.toString())) return failure("mismatch");
        tickets.values().removeIf(ticket -> ticket.user == user && ticket.document == document);
        String id = token();
        tickets.put(id, new Ticket(user, document));
        return new JSONObject().put("ticket", id).put("ttl", TICKET_MS);
    }

    private JSONObject sources(long user, JSONObject input) throws JSONException {
        long document = Long.parseLong(input.getString("document_id"));
        Document known = documents.get(document);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Ticket> entry : tickets.entrySet()) {
            if (entry.getValue().document == document && entry.getValue().user != user) list.put(entry.getKey());
        }
        if (known == null) return new JSONObject().put("sources", list);
        return new JSONObject().put("size", known.size).put("chunk", known.chunk).put("hashes", known.hashes)
                .put("stun", new JSONArray(stun)).put("sources", list);
    }

    private JSONObject signal(long user, JSONObject input) throws JSONException {
        String id = input.getString("session"), kind = input.getString("kind");
        JSONObject payload = input.optJSONObject("payload");
        if (!KINDS.contains(kind) || id.isEmpty() || id.length() > 64) return failure("bad_signal");
        Session session = sessions.get(id);
        JSONObject relayed = new JSONObject().put("session", id).put("kind", kind)
                .put("payload", payload == null ? new JSONObject() : payload).put("ttl", SESSION_MS);
        if (session == null) {
            Ticket ticket = "offer".equals(kind) ? tickets.get(input.optString("ticket")) : null;
            if (ticket == null || ticket.user == user) return failure("unknown_session");
            session = new Session(user, ticket.user);
            sessions.put(id, session);
            relayed.put("ticket", input.getString("ticket")).put("stun", new JSONArray(stun));
        } else if (session.fetcher != user && session.source != user) {
            return failure("unknown_session");
        }
        session.expires = System.currentTimeMillis() + SESSION_MS;
        if ("close".equals(kind)) sessions.remove(id);
        ArrayList<JSONObject> queue = queues.computeIfAbsent(session.fetcher == user ? session.source : session.fetcher, key -> new ArrayList<>());
        if (queue.size() >= MAX_QUEUE) return failure("queue_full");
        queue.add(relayed);
        return new JSONObject().put("session", id).put("ttl", SESSION_MS);
    }

    private void prune() {
        long now = System.currentTimeMillis();
        tickets.values().removeIf(ticket -> ticket.expires <= now);
        sessions.values().removeIf(session -> session.expires <= now);
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format(Locale.ROOT, "%02x", b));
        return builder.toString();
    }

    private static JSONObject failure(String code) throws JSONException {
        return new JSONObject().put("error", code);
    }
}
