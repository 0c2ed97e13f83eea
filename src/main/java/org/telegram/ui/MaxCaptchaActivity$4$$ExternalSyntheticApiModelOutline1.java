/*
 * Static helper that builds an android.webkit.WebMessage from a string payload and an array of
 * ports to transfer with it.
 */
package org.telegram.ui;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public abstract /* synthetic */ class MaxCaptchaActivity$4$$ExternalSyntheticApiModelOutline1 {
    public static /* synthetic */ WebMessage createWebMessage(String nonce, WebMessagePort[] webMessagePortArr) {
        return new WebMessage(nonce, webMessagePortArr);
    }
}
