/*
 * An empty abstract class in this package; it declares no fields or methods.
 */
package org.telegram.messenger;

public abstract class MessageNotificationGroup$$ExternalSyntheticApiModelOutline0 {
}
