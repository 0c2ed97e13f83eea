/*
 * Declares an empty marker interface with no methods in this package.
 */
package org.telegram.messenger.nearby.media;

public interface NearbyMediaObserver {}
