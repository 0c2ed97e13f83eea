package org.telegram.messenger.nearby;

// One orientation-free range estimate with no Android, JSON or UI dependency.
public final class FindRange {
	public final double metres, error, azimuth;
	public final int technology, confidence;
	public final long measured;
	public final boolean beacon;

	public FindRange(double metres, double error, double azimuth, int technology,
					 int confidence, long measured) {
		this(metres, error, azimuth, technology, confidence, measured, false);
	}

	public FindRange(double metres, double error, double azimuth, int technology,
					 int confidence, long measured, boolean beacon) {
		this.beacon = beacon;
		this.metres = metres;
		this.error = error;
		this.azimuth = azimuth;
		this.technology = technology;
		this.confidence = confidence;
		this.measured = measured;
	}

	public boolean fresh(long now) {
		// Confidence 0 is accepted only for technology 3.
		return Double.isFinite(metres) && metres >= 0 && metres <= 10_000 &&
			(confidence >= 1 || (technology == 3 && confidence == 0)) &&
			// Measurements older than six seconds are stale.
			now >= measured && now - measured <= 6_000;
	}

	// Ranges of technology 3 yield to any other fresh range; among them a non-beacon
	// range beats a beacon one. Otherwise the newer measurement wins.
	public static FindRange best(FindRange current, FindRange candidate, long now) {
		// A stale or missing current is replaced by a fresh candidate, or by null.
		if (current == null || !current.fresh(now)) return candidate != null && candidate.fresh(now) ? candidate : null;
		if (candidate == null || !candidate.fresh(now)) return current;
		if (current.technology == 3 && candidate.technology != 3)
			return candidate;
		if (candidate.technology == 3 && current.technology != 3)
			return current;
		if (current.technology == 3 && candidate.technology == 3 &&
			current.beacon != candidate.beacon) return current.beacon ? candidate : current;
		// Equal timestamps keep the current range.
		return candidate.measured > current.measured ? candidate : current;
	}

	public FindGeometry.Guidance guidance(long now, double heading, boolean motion) {
		if (!fresh(now)) return null;
		FindGeometry.Guidance result = new FindGeometry.Guidance();
		result.distance = metres;
		result.uncertainty = error;
		result.radio = true;
		result.technology = technology;
		// Only a finite azimuth within +-180 degrees gives a direction.
		result.directionReliable = Double.isFinite(azimuth) && Math.abs(azimuth) <= 180;
		result.relativeBearing = result.directionReliable ? azimuth : Double.NaN;
		// Absolute bearing is heading plus azimuth wrapped into [0, 360): heading 350 and azimuth
		// 20 give 10.
		result.bearing = result.directionReliable && motion ?
			((heading + azimuth) + 360) % 360 : Double.NaN;
		return result;
	}
}
