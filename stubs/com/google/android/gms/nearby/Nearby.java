// Stand-in for com.google.android.gms.nearby.Nearby (Play services Nearby Connections entry point).
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalConnections;

/** Hands out clients whose endpoints meet the other clients of this process. */
public final class Nearby {
    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new LocalConnections();
    }
}
