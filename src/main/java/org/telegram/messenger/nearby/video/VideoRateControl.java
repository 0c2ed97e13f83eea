/*
 * Adjusts a video bitrate from receiver reports, starting at 120000, and maps any bitrate to
 * frame-rate and width tiers.
 */
package org.telegram.messenger.nearby.video;

public final class VideoRateControl {
	private int bitrate = 120_000;
	private int good;

	public int bitrate() {
		return bitrate;
	}

	public int report(int receivedFrames, int lostFrames, int jitterMs, long delayMs) {
		if (receivedFrames < 0 || lostFrames < 0 || jitterMs < 0 || delayMs < 0) {
			return bitrate;
		}
		// A bad report (delay over 450 ms, jitter over 120 ms, or losses above max(1,
		// received/12)) cuts the rate by a quarter, down to 24000. Three good reports in a row
		// raise it by max(12000, a quarter), up to 1000000, so 120000 becomes 150000.
		if (delayMs > 450 || jitterMs > 120 || lostFrames > Math.max(1, receivedFrames / 12)) {
			good = 0;
			bitrate = Math.max(24_000, bitrate * 3 / 4);
		} else if (++good >= 3) {
			good = 0;
			bitrate = Math.min(1_000_000, bitrate + Math.max(12_000, bitrate / 4));
		}
		return bitrate;
	}

	public static int audioBudget(int rtt) {
		// rtt 2 or more gives 48000, 1 gives 120000, and anything lower gives 1000000.
		return rtt >= 2 ? 48_000 : rtt == 1 ? 120_000 : 1_000_000;
	}

	public static int fps(int bitrate) {
		return bitrate < 48_000 ? 6 : bitrate < 90_000 ? 10 : bitrate < 180_000 ? 18 : 24;
	}

	public static int width(int bitrate) {
		return bitrate < 64_000 ? 160 : bitrate < 150_000 ? 320 : 640;
	}
}
