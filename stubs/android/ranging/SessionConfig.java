/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

public final class SessionConfig {
    /**
     * Public fields here, where the Android class exposes these settings through getters.
     */
    public final boolean angleOfArrival;
    public final SensorFusionParams fusion;
    public final DataNotificationConfig notification;

    private SessionConfig(boolean angleOfArrival, SensorFusionParams fusion, DataNotificationConfig notification) {
        this.angleOfArrival = angleOfArrival;
        this.fusion = fusion;
        this.notification = notification;
    }

    public static final class Builder {
        private boolean angleOfArrival;
        private SensorFusionParams fusion;
        private DataNotificationConfig notification;

        public Builder setAngleOfArrivalNeeded(boolean value) {
            angleOfArrival = value;
            return this;
        }

        public Builder setSensorFusionParams(SensorFusionParams value) {
            fusion = value;
            return this;
        }

        public Builder setDataNotificationConfig(DataNotificationConfig value) {
            notification = value;
            return this;
        }

        public SessionConfig build() {
            return new SessionConfig(angleOfArrival, fusion, notification);
        }
    }
}
