/*
 * Creates a fresh SessionConfig.Builder, which start() fills with angle, fusion and notification
 * settings.
 */
package org.telegram.messenger.nearby;

import android.ranging.SessionConfig;

public abstract class SessionConfigBuilderFactory {
    public static SessionConfig.Builder newBuilder() {
        return new SessionConfig.Builder();
    }
}
