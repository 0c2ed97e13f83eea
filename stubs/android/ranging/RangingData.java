/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

public final class RangingData {
    private final RangingMeasurement distance;
    private final RangingMeasurement azimuth;
    private final int technology;
    private final long timestamp;

    public RangingData(RangingMeasurement distance, RangingMeasurement azimuth, int technology, long timestamp) {
        this.distance = distance;
        this.azimuth = azimuth;
        this.technology = technology;
        this.timestamp = timestamp;
    }

    public RangingMeasurement getDistance() {
        return distance;
    }

    public RangingMeasurement getAzimuth() {
        return azimuth;
    }

    public int getRangingTechnology() {
        return technology;
    }

    public long getTimestampMillis() {
        return timestamp;
    }
}
