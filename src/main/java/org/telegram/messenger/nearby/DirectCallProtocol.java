/*
 * Negotiates a call between two peers as a state machine whose messages travel through the
 * delegate. The caller moves OUTGOING, then CONNECTING, then ACTIVE on accept and start; the
 * callee moves INCOMING, then ACCEPTING, then ACTIVE on ready. tick must be called regularly with
 * the same clock as the other methods: during the handshake it resends the last message type, and
 * on an active call it sends keepalives. A finished call stays remembered by peer and id for 120
 * s, so late messages for it get "end" instead of reopening it.
 */
package org.telegram.messenger.nearby;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// Pure direct-call negotiation. It has no BLE, WebRTC or UI dependencies.
public final class DirectCallProtocol {
	public enum State { IDLE, OUTGOING, INCOMING, ACCEPTING, CONNECTING, ACTIVE }

	public interface Delegate {
		boolean available(String peer, boolean video);
		void send(String peer, String id, String type, boolean video);
		void ended(String reason);
		void changed();
	}

	private final Delegate delegate;
	/**
	 * Maps "peer:id" of finished calls to the time their entry expires; receive purges expired
	 * entries before each lookup.
	 */
	private final Map retired = new HashMap();
	private State state = State.IDLE;
	/**
	 * retry holds the type last sent through send, so tick can repeat it until the handshake
	 * advances.
	 */
	private String peer = "", id = "", retry = "";
	private boolean video;
	/**
	 * began is reset by start, an incoming invite and accept, so the callee's 45 s timeout counts
	 * from acceptance; CONNECTING keeps the caller's start time.
	 */
	private long lastReceived, lastSent, began;

	public DirectCallProtocol(Delegate delegate) {
		this.delegate = delegate;
	}

	public State state() {
		return state;
	}

	public boolean busy() {
		return state != State.IDLE;
	}

	public String peer() {
		return peer;
	}

	public String id() {
		return id;
	}

	public boolean video() {
		return video;
	}

	// A route is only allowed for the active call's peer and id, unless it is overridden.
	public boolean allowsRoute(String routePeer, String routeId, boolean override, boolean enabled) {
		return enabled && (override || state == State.ACTIVE && peer.equals(routePeer) && !id.isEmpty() && id.equals(routeId));
	}

	public boolean reconnecting(long now) {
		// Four seconds without a message from the peer on an active call.
		return state == State.ACTIVE && now - lastReceived >= 4000L;
	}

	public boolean start(String peer, boolean video, long now) {
		if (peer == null || !peer.matches("[a-f0-9]{16}") || busy() || !delegate.available(peer, video)) {
			return false;
		}
		this.peer = peer;
		id = UUID.randomUUID().toString();
		this.video = video;
		lastReceived = now;
		began = now;
		state = State.OUTGOING;
		send("invite", now);
		delegate.changed();
		return true;
	}

	public void accept(long now) {
		if (state != State.INCOMING) return;
		if (!delegate.available(peer, video)) {
			end("unavailable", now);
			return;
		}
		state = State.ACCEPTING;
		began = now;
		send("accept", now);
		delegate.changed();
	}

	public void end(String reason, long now) {
		if (!busy()) return;
		send("end", now);
		finish(reason, now);
	}

	private void finish(String reason, long now) {
		// peer and id are not cleared here, so peer() and id() still report the finished call.
		retired.put(peer + ":" + id, now + 120_000L);
		state = State.IDLE;
		retry = "";
		delegate.ended(reason);
		delegate.changed();
	}

	private void send(String type, long now) {
		retry = type;
		lastSent = now;
		delegate.send(peer, id, type, video);
	}

	public void receive(String peer, String id, String type, boolean video, long now) {
		if (peer == null || !peer.matches("[a-f0-9]{16}") || id == null ||
			!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) return;
		// Entries expire inclusively: a call finished at 1000 is retired until 121000, and a
		// message at exactly 121000 is handled normally.
		retired.entrySet().removeIf(entry -> (Long) ((Map.Entry) entry).getValue() <= now);
		if (retired.containsKey(peer + ":" + id)) {
			if (type.equals("invite") || type.equals("accept") || type.equals("ready")) {
				delegate.send(peer, id, "end", video);
			}
			return;
		}
		if (type.equals("invite") && (!busy() || !this.peer.equals(peer) || !this.id.equals(id))) {
			if (!delegate.available(peer, video)) {
				delegate.send(peer, id, "unavailable", video);
				return;
			}
			if (busy()) {
				// Two devices inviting each other at once: the lower call id wins on both sides.
				if (state != State.OUTGOING || !this.peer.equals(peer) || id.compareTo(this.id) >= 0) {
					delegate.send(peer, id, "busy", video);
					return;
				}
				retired.put(this.peer + ":" + this.id, now + 120_000L);
				// No changed() here; the one after send("ringing") covers both the supersede and
				// the new call.
				delegate.ended("superseded");
			}
			this.peer = peer;
			this.id = id;
			this.video = video;
			state = State.INCOMING;
			lastReceived = now;
			began = now;
			send("ringing", now);
			delegate.changed();
			return;
		}
		// Past this point only messages for the current call matter; anything else is ignored
		// silently.
		if (!busy() || !this.peer.equals(peer) || !this.id.equals(id)) return;
		if (type.equals("end") || type.equals("unavailable") || type.equals("busy")) {
			finish(type, now);
		} else if (type.equals("invite")) {
			if (state == State.INCOMING) {
				send("ringing", now);
			} else if (state == State.ACCEPTING) {
				send("accept", now);
			} else if (state == State.ACTIVE) {
				// The peer still invites although the call is active; repeat the start.
				delegate.send(this.peer, this.id, "start", this.video);
			}
		} else if (type.equals("ringing") && state == State.OUTGOING) {
			lastReceived = now;
		} else if (type.equals("accept") && (state == State.OUTGOING || state == State.CONNECTING)) {
			state = State.CONNECTING;
			lastReceived = now;
			send("ready", now);
			delegate.changed();
		} else if (type.equals("ready") && (state == State.ACCEPTING || state == State.ACTIVE)) {
			boolean changed = state != State.ACTIVE;
			state = State.ACTIVE;
			lastReceived = now;
			send("start", now);
			if (changed) delegate.changed();
		} else if (type.equals("start") && state == State.CONNECTING) {
			state = State.ACTIVE;
			lastReceived = now;
			send("alive", now);
			delegate.changed();
		} else if (state == State.ACTIVE && (type.equals("alive") || type.equals("ack"))) {
			lastReceived = now;
			// A reply to our own probe refreshes this side; answer theirs, but do not ping-pong.
			if (type.equals("alive")) delegate.send(this.peer, this.id, "ack", this.video);
		}
	}

	public void tick(long now) {
		if (!busy()) return;
		if (state == State.ACTIVE) {
			// Hang-up waits 20 s of silence, well past the 4 s after which reconnecting reports
			// trouble.
			if (now - lastReceived > 20_000L) {
				end("disconnected", now);
			} else if (now - lastSent >= 2_000L) {
				send("alive", now);
			}
			return;
		}
		if (now - began > 45_000L) {
			end("timeout", now);
		} else if (now - lastSent >= 1_800L) {
			// Resends every 1.8 s, e.g. "invite" until ringing or accept arrives; ringing
			// refreshes lastReceived but leaves retry and state unchanged.
			send(retry, now);
		}
	}
}
