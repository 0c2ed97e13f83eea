/*
 * Tracks the newest message offered as read and throttles READ_MESSAGE marks: offer records it,
 * delay and take decide when a Mark may be sent, and complete must follow each taken Mark to clear
 * the in-flight flag.
 */
package org.telegram.messenger.max;

import org.json.JSONObject;

public final class MaxReadReceipt {
	private long latestMessage;
	private long latestTime = -1;
	private long confirmedTime = -1;
	private long nextAllowed;
	private boolean inFlight;
	private boolean failed;
	private long failedMessage;
	boolean scheduled;
	public static final class Mark {
		public final long message;
		public final long time;
		Mark(long message, long time) {
			this.message = message;
			this.time = time;
		}
		public JSONObject payload(long chat) {
			return MaxConnection.json("type", "READ_MESSAGE", "chatId", chat, "messageId", message, "mark", time);
		}
	}
	public void offer(String message, long time) {
		long id = remoteId(message);
		// remoteId runs first, so a malformed id throws even for a stale time; an equal time
		// replaces the stored message.
		if (time <= 0 || time < latestTime) return;
		latestMessage = id;
		latestTime = time;
	}
	public long delay(long now) {
		return inFlight || latestTime <= confirmedTime || latestTime <= 0
			|| failed && latestMessage == failedMessage ? -1 : Math.max(0, nextAllowed - now);
	}
	public Mark take(long now) {
		if (delay(now) != 0) return null;
		inFlight = true;
		// At most one mark per second: the next take must wait 1000 ms.
		nextAllowed = now + 1_000;
		return new Mark(latestMessage, latestTime);
	}
	public void complete(Mark mark, boolean confirmed) {
		inFlight = false;
		if (confirmed) {
			confirmedTime = Math.max(confirmedTime, mark.time);
			failed = false;
		} else {
			failed = true;
			failedMessage = mark.message;
		}
	}
	public static long remoteId(String value) {
		if (value == null || !value.matches("-?[0-9]{1,19}"))
			throw new IllegalArgumentException("message_id");
		return Long.parseLong(value);
	}
}
