/*
 * Bundles up to 4 consecutive voice packets of one stream into a single datagram and splits it
 * back. pack parses each packet with VoicePacket.parse, then writes one shared 32-byte header
 * followed by payloads, each with a 2-byte length prefix. unpack checks that header and rebuilds
 * each packet's sequence and timestamp by adding its index to the first.
 */
package org.telegram.messenger.nearby.voice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class VoiceDatagram {

	private static final int MAGIC = 0x54564231;
	/**
	 * 4 marker + 1 count + 1 kind + 2 flags + 8 stream + 8 sequence + 8 timestamp.
	 */
	private static final int HEADER = 32;

	public static byte[] pack(List packets) {
		if (packets.isEmpty() || packets.size() > 4) {
			throw new IllegalArgumentException("voice count");
		}
		ArrayList parsed = new ArrayList(packets.size());
		int size = HEADER;
		for (Iterator iterator = packets.iterator(); iterator.hasNext();) {
			VoicePacket packet = VoicePacket.parse((byte[]) iterator.next());
			parsed.add(packet);
			size += 2 + packet.payload.length;
		}
		VoicePacket first = (VoicePacket) parsed.get(0);
		// Only the first packet's stream, sequence and timestamp are written, and flags is always
		// 1.
		ByteBuffer buffer = ByteBuffer.allocate(size).putInt(MAGIC).put((byte) parsed.size()).put((byte) first.kind).putShort((short) 1).putLong(first.stream).putLong(first.sequence).putLong(first.timestamp);
		for (int i = 0; i < parsed.size(); ++i) {
			VoicePacket packet = (VoicePacket) parsed.get(i);
			// Packet i must follow the first by i in sequence and by i*320 in timestamp, which
			// equals OpusCodec.SAMPLES per step.
			if (packet.kind != first.kind || packet.stream != first.stream || packet.sequence != first.sequence + i || packet.timestamp != first.timestamp + i * 320L) {
				throw new IllegalArgumentException("voice discontinuity");
			}
			buffer.putShort((short) packet.payload.length).put(packet.payload);
		}
		return buffer.array();
	}

	public static List<VoicePacket> unpack(byte[] data) {
		// 35 is the header plus one 2-byte length and one payload byte; 5140 is 32 + 4 * (2 +
		// 1275), four maximum-size payloads.
		if (data == null || data.length < 35 || data.length > 5140) {
			throw new IllegalArgumentException("voice datagram");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		if (buffer.getInt() != MAGIC) {
			throw new IllegalArgumentException("voice datagram version");
		}
		int count = buffer.get() & 0xFF;
		int kind = buffer.get() & 0xFF;
		int flags = buffer.getShort() & 0xFFFF;
		long stream = buffer.getLong();
		long sequence = buffer.getLong();
		long timestamp = buffer.getLong();
		// Kind 0 ties timestamp to sequence * 320. Kind 1 allows a single packet, whose payload
		// must be exactly 12 bytes.
		if (count < 1 || count > 4 || kind > 1 || flags != 1 || stream == 0 || sequence < 0 || sequence > 28823037615171170L || timestamp < 0 || kind == 0 && timestamp != sequence * 320L || kind == 1 && count != 1) {
			throw new IllegalArgumentException("voice header");
		}
		ArrayList packets = new ArrayList(count);
		for (int i = 0; i < count; ++i) {
			if (buffer.remaining() < 2) {
				throw new IllegalArgumentException("voice length");
			}
			int size = buffer.getShort() & 0xFFFF;
			if (size == 0 || size > buffer.remaining() || size > 1275 || kind == 1 && size != 12) {
				throw new IllegalArgumentException("voice length");
			}
			byte[] payload = new byte[size];
			buffer.get(payload);
			packets.add(new VoicePacket(kind, stream, sequence + i, timestamp + i * 320L, payload));
		}
		// Any bytes after the last payload reject the whole datagram.
		if (buffer.hasRemaining()) {
			throw new IllegalArgumentException("voice trailing data");
		}
		return packets;
	}
}
