// Stand-in for com.google.android.gms.nearby.connection.DiscoveredEndpointInfo.
package com.google.android.gms.nearby.connection;

/** A discovered advertiser's name and service. */
public final class DiscoveredEndpointInfo {
    private final String serviceId, name;

    DiscoveredEndpointInfo(String serviceId, String name) {
        this.serviceId = serviceId;
        this.name = name;
    }

    public String getEndpointName() {
        return name;
    }
}
