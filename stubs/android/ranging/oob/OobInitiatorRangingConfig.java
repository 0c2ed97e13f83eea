/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging.oob;

import android.ranging.RangingConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class OobInitiatorRangingConfig extends RangingConfig {
    /**
     * Public fields here, where the Android class exposes these values through getters; handles is
     * a copy of the builder's list taken at build time.
     */
    public final List<DeviceHandle> handles;
    public final Duration fastest, slowest;
    public final int mode, security;

    private OobInitiatorRangingConfig(Builder builder) {
        handles = new ArrayList<>(builder.handles);
        fastest = builder.fastest;
        slowest = builder.slowest;
        mode = builder.mode;
        security = builder.security;
    }

    public static final class Builder {
        private final List<DeviceHandle> handles = new ArrayList<>();
        private Duration fastest = Duration.ZERO, slowest = Duration.ZERO;
        private int mode, security;

        public Builder addDeviceHandle(DeviceHandle handle) {
            handles.add(handle);
            return this;
        }

        public Builder setFastestRangingInterval(Duration value) {
            fastest = value;
            return this;
        }

        public Builder setSlowestRangingInterval(Duration value) {
            slowest = value;
            return this;
        }

        public Builder setRangingMode(int value) {
            mode = value;
            return this;
        }

        public Builder setSecurityLevel(int value) {
            security = value;
            return this;
        }

        public OobInitiatorRangingConfig build() {
            return new OobInitiatorRangingConfig(this);
        }
    }
}
