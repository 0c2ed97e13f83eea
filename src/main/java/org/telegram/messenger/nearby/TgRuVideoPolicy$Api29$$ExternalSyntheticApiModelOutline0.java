/*
 * Declares no members; being abstract, it cannot be instantiated directly.
 */
package org.telegram.messenger.nearby;

public abstract /* synthetic */ class TgRuVideoPolicy$Api29$$ExternalSyntheticApiModelOutline0 {}
