/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

public final class SensorFusionParams {
    public final boolean enabled;

    private SensorFusionParams(boolean enabled) {
        this.enabled = enabled;
    }

    public static final class Builder {
        private boolean enabled = true;

        public Builder setSensorFusionEnabled(boolean value) {
            enabled = value;
            return this;
        }

        public SensorFusionParams build() {
            return new SensorFusionParams(enabled);
        }
    }
}
