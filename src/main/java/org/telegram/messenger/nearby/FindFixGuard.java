package org.telegram.messenger.nearby;

// Rejects GPS fixes that jump further than plausible movement allows, and keeps
// distrusting the position for a while after such a jump.
public final class FindFixGuard {
	private FindGeometry.Fix previous;
	private long suspectUntil;
	private int consistent;

	public boolean suspect(long now) {
		return now < suspectUntil;
	}

	public void reset() {
		previous = null;
		suspectUntil = 0;
		consistent = 0;
	}

	public void distrust(long now) {
		// Only extends the suspect window and never shortens it.
		suspectUntil = Math.max(suspectUntil, now + 15_000);
		consistent = 0;
	}

	public boolean accept(FindGeometry.Fix fix, boolean paused, long now) {
		if (fix == null || !fix.valid(now)) return false;
		// A paused source is distrusted for 15 seconds, and its fix is rejected.
		if (paused) {
			distrust(now);
			return false;
		}
		// A fix no newer than the last one is not fresh evidence.
		if (previous != null && fix.received <= previous.received) return false;
		boolean speed = Double.isFinite(fix.speed) && fix.speed >= 0 && Double.isFinite(fix.speedAccuracy) &&
			fix.speedAccuracy >= 0 && fix.speedAccuracy < 20;
		// A reported speed above 180 m/s plus three times its accuracy counts as a jump.
		boolean jump = speed && fix.speed > 180 + 3 * fix.speedAccuracy;
		if (previous != null && fix.received > previous.received) {
			double elapsed = (fix.received - previous.received) / 1_000.0;
			FindGeometry.Guidance movement = FindGeometry.between(previous, fix, fix.received);
			if (movement != null && elapsed > 0 && elapsed <= 15) {
				// For example, 2 seconds elapsed with 20 m uncertainty allows 30*6*2 + 20 + 40 =
				// 420 m. Elapsed is floored at 0.2 seconds.
				double allowed = 30 * 6 * Math.max(0.2, elapsed) + movement.uncertainty + 40;
				jump |= movement.distance > allowed;
				if (Double.isFinite(movement.height))
					jump |= Math.abs(movement.height) > 10 * 5 * Math.max(0.2, elapsed) +
						movement.heightUncertainty + 20;
				if (speed && Double.isFinite(previous.speed) && previous.speed >= 0 &&
					Double.isFinite(previous.speedAccuracy) && previous.speedAccuracy >= 0 && previous.speedAccuracy < 20)
					jump |= Math.abs(fix.speed - previous.speed) > 40 * Math.max(0.2, elapsed) +
						(fix.speedAccuracy + previous.speedAccuracy) * 3 + 10;
			}
		}
		// Stored even when rejected, so the next fix is compared with this one.
		previous = fix;
		if (jump) {
			distrust(now);
			return false;
		}
		// Fixes inside the suspect window count toward consistency but are still rejected.
		if (suspect(now)) {
			consistent++;
			return false;
		}
		// After any distrust, three consistent fixes are needed until reset clears suspectUntil.
		return suspectUntil == 0 || ++consistent >= 3;
	}

	public static boolean contradictsDirectLink(FindGeometry.Fix local, FindGeometry.Fix remote, boolean trusted,
												long linkAge, long now) {
		// Contradiction means the GPS distance exceeds its uncertainty by more than 2 km.
		FindGeometry.Guidance gps = FindGeometry.between(local, remote, now);
		// The two GPS fixes lie far apart although a direct link has held for five seconds.
		return trusted && linkAge >= 5_000 && gps != null &&
			gps.distance > gps.uncertainty + 2_000;
	}
}
