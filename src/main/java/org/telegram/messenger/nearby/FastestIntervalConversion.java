package org.telegram.messenger.nearby;

import android.ranging.oob.OobInitiatorRangingConfig;

import j$.time.Duration;
import j$.time.TimeConversions;

/**
 * Sets the fastest interval after converting the j$.time Duration to the platform java.time type.
 */
public abstract class FastestIntervalConversion {
    public static OobInitiatorRangingConfig.Builder set(OobInitiatorRangingConfig.Builder builder, Duration value) {
        return builder.setFastestRangingInterval(TimeConversions.convert(value));
    }
}
