/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

public final class RangingMeasurement {
    private final double measurement;
    private final int confidence;

    public RangingMeasurement(double measurement, int confidence) {
        this.measurement = measurement;
        this.confidence = confidence;
    }

    public double getMeasurement() {
        return measurement;
    }

    public int getConfidence() {
        return confidence;
    }
}
