/*
 * Creates a fresh DataNotificationConfig.Builder, which start() uses to set the result
 * notification type.
 */
package org.telegram.messenger.nearby;

import android.ranging.DataNotificationConfig;

public abstract class DataNotificationConfigBuilderFactory {
    public static DataNotificationConfig.Builder newBuilder() {
        return new DataNotificationConfig.Builder();
    }
}
