/*
 * Carries byte blocks to one peer over the session wire as a stop-and-wait link. Blocks queue
 * locally and only the head is sent, as base64 JSON tagged with the link id and a sequence number
 * starting at 1; an ack for that number releases the next block. tick resends the head each
 * second, and once eight sends go unacked the link closes. The receiving side hands each block to
 * the sink once, in order.
 */
package org.telegram.messenger.nearby;

import android.util.Base64;

import java.util.ArrayDeque;

import org.json.JSONObject;

public final class FindRangingLink {
	private static final int CAPACITY = 16;
	private static final int MAX_BLOCK = 16384;
	/**
	 * Longest base64 text a MAX_BLOCK block can produce: 16384 bytes gives 5462 groups of 4, so
	 * 21848 characters.
	 */
	private static final int MAX_TEXT = (MAX_BLOCK * 4 / 3 + 3) / 4 * 4;
	private static final int MAX_ATTEMPTS = 8;
	private static final long RETRY = 1000;

	public interface Sink { void receive(byte[] block); }

	private final String peer;
	private final String id;
	private final FindSession.Wire wire;
	private final Sink sink;
	private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
	private long sentSequence = 1;
	private long receivedSequence;
	private int attempts;
	private long retryAt;
	private boolean closed;

	public FindRangingLink(String peer, String id, FindSession.Wire wire, Sink sink) {
		this.peer = peer;
		this.id = id;
		this.wire = wire;
		this.sink = sink;
	}

	public boolean send(byte[] block, long timestamp) {
		if (closed || block == null || block.length == 0 || block.length > MAX_BLOCK || queue.size() >= CAPACITY) return false;
		queue.addLast(block.clone());
		// Only a queue that was empty before starts sending; later blocks wait for the head's ack.
		if (queue.size() == 1) transmit(timestamp);
		return true;
	}

	private void transmit(long timestamp) {
		if (closed || queue.isEmpty()) return;
		// Every send counts, even one whose wire call throws, so the ninth call closes the link
		// and drops the queue.
		if (++attempts > MAX_ATTEMPTS) { close(); return; }
		retryAt = timestamp + RETRY;
		try { wire.send(peer, new JSONObject()
			.put("kind", "find_ranging").put("id", id).put("seq", sentSequence)
			.put("data", Base64.encodeToString(queue.peekFirst(), Base64.NO_WRAP))); }
		catch (Exception ignored) {}
	}

	public void tick(long timestamp) {
		if (closed || queue.isEmpty() || timestamp < retryAt) return;
		transmit(timestamp);
	}

	public boolean receive(String sender, JSONObject object, long timestamp) {
		if (!"find_ranging".equals(object.optString("kind"))) return false;
		// Any find_ranging message returns true so the caller stops routing it, even when it is
		// ignored here.
		if (closed || !peer.equals(sender) || !id.equals(object.optString("id"))) return true;
		if (object.has("ack")) {
			if (!queue.isEmpty() && object.optLong("ack", -1) == sentSequence) {
				queue.removeFirst();
				sentSequence++;
				attempts = 0;
				transmit(timestamp);
			}
			return true;
		}
		long sequence = object.optLong("seq", -1);
		String text = object.optString("data");
		// Already delivered blocks are acknowledged again but not passed on twice
		if (sequence >= 1 && sequence <= receivedSequence + 1 && text.length() <= MAX_TEXT) try {
			byte[] block = Base64.decode(text, Base64.NO_WRAP);
			if (block.length == 0 || block.length > MAX_BLOCK) return true;
			if (sequence == receivedSequence + 1) { receivedSequence = sequence; sink.receive(block); }
			wire.send(peer, new JSONObject().put("kind", "find_ranging").put("id", id).put("ack", sequence));
		} catch (Exception ignored) {}
		return true;
	}

	public void close() {
		closed = true;
		queue.clear();
	}
}
