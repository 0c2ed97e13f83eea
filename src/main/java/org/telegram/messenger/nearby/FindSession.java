/*
 * Runs a find handshake with one peer at a time over JSON messages of kind find, version 1. A
 * requester goes from IDLE to REQUESTING and an invitee to INVITED, and accept moves the invitee
 * to ACCEPTING. The accept reply makes the requester ACTIVE and it answers ready, which makes the
 * accepter ACTIVE. tick resends request or accept every 2 s, and ends sessions at their deadline
 * or, once active, after 30 s of silence. Ended peer and id pairs are kept for 16 minutes so that
 * late requests for them are ignored.
 */
package org.telegram.messenger.nearby;

import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;

public final class FindSession {
	public enum State { IDLE, REQUESTING, INVITED, ACCEPTING, ACTIVE }
	public interface Wire { void send(String peer, JSONObject message); }

	public State state = State.IDLE;
	public String peer = "";
	public String id = "";
	public boolean initiated;
	public long deadline;
	public long lastContact;
	public long remoteSequence = -1;
	public JSONObject remote;
	public long sampleDelay;
	public String reason = "";
	public String decision = "";
	private long retry;
	private long sequence;
	private long remoteStamp;
	private long remoteReceivedAt;
	private final Wire wire;

	/**
	 * Insertion-ordered so that trimming past 256 entries drops the oldest first; values are
	 * expiry times.
	 */
	private final LinkedHashMap<String, Long> retired = new LinkedHashMap<>();

	public FindSession(Wire wire) { this.wire = wire; }
	public boolean busy() { return state != State.IDLE; }
	public boolean active() { return state == State.ACTIVE; }

	public boolean request(String peer, long now) {
		// Peer ids are 16 lowercase hex characters; incoming messages get the same check.
		if (busy() || peer == null || !peer.matches("[a-f0-9]{16}")) return false;
		this.peer = peer;
		id = UUID.randomUUID().toString();
		state = State.REQUESTING;
		initiated = true;
		deadline = now + 60000;
		lastContact = now;
		retry = now + 2000;
		reason = "";
		emit("request", null);
		return true;
	}

	public boolean accept(long now) {
		if (state != State.INVITED || now >= deadline) return false;
		state = State.ACCEPTING;
		deadline = now + 30000;
		retry = now + 2000;
		emit("accept", null);
		return true;
	}

	public void stop(String reason, long now) {
		if (!busy()) return;
		// Sends stop before retire, because retire clears the peer and id that emit addresses.
		emit("stop", null);
		retire(now);
		this.reason = reason;
	}

	private void retire(long now) {
		remember(peer, id, now);
		state = State.IDLE;
		peer = "";
		id = "";
		remote = null;
		remoteSequence = -1;
		sequence = 0;
		remoteReceivedAt = 0;
		remoteStamp = 0;
		sampleDelay = 0;
	}

	private void remember(String peer, String id, long now) {
		retired.put(peer + ":" + id, now + 16 * 60000L);
		while (retired.size() > 256) retired.remove(retired.keySet().iterator().next());
	}

	private void activate(long now) {
		state = State.ACTIVE;
		deadline = now + 900000;
		lastContact = now;
		remote = null;
		remoteSequence = -1;
		remoteReceivedAt = 0;
		remoteStamp = 0;
		sampleDelay = 0;
	}

	public boolean receive(String peer, JSONObject message, long now, boolean allowed, boolean findAllowed) {
		// decision records why the last message was handled as it was; receive returns false only
		// when the message is not a version 1 find message.
		decision = "not_find";
		if (message == null || !"find".equals(message.optString("kind")) || message.optInt("v") != 1) return false;
		String id = message.optString("id");
		String op = message.optString("op");
		decision = "invalid";
		if (peer == null || !peer.matches("[a-f0-9]{16}")
			|| !id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) return true;
		boolean matches = busy() && peer.equals(this.peer) && id.equals(this.id);
		if (!allowed) {
			decision = "peer_denied";
			if (matches) stop("blocked", now);
			return true;
		}
		if ("request".equals(op)) {
			// Expired retired entries are purged only here, when a request arrives.
			retired.values().removeIf(expiry -> expiry <= now);
			if (retired.containsKey(peer + ":" + id)) {
				decision = "retired_request";
				return true;
			}
			if (matches) {
				decision = "duplicate_request";
				if (now < deadline && (state == State.ACCEPTING || active())) emit("accept", null);
				return true;
			}
			// Both sides requested each other: the smaller session id wins
			if (state == State.REQUESTING && peer.equals(this.peer) && now < deadline) {
				// The side whose own id is larger retires its id, adopts the incoming one and
				// accepts. The other side retires the incoming id, so later copies of that request
				// hit retired_request, and it re-sends its own request.
				if (id.compareTo(this.id) < 0) {
					decision = "crossed_accept";
					remember(this.peer, this.id, now);
					this.id = id;
					state = State.ACCEPTING;
					initiated = false;
					deadline = Math.min(deadline, now + 30000);
					lastContact = now;
					retry = now + 2000;
					emit("accept", null);
				} else {
					decision = "crossed_keep";
					remember(peer, id, now);
					emit("request", null);
				}
				return true;
			}
			if (!findAllowed) {
				decision = "invitation_denied";
				return true;
			}
			if (!busy()) {
				decision = "invited";
				this.peer = peer;
				this.id = id;
				state = State.INVITED;
				initiated = false;
				deadline = now + 60000;
				lastContact = now;
				reason = "";
			} else decision = "busy";
			return true;
		}
		if (!matches || now >= deadline) {
			decision = "unrelated_or_expired";
			return true;
		}
		decision = "session_" + ("stop".equals(op) || "accept".equals(op) || "ready".equals(op) || "sample".equals(op) ? op : "unknown");
		if ("stop".equals(op)) {
			retire(now);
			reason = "peer_stopped";
			return true;
		}
		if ("accept".equals(op) && state == State.REQUESTING) {
			activate(now);
			emit("ready", null);
			return true;
		}
		if ("accept".equals(op) && active()) {
			emit("ready", null);
			return true;
		}
		if ("ready".equals(op) && state == State.ACCEPTING) {
			activate(now);
			emit("ready", null);
			return true;
		}
		if ("ready".equals(op) && active()) {
			lastContact = now;
			return true;
		}
		if ("sample".equals(op) && active()) {
			long received = message.optLong("seq", -1);
			if (received > remoteSequence && received >= 0) {
				JSONObject sample = message.optJSONObject("sample");
				if (sample != null && sample.toString().length() <= 2048) {
					remoteSequence = received;
					lastContact = now;
					remoteStamp = sample.optLong("_sent", 0);
					remoteReceivedAt = now;
					long echo = sample.optLong("_echo", 0);
					long held = sample.optLong("_hold", 0);
					// Round trip on this clock: _echo is our own earlier _sent and _hold is the
					// peer's holding time. For example, we sent at 1000, the peer held it 200 ms
					// and its reply arrives at 1450, so the delay is 250. With no echo yet the
					// delay is Long.MAX_VALUE.
					sampleDelay = echo > 0 && echo <= now && held >= 0 && held <= now - echo ? now - echo - held : Long.MAX_VALUE;
					remote = null;
					// A sample older than 15 s still advances the sequence and contact time but
					// leaves remote null.
					if (sampleDelay <= 15000) try {
						remote = new JSONObject(sample.toString());
					} catch (Exception ignored) {}
				}
			}
		}
		return true;
	}

	public void sample(JSONObject sample, long now) {
		if (!active()) return;
		try {
			JSONObject copy = new JSONObject(sample.toString()).put("_sent", now).put("_echo", remoteStamp)
				.put("_hold", remoteStamp > 0 ? Math.max(0, now - remoteReceivedAt) : 0);
			emit("sample", copy);
		} catch (Exception ignored) {}
	}

	public void tick(long now) {
		if (!busy()) return;
		// An invitation nobody accepts also ends here once its 60 s deadline passes.
		if (now >= deadline || active() && now - lastContact > 30000) {
			stop("expired", now);
			return;
		}
		if (now >= retry && (state == State.REQUESTING || state == State.ACCEPTING)) {
			retry = now + 2000;
			emit(state == State.REQUESTING ? "request" : "accept", null);
		}
	}

	private void emit(String op, JSONObject sample) {
		try {
			JSONObject message = new JSONObject().put("kind", "find").put("v", 1).put("id", id).put("op", op);
			// Only samples carry a sequence, and retire resets it to 0.
			if (sample != null) message.put("seq", ++sequence).put("sample", sample);
			wire.send(peer, message);
		} catch (Exception ignored) {}
	}
}
