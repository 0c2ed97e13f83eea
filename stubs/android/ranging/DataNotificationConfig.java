/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

public final class DataNotificationConfig {
    public final int type;

    private DataNotificationConfig(int type) {
        this.type = type;
    }

    public static final class Builder {
        private int type;

        public Builder setNotificationConfigType(int value) {
            type = value;
            return this;
        }

        public DataNotificationConfig build() {
            return new DataNotificationConfig(type);
        }
    }
}
