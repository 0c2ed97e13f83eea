/*
 * Declares an empty abstract class with no members or behaviour.
 */
package org.telegram.messenger.nearby;

public abstract /* synthetic */ class NearbyCall$$ExternalSyntheticApiModelOutline2 {
}
