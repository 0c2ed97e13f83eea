/*
 * Declares an empty abstract class with no members in this package.
 */
package org.telegram.messenger.nearby;

public abstract class NearbyFinder$$ExternalSyntheticApiModelOutline1 {}
