package org.telegram.messenger.nearby;

// Converts finite ranges and bearings into radar geometry. Distances are drawn on a
// square-root scale clamped to 0.1-50 metres.
public abstract class FindRadar {
	public static double turn(FindGeometry.Guidance target, double heading, boolean motion) {
		if (target == null || !target.directionReliable) return Double.NaN;
		// A radio azimuth is already relative to the device, so it needs no heading.
		if (Double.isFinite(target.relativeBearing)) return target.relativeBearing;
		// A GPS bearing needs motion and a finite heading to become a turn.
		return motion && Double.isFinite(heading) ? FindGeometry.turn(target.bearing, heading) : Double.NaN;
	}

	public static double fraction(double metres) {
		if (!Double.isFinite(metres) || metres < 0) return Double.NaN;
		double clamped = Math.max(0.1, Math.min(50, metres));
		// 0.1 m maps to 0 and 50 m or more maps to 1; 12.575 m gives sqrt(0.25) = 0.5.
		return Math.sqrt((clamped - 0.1) / 49.9);
	}

	public static double radius(double metres, double minimum, double maximum) {
		double raised = fraction(metres);
		// NaN for negative or non-finite distances.
		return Double.isFinite(raised) ? minimum + (maximum - minimum) * raised : Double.NaN;
	}

	public static double x(double degrees, double radius) {
		// Twelve o'clock is toward the heading, so east increases as bearing turns clockwise.
		return Math.sin(Math.toRadians(degrees)) * radius;
	}

	public static double y(double degrees, double radius) {
		// Negated because screen y grows downward, so 0 degrees is drawn at the top.
		return -Math.cos(Math.toRadians(degrees)) * radius;
	}
}
