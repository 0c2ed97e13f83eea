package org.telegram.messenger.nearby;

// Pure geometry used by live Find guidance. All inputs are already in metres/degrees;
// no Android or UI state can therefore enter the distance, bearing or height policy.
public abstract class FindGeometry {
	/**
	 * Mean Earth radius in metres.
	 */
	private static final double EARTH_RADIUS = 6_371_008.8;

	public static final class Fix {
		public final double lat, lon, accuracy, altitude, verticalAccuracy;
		public final long received;
		public final double speed, speedAccuracy;

		public Fix(double lat, double lon, double accuracy, double altitude,
				   double verticalAccuracy, long received, double speed, double speedAccuracy) {
			this.lat = lat;
			this.lon = lon;
			this.accuracy = accuracy;
			this.altitude = altitude;
			this.verticalAccuracy = verticalAccuracy;
			this.received = received;
			this.speed = speed;
			this.speedAccuracy = speedAccuracy;
		}

		/**
		 * Requires accuracy within (0, 5000] metres and a fix at most 15 seconds old that is not
		 * in the future.
		 */
		public boolean valid(long now) {
			return Double.isFinite(lat) && Math.abs(lat) <= 90 &&
				Double.isFinite(lon) && Math.abs(lon) <= 180 &&
				Double.isFinite(accuracy) && accuracy > 0 && accuracy <= 5000 &&
				now >= received && now - received <= 15_000;
		}
	}

	public static final class Guidance {
		public double distance, bearing, uncertainty, height = Double.NaN, heightUncertainty = Double.NaN,
			relativeBearing = Double.NaN;
		public boolean directionReliable, calibrated, radio;
		public int technology = -1;
	}

	public static Guidance between(Fix me, Fix peer, long now) {
		if (me == null || peer == null || !me.valid(now) || !peer.valid(now)) return null;
		// Haversine distance and initial great-circle bearing from me to peer.
		double lat1 = Math.toRadians(me.lat), lat2 = Math.toRadians(peer.lat);
		double dlon = Math.toRadians(peer.lon - me.lon);
		double a = sin((lat2 - lat1) / 2) * sin((lat2 - lat1) / 2) +
			cos(lat1) * cos(lat2) * sin(dlon / 2) * sin(dlon / 2);
		Guidance result = new Guidance();
		// a is clamped into [0, 1] so rounding cannot push sqrt or asin out of their domain.
		result.distance = asin(sqrt(max(0, min(1, a)))) * (EARTH_RADIUS * 2);
		double y = sin(dlon) * cos(lat2);
		double x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dlon);
		// Wrapped into [0, 360), with 0 at north and increasing clockwise.
		result.bearing = (Math.toDegrees(atan2(y, x)) + 360) % 360;
		// Twice the summed horizontal accuracies, so 10 m and 15 m give 50 m.
		result.uncertainty = (me.accuracy + peer.accuracy) * 2;
		// Direction needs a distance beyond both 5 m and the uncertainty, with each accuracy at
		// most 30 m.
		result.directionReliable = result.distance > max(5, result.uncertainty) &&
			me.accuracy <= 30 && peer.accuracy <= 30;
		// Height stays NaN unless both vertical accuracies lie within (0, 10] metres.
		if (Double.isFinite(me.altitude) && Double.isFinite(peer.altitude) &&
			me.verticalAccuracy > 0 && peer.verticalAccuracy > 0 &&
			me.verticalAccuracy <= 10 && peer.verticalAccuracy <= 10) {
			result.height = peer.altitude - me.altitude;
			result.heightUncertainty = (me.verticalAccuracy + peer.verticalAccuracy) * 2;
		}
		return result;
	}

	// Positive values turn right; the result is wrapped into [-180, 180).
	public static double turn(double bearing, double heading) {
		// For bearings and headings in [0, 360): bearing 10 with heading 350 gives 20, a right
		// turn.
		return ((bearing - heading + 540) % 360) - 180;
	}

	// Lends a reliable GPS bearing to a target without a direction when both
	// distances agree within their tolerances.
	public static void borrowBearing(Guidance target, Guidance pedestrian) {
		if (target == null || pedestrian == null || target.directionReliable ||
			!pedestrian.directionReliable) return;
		// Technology 3 gets a wide tolerance of three quarters of the distance, at least 3 m.
		double tolerance = target.technology == 3
			? max(3, target.distance * 0.75)
			// Without a known uncertainty, fall back to a fifth of the distance.
			: Double.isFinite(target.uncertainty) ? target.uncertainty : max(3, target.distance * 0.20);
		// For example, a technology 3 target at 10 m has a tolerance of 7.5 m. A pedestrian at 12
		// m with 20 m uncertainty then agrees, since 2 <= 27.5.
		if (abs(pedestrian.distance - target.distance) <= pedestrian.uncertainty + tolerance) {
			target.bearing = pedestrian.bearing;
			target.directionReliable = true;
		}
	}

	// Compares only measurements from the same kind of source (radio or GPS).
	public static int trend(Guidance previous, Guidance current) {
		if (previous == null || current == null || previous.radio != current.radio ||
			!Double.isFinite(previous.uncertainty) || !Double.isFinite(current.uncertainty)) return 0;
		double change = current.distance - previous.distance;
		// 1 means farther and -1 means closer; changes within the summed uncertainties, at least 3
		// m, give 0.
		double threshold = max(3, previous.uncertainty + current.uncertainty);
		return change > threshold ? 1 : change < -threshold ? -1 : 0;
	}

	private static double min(double left, double right) {
		return left <= right ? left : right;
	}

	private static double max(double left, double right) {
		return left >= right ? left : right;
	}

	private static double abs(double value) {
		return java.lang.Math.abs(value);
	}

	private static double sqrt(double value) {
		return java.lang.Math.sqrt(value);
	}

	private static double sin(double value) {
		return java.lang.Math.sin(value);
	}

	private static double cos(double value) {
		return java.lang.Math.cos(value);
	}

	private static double asin(double value) {
		return java.lang.Math.asin(value);
	}

	private static double atan2(double y, double x) {
		return java.lang.Math.atan2(y, x);
	}
}
