/*
 * Creates an empty OobInitiatorRangingConfig.Builder, to which start() adds the device handle and
 * the ranging intervals.
 */
package org.telegram.messenger.nearby;

import android.ranging.oob.OobInitiatorRangingConfig;

public abstract class InitiatorConfigBuilderFactory {
    public static OobInitiatorRangingConfig.Builder newBuilder() {
        return new OobInitiatorRangingConfig.Builder();
    }
}
