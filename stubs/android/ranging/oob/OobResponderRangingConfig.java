/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging.oob;

import android.ranging.RangingConfig;

public final class OobResponderRangingConfig extends RangingConfig {
    public final DeviceHandle handle;

    private OobResponderRangingConfig(DeviceHandle handle) {
        this.handle = handle;
    }

    public static final class Builder {
        private final DeviceHandle handle;

        public Builder(DeviceHandle handle) {
            this.handle = handle;
        }

        public OobResponderRangingConfig build() {
            return new OobResponderRangingConfig(handle);
        }
    }
}
