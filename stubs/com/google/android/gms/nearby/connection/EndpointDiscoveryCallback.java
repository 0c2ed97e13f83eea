// Stand-in for com.google.android.gms.nearby.connection.EndpointDiscoveryCallback.
package com.google.android.gms.nearby.connection;

/** Advertisers of the discovered service appearing and leaving. */
public abstract class EndpointDiscoveryCallback {
    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

    public abstract void onEndpointLost(String endpointId);
}
