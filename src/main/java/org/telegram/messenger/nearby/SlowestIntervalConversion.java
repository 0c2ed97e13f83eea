package org.telegram.messenger.nearby;

import android.ranging.oob.OobInitiatorRangingConfig;

import j$.time.Duration;
import j$.time.TimeConversions;

/**
 * Sets the slowest interval after converting the j$.time Duration to the platform java.time type.
 */
public abstract class SlowestIntervalConversion {
    public static OobInitiatorRangingConfig.Builder set(OobInitiatorRangingConfig.Builder builder, Duration value) {
        return builder.setSlowestRangingInterval(TimeConversions.convert(value));
    }
}
