/*
 * Declares an abstract class whose only member is a static method m that takes nothing and does
 * nothing.
 */
package org.telegram.messenger.nearby;

public abstract class AndroidFindRanging$$ExternalSyntheticApiModelOutline17 {
    public static void m() {
    }
}
