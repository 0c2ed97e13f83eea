package org.telegram.host;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Host part: Robolectric's PowerManager shadow takes a thermal listener only without an executor
 * and fails the form with one, which the peer video policy uses; this keeps both in one set.
 */
@Implements(PowerManager.class)
public class ShadowPowerManagerThermal extends ShadowPowerManager {
    @Implementation(minSdk = 29)
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener(listener);
    }
}
