/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

import java.util.Map;

public final class RangingCapabilities {
    private final Map<Integer, Integer> availability;

    public RangingCapabilities(Map<Integer, Integer> availability) {
        this.availability = availability;
    }

    public Map<Integer, Integer> getTechnologyAvailability() {
        return availability;
    }
}
