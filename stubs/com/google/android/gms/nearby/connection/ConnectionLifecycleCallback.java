// Stand-in for com.google.android.gms.nearby.connection.ConnectionLifecycleCallback.
package com.google.android.gms.nearby.connection;

/** Connection requests, their result and disconnection of one endpoint. */
public abstract class ConnectionLifecycleCallback {
    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo info);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution resolution);

    public abstract void onDisconnected(String endpointId);
}
