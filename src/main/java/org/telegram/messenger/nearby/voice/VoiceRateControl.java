/*
 * Adapts the voice bitrate, the expected-loss percentage and the dred value from periodic loss and
 * delay reports, keeping state between calls so the bitrate changes at most once per second.
 */
package org.telegram.messenger.nearby.voice;

public final class VoiceRateControl {
	public int bitrate = 32_000;
	public int loss = 25;
	public int dred = 12;
	private long changed = -1000;
	private long healthySince = -1;
	private long protectionUntil = -1;

	public void update(int averageLoss, int burstLoss, int delay, long now) {
		loss = Math.max(5, Math.min(40, averageLoss + burstLoss));
		if (averageLoss >= 5) {
			protectionUntil = now + 5000;
		}
		if (now < protectionUntil && bitrate >= 28_000) {
			loss = Math.max(20, loss);
		}
		if (now - changed < 1000) {
			return;
		}
		if (averageLoss >= 30 || burstLoss >= 5 || delay >= 100) {
			// Cuts the bitrate by 20 percent, so 32000 becomes 25600, with a floor of 8000.
			bitrate = Math.max(8_000, bitrate * 4 / 5);
			changed = now;
			healthySince = -1;
		} else if (averageLoss <= 3 && burstLoss == 0 && delay < 40) {
			healthySince = healthySince < 0 ? now : healthySince;
			// Raises the bitrate by 1000 only after 5000 of continuously healthy reports.
			if (now - healthySince >= 5000) {
				bitrate = Math.min(32_000, bitrate + 1_000);
				changed = now;
				healthySince = now;
			}
		} else {
			healthySince = -1;
		}
		dred = bitrate >= 28_000 && loss >= 8 ? 12 : 0;
	}
}
