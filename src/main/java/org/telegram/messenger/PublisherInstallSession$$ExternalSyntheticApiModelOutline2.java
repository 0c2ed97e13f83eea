/*
 * Declares an empty abstract class here; it has no members at all.
 */
package org.telegram.messenger;

public abstract class PublisherInstallSession$$ExternalSyntheticApiModelOutline2 {}
