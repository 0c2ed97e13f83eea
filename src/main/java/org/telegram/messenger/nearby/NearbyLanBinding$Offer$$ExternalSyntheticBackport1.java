/*
 * Declares an empty abstract class with no members.
 */
package org.telegram.messenger.nearby;

public abstract class NearbyLanBinding$Offer$$ExternalSyntheticBackport1 {}
