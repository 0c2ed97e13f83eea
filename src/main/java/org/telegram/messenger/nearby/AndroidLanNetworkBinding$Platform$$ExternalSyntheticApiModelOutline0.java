/*
 * Public abstract class with no members or behavior.
 */
package org.telegram.messenger.nearby;

public abstract class AndroidLanNetworkBinding$Platform$$ExternalSyntheticApiModelOutline0 {}
