/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

public abstract class RangingConfig {
}
