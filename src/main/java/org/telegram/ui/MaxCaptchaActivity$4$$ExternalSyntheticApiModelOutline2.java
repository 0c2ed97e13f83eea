/*
 * Holds a static ensureSupported method whose body performs no work.
 */
package org.telegram.ui;

public abstract /* synthetic */ class MaxCaptchaActivity$4$$ExternalSyntheticApiModelOutline2 {
    public static /* synthetic */ void ensureSupported() {
    }
}
