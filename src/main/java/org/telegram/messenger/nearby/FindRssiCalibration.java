/*
 * Converts a raw radio distance into metres for one specific pair of device models, in either
 * order. It rewrites a guidance result only once and marks it calibrated, so it is not converted
 * twice.
 */
package org.telegram.messenger.nearby;

public abstract class FindRssiCalibration {
	private static final String PIXEL_9A = "Pixel 9a";
	private static final String PIXEL_10_PRO_XL = "Pixel 10 Pro XL";
	private static final double NEAR_RATIO = 12.58;
	private static final double EXPONENT = Math.log(25) / Math.log(NEAR_RATIO);
	private static final double FAR_EXPONENT = Math.log(4) / Math.log(6.313990461049285);

	public static boolean matches(String local, String peer) {
		return PIXEL_9A.equals(local) && PIXEL_10_PRO_XL.equals(peer) || PIXEL_10_PRO_XL.equals(local) && PIXEL_9A.equals(peer);
	}

	// Piecewise power curve, both parts meet at 2.5 m
	public static double metres(double free) {
		// At free = NEAR_RATIO both branches give 2.5, since 12.58 raised to EXPONENT is 25; NaN,
		// infinite or negative input gives NaN.
		if (!Double.isFinite(free) || free < 0) return Double.NaN;
		if (free <= NEAR_RATIO) return 0.1 * Math.pow(free, EXPONENT);
		return 2.5 * Math.pow(free / NEAR_RATIO, FAR_EXPONENT);
	}

	public static void apply(FindGeometry.Guidance guidance, String local, String peer) {
		if (guidance == null || !guidance.radio || guidance.technology != 3 || !matches(local, peer) || guidance.calibrated) return;
		double old = guidance.distance;
		guidance.distance = metres(old);
		guidance.calibrated = true;
		// Maps old minus and plus uncertainty through the curve, clamping the lower end at 0, and
		// keeps the wider side.
		if (Double.isFinite(guidance.uncertainty) && guidance.uncertainty >= 0) guidance.uncertainty = Math.max(
			guidance.distance - metres(Math.max(0, old - guidance.uncertainty)),
			metres(old + guidance.uncertainty) - guidance.distance
		);
	}
}
