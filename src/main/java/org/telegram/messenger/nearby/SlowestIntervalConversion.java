package org.telegram.messenger.nearby;

import android.ranging.oob.OobInitiatorRangingConfig;

import java.time.Duration;

/**
 * Sets the slowest interval from the given Duration.
 */
public abstract class SlowestIntervalConversion {
    public static OobInitiatorRangingConfig.Builder set(OobInitiatorRangingConfig.Builder builder, Duration value) {
        return builder.setSlowestRangingInterval(value);
    }
}
