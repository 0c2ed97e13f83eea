/*
 * Declares an empty abstract class with no fields or methods, so it carries no behavior.
 */
package org.telegram.messenger.nearby;

public abstract class NearbyNotifications$$ExternalSyntheticApiModelOutline0 {
}
