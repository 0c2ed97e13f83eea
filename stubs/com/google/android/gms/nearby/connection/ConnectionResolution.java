// Stand-in for com.google.android.gms.nearby.connection.ConnectionResolution.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

/** Outcome of a connection: both sides accepted, or one rejected. */
public final class ConnectionResolution {
    private final Status status;

    ConnectionResolution(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
