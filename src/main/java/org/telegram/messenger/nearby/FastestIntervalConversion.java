package org.telegram.messenger.nearby;

import android.ranging.oob.OobInitiatorRangingConfig;

import java.time.Duration;

/**
 * Sets the fastest interval from the given Duration.
 */
public abstract class FastestIntervalConversion {
    public static OobInitiatorRangingConfig.Builder set(OobInitiatorRangingConfig.Builder builder, Duration value) {
        return builder.setFastestRangingInterval(value);
    }
}
