/*
 * Wraps a native audio encoder and decoder from the tgvoice library, which is loaded when the
 * class initializes. Encoder and Decoder each own one native handle and reset it to 0 on close.
 * Their synchronized methods keep a call from overlapping close on the same instance, and any call
 * after close throws IllegalStateException.
 */
package org.telegram.messenger.nearby.voice;

public final class OpusCodec {
	static {
		System.loadLibrary("tgvoice");
	}

	public static native String version();

	public static final int RATE = 16_000;
	public static final int FRAME_MS = 20;
	/**
	 * 16000 * 20 / 1000 = 320 samples per frame.
	 */
	public static final int SAMPLES = RATE * FRAME_MS / 1_000;

	private static native long createEncoder();

	private static native void configure(long handle, int bitrate, int lossPercent, int dredFrames);

	private static native byte[] encode(long handle, short[] pcm);

	private static native void destroyEncoder(long handle);

	private static native long createDecoder(int complexity);

	private static native int decode(long handle, byte[] packet, int lookAhead, short[] pcm);

	private static native void destroyDecoder(long handle);

	public static final class Encoder implements AutoCloseable {
		/**
		 * The native encoder is created with the instance and released only by close.
		 */
		private long handle = createEncoder();

		public synchronized void configure(int bitrate, int lossPercent, int dredFrames) {
			check();
			OpusCodec.configure(handle, bitrate, lossPercent, dredFrames);
		}

		public synchronized byte[] encode(short[] pcm) {
			check();
			return OpusCodec.encode(handle, pcm);
		}

		private void check() {
			if (handle == 0) {
				throw new IllegalStateException("Encoder closed");
			}
		}

		@Override
		public synchronized void close() {
			// Zeroing the handle makes a repeated close do nothing.
			if (handle != 0) {
				destroyEncoder(handle);
				handle = 0;
			}
		}
	}

	public static final class Decoder implements AutoCloseable {
		private long handle;

		public Decoder() {
			// Uses decoder complexity 7 by default.
			this(7);
		}

		public Decoder(int complexity) {
			handle = createDecoder(complexity);
		}

		public synchronized int decode(byte[] packet, int lookAhead, short[] pcm) {
			if (handle == 0) {
				throw new IllegalStateException("Decoder closed");
			}
			return OpusCodec.decode(handle, packet, lookAhead, pcm);
		}

		@Override
		public synchronized void close() {
			if (handle != 0) {
				destroyDecoder(handle);
				handle = 0;
			}
		}
	}
}
