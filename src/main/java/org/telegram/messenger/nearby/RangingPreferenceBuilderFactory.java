/*
 * Creates a RangingPreference.Builder from a device role and a ranging config, which start()
 * completes with session settings.
 */
package org.telegram.messenger.nearby;

import android.ranging.RangingConfig;
import android.ranging.RangingPreference;

public abstract class RangingPreferenceBuilderFactory {
    public static RangingPreference.Builder newBuilder(int role, RangingConfig config) {
        return new RangingPreference.Builder(role, config);
    }
}
