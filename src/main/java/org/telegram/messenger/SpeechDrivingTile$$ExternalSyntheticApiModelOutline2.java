/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package org.telegram.messenger;

public abstract /* synthetic */ class SpeechDrivingTile$$ExternalSyntheticApiModelOutline2 {
}
