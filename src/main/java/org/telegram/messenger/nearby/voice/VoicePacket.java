/*
 * Serializes voice frames into a fixed 32-byte big-endian header followed by the payload, and
 * parses received bytes back, rejecting anything whose header fields or length do not match. Kind
 * 0 packets tie the timestamp to the sequence, while kind 1 packets must carry a 12-byte payload.
 */
package org.telegram.messenger.nearby.voice;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class VoicePacket {
	public final int kind;
	public final long stream;
	public final long sequence;
	public final long timestamp;
	public final byte[] payload;

	public VoicePacket(int kind, long stream, long sequence, long timestamp, byte[] payload) {
		this.kind = kind;
		this.stream = stream;
		this.sequence = sequence;
		this.timestamp = timestamp;
		this.payload = payload;
	}

	// 32-byte header: magic, kind, version, payload length, stream, sequence, timestamp
	public byte[] bytes() {
		return ByteBuffer.allocate(32 + payload.length)
				.putInt(0x54475631).put((byte) kind).put((byte) 1).putShort((short) payload.length)
				.putLong(stream).putLong(sequence).putLong(timestamp).put(payload).array();
	}

	public static VoicePacket parse(byte[] data) {
		// A total length of 33 to 1307 bytes means a payload of 1 to 1275 bytes.
		if (data == null || data.length <= 32 || data.length > 1307) {
			throw new IllegalArgumentException("voice length");
		}
		var buffer = ByteBuffer.wrap(data);
		if (buffer.getInt() != 0x54475631) {
			throw new IllegalArgumentException("voice version");
		}
		var kind = buffer.get() & 0xff;
		var version = buffer.get() & 0xff;
		var length = buffer.getShort() & 0xffff;
		var stream = buffer.getLong();
		var sequence = buffer.getLong();
		var timestamp = buffer.getLong();
		// The sequence cap keeps sequence * 320 at or below Long.MAX_VALUE, so the kind 0 check
		// cannot overflow; for example sequence 3 requires timestamp 960.
		if (version != 1 || kind > 1 || length != buffer.remaining() || stream == 0
				|| sequence < 0 || sequence > 28823037615171174L || timestamp < 0
				|| kind == 0 && timestamp != sequence * 320
				|| kind == 1 && length != 12) {
			throw new IllegalArgumentException("voice header");
		}
		return new VoicePacket(kind, stream, sequence, timestamp, Arrays.copyOfRange(data, 32, data.length));
	}
}
