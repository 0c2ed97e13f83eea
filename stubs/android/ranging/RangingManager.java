/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

import java.util.concurrent.Executor;

/** No ranging hardware is present here, so the system never hands out this service. */
public final class RangingManager {
    public interface RangingCapabilitiesCallback {
        void onRangingCapabilities(RangingCapabilities capabilities);
    }

    private RangingManager() {}

    public void registerCapabilitiesCallback(Executor executor, RangingCapabilitiesCallback callback) {}

    public void unregisterCapabilitiesCallback(RangingCapabilitiesCallback callback) {}

    public RangingSession createRangingSession(Executor executor, RangingSession.Callback callback) {
        return new RangingSession(executor, callback);
    }
}
