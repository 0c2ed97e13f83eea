/*
 * Creates an empty RangingDevice.Builder, which start() fills with a UUID derived from the peer.
 */
package org.telegram.messenger.nearby;

import android.ranging.RangingDevice;

public abstract class RangingDeviceBuilderFactory {
    public static RangingDevice.Builder newBuilder() {
        return new RangingDevice.Builder();
    }
}
