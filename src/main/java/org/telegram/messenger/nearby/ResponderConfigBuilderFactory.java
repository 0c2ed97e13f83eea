/*
 * Creates an OobResponderRangingConfig.Builder around one device handle; start() builds it
 * unchanged when it is not the initiator.
 */
package org.telegram.messenger.nearby;

import android.ranging.oob.DeviceHandle;
import android.ranging.oob.OobResponderRangingConfig;

public abstract class ResponderConfigBuilderFactory {
    public static OobResponderRangingConfig.Builder newBuilder(DeviceHandle handle) {
        return new OobResponderRangingConfig.Builder(handle);
    }
}
