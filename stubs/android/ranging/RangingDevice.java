/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

import java.util.UUID;

public final class RangingDevice {
    public final UUID uuid;

    private RangingDevice(UUID uuid) {
        this.uuid = uuid;
    }

    public static final class Builder {
        private UUID uuid = UUID.randomUUID();

        public Builder setUuid(UUID value) {
            uuid = value;
            return this;
        }

        public RangingDevice build() {
            return new RangingDevice(uuid);
        }
    }
}
