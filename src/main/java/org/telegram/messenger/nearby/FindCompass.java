package org.telegram.messenger.nearby;

// Pure orientation policy used by the Find radar widget. Android's rotation matrix is
// device-to-world with X east, Y north and Z up.
public abstract class FindCompass {
	public static double heading(float[] matrix) {
		// Elements 1 and 4 are the east and north components of the device's Y axis in the
		// row-major 3x3 matrix.
		double east = matrix[1];
		double north = matrix[4];
		// When the device's Y axis is near vertical, use the negated Z axis instead.
		if (Math.hypot(east, north) < 0.5) {
			east = -matrix[2];
			north = -matrix[5];
		}
		if (Math.hypot(east, north) < 0.1) return Double.NaN;
		// atan2(east, north) gives 0 at north, increasing clockwise through east.
		return (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
	}

	/**
	 * A non-finite span is accepted; a finite one must lie within 15 to 100.
	 */
	public static boolean reliable(int samples, double accuracy, double span) {
		return samples >= 2 && Double.isFinite(accuracy) && accuracy >= 0 && accuracy <= 30 &&
			(!Double.isFinite(span) || span >= 15 && span <= 100);
	}

	// Conservative heading error in degrees for the given number of samples.
	public static double estimatedError(int samples) {
		// Zero or one sample gives 180, meaning no usable heading.
		return samples >= 3 ? 20 : samples >= 2 ? 45 : 180;
	}
}
