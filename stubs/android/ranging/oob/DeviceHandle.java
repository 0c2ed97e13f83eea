/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging.oob;

import android.ranging.RangingDevice;

public final class DeviceHandle {
    /**
     * Public fields here, where the Android class exposes the device and transport through
     * getters.
     */
    public final RangingDevice device;
    public final TransportHandle transport;

    private DeviceHandle(RangingDevice device, TransportHandle transport) {
        this.device = device;
        this.transport = transport;
    }

    public static final class Builder {
        private final RangingDevice device;
        private final TransportHandle transport;

        public Builder(RangingDevice device, TransportHandle transport) {
            this.device = device;
            this.transport = transport;
        }

        public DeviceHandle build() {
            return new DeviceHandle(device, transport);
        }
    }
}
