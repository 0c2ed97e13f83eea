/*
 * Splits encoded video frames into datagrams of at most 12000 payload bytes and joins them back.
 * pack writes a 41-byte big-endian header before each slice. parse checks that header field by
 * field, along with the slice length. Assembler collects parsed packets by sequence number until
 * every part of a frame has arrived. Each packet repeats the whole frame's metadata, so any part
 * can open a frame in the Assembler.
 */
package org.telegram.messenger.nearby.video;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public final class VideoPacket {
	/**
	 * Payload bytes per packet; a MAX_FRAME frame needs 22 packets.
	 */
	private static final int CHUNK = 12000;
	private static final int MAX_FRAME = 262144;
	/**
	 * Header length: 4 marker + 8 room + 1 kind + 4 sequence + 8 stamp + 1 flags + five 2-byte
	 * fields + 4 size + 1 codec = 41.
	 */
	private static final int MIN_SIZE = 41;
	/**
	 * MIN_SIZE plus one full CHUNK.
	 */
	private static final int MAX_SIZE = 12041;
	private static final int MAGIC = -43447;
	public final long room, stamp;
	public final int kind, sequence, flags, width, height, rotation, part, parts, size, codec;
	public final byte[] payload;

	private VideoPacket(long room, int kind, int sequence, long stamp, int flags, int width, int height, int rotation, int part, int parts, int size, int codec, byte[] payload) {
		this.codec = codec;
		this.room = room;
		this.kind = kind;
		this.sequence = sequence;
		this.stamp = stamp;
		this.flags = flags;
		this.width = width;
		this.height = height;
		this.rotation = rotation;
		this.part = part;
		this.parts = parts;
		this.size = size;
		this.payload = payload;
	}

	public static boolean matches(byte[] data) {
		// Checks only the length and the leading marker, so parse can still throw on data accepted
		// here.
		return data.length >= MIN_SIZE && ByteBuffer.wrap(data).getInt() == MAGIC;
	}

	public static VideoPacket parse(byte[] data) {
		if (data.length < MIN_SIZE || data.length > MAX_SIZE) {
			throw new IllegalArgumentException("video length");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		if (buffer.getInt() != MAGIC) {
			throw new IllegalArgumentException("video version");
		}
		long room = buffer.getLong();
		int kind = buffer.get() & 0xFF;
		int sequence = buffer.getInt();
		long stamp = buffer.getLong();
		int flags = buffer.get() & 0xFF;
		// The 2-byte fields are read unsigned, matching the narrowing casts in pack.
		int width = buffer.getShort() & 0xFFFF;
		int height = buffer.getShort() & 0xFFFF;
		int rotation = buffer.getShort() & 0xFFFF;
		int part = buffer.getShort() & 0xFFFF;
		int parts = buffer.getShort() & 0xFFFF;
		int size = buffer.getInt();
		int codec = buffer.get() & 0xFF;
		// Kind 1 needs both dimensions to be at least 16, and kind 2 must declare a 17-byte frame
		// with zero dimensions. parts must equal size rounded up to whole CHUNKs, and the
		// remaining bytes must be exactly this part's slice: size 30000 gives 3 parts, with part 2
		// carrying 30000 - 24000 = 6000 bytes.
		if (codec > 2 || (kind != 1 && kind != 2) || sequence < 0 || stamp < 0 || flags > 3 || width > 1920 || height > 1920 || rotation % 90 != 0 || rotation > 270 || kind == 1 && (width < 16 || height < 16) || kind == 2 && (size != 17 || width != 0 || height != 0) || size < 1 || size > MAX_FRAME || parts != (size + CHUNK - 1) / CHUNK || part >= parts || buffer.remaining() != Math.min(CHUNK, size - part * CHUNK)) {
			throw new IllegalArgumentException("video header");
		}
		byte[] payload = new byte[buffer.remaining()];
		buffer.get(payload);
		return new VideoPacket(room, kind, sequence, stamp, flags, width, height, rotation, part, parts, size, codec, payload);
	}

	/**
	 * Sends with codec 0.
	 */
	public static List pack(long room, int kind, int sequence, long stamp, int flags, int width, int height, int rotation, byte[] frame) {
		return pack(room, kind, sequence, stamp, flags, width, height, rotation, 0, frame);
	}

	public static List pack(long room, int kind, int sequence, long stamp, int flags, int width, int height, int rotation, int codec, byte[] frame) {
		if (codec < 0 || codec > 2) {
			throw new IllegalArgumentException("video codec");
		}
		if (frame.length < 1 || frame.length > MAX_FRAME) {
			throw new IllegalArgumentException("video frame size");
		}
		// Ceiling division: 12001 bytes gives 2 parts.
		int parts = (frame.length + CHUNK - 1) / CHUNK;
		ArrayList packets = new ArrayList(parts);
		for (int part = 0; part < parts; ++part) {
			int offset = part * CHUNK;
			int size = Math.min(CHUNK, frame.length - offset);
			// Every packet carries frame.length as size, not its own slice length.
			packets.add(ByteBuffer.allocate(MIN_SIZE + size).putInt(MAGIC).putLong(room).put((byte) kind).putInt(sequence).putLong(stamp).put((byte) flags).putShort((short) width).putShort((short) height).putShort((short) rotation).putShort((short) part).putShort((short) parts).putInt(frame.length).put((byte) codec).put(frame, offset, size).array());
		}
		return packets;
	}

	/**
	 * Rebuilds frames from packets that may arrive out of order or repeated. At most 3 frames are
	 * in progress at once, kept in a TreeMap ordered by sequence.
	 */
	public static final class Assembler {
		private final TreeMap pending = new TreeMap();
		/**
		 * Counts partial frames dropped for age or to make room; only clear resets it.
		 */
		public int expired;

		public byte[] receive(VideoPacket packet, long nowMillis) {
			// Each call first discards every partial frame started more than 200 ms before
			// nowMillis.
			for (Iterator iterator = pending.values().iterator(); iterator.hasNext();) {
				if (nowMillis - ((Partial) iterator.next()).born > 200) {
					iterator.remove();
					++expired;
				}
			}
			Partial partial = (Partial) pending.get(packet.sequence);
			if (partial == null) {
				// A new sequence evicts the lowest-numbered partials until fewer than 3 remain.
				while (pending.size() >= 3) {
					pending.pollFirstEntry();
					++expired;
				}
				partial = new Partial(packet, nowMillis);
				pending.put(packet.sequence, partial);
			}
			VideoPacket first = partial.first;
			// A packet whose header differs from the frame's first packet is ignored, which also
			// keeps the copy below within a buffer sized for that frame.
			if (first.codec != packet.codec || first.size != packet.size || first.stamp != packet.stamp || first.flags != packet.flags || first.width != packet.width || first.height != packet.height || first.rotation != packet.rotation || first.kind != packet.kind || first.room != packet.room) {
				return null;
			}
			// Duplicate parts are copied once, so the cardinality check counts distinct parts.
			if (!partial.seen.get(packet.part)) {
				System.arraycopy(packet.payload, 0, partial.data, packet.part * CHUNK, packet.payload.length);
				partial.seen.set(packet.part);
			}
			if (partial.seen.cardinality() != packet.parts) {
				return null;
			}
			// Removing the entry means a late duplicate of this sequence opens a fresh partial
			// frame.
			pending.remove(packet.sequence);
			return partial.data;
		}

		public void clear() {
			pending.clear();
			expired = 0;
		}

		/**
		 * first is the reference header, seen marks the parts that have arrived, data is sized to
		 * the whole frame, and born is the start time used for expiry.
		 */
		private static final class Partial {
			final VideoPacket first;
			final BitSet seen = new BitSet();
			final byte[] data;
			final long born;

			Partial(VideoPacket packet, long nowMillis) {
				first = packet;
				data = new byte[packet.size];
				born = nowMillis;
			}
		}
	}
}
