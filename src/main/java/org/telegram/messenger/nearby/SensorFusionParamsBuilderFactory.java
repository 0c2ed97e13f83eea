/*
 * Creates a fresh SensorFusionParams.Builder, which start() uses to switch sensor fusion off.
 */
package org.telegram.messenger.nearby;

import android.ranging.SensorFusionParams;

public abstract class SensorFusionParamsBuilderFactory {
    public static SensorFusionParams.Builder newBuilder() {
        return new SensorFusionParams.Builder();
    }
}
