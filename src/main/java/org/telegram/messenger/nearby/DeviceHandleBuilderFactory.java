/*
 * Creates a DeviceHandle.Builder that pairs a ranging device with the transport carrying its
 * out-of-band messages; start() passes the inner Link.
 */
package org.telegram.messenger.nearby;

import android.ranging.RangingDevice;
import android.ranging.oob.DeviceHandle;
import android.ranging.oob.TransportHandle;

public abstract class DeviceHandleBuilderFactory {
    public static DeviceHandle.Builder newBuilder(RangingDevice device, TransportHandle transport) {
        return new DeviceHandle.Builder(device, transport);
    }
}
