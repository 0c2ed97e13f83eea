/*
 * Empty abstract class in org.telegram.ui with no members.
 */
package org.telegram.ui;

public abstract /* synthetic */ class MaxCaptchaActivity$4$$ExternalSyntheticApiModelOutline0 {
}
