/*
 * Declares an abstract class in this package with no fields or methods.
 */
package org.telegram.messenger.nearby;

public abstract class AndroidFindRanging$$ExternalSyntheticApiModelOutline40 {
}
