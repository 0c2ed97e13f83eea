// Stand-in for com.google.android.gms.nearby.connection.ConnectionInfo.
package com.google.android.gms.nearby.connection;

/** The remote endpoint's name and the direction of a pending connection. */
public final class ConnectionInfo {
    private final String name;
    private final boolean incoming;

    ConnectionInfo(String name, boolean incoming) {
        this.name = name;
        this.incoming = incoming;
    }

    public String getEndpointName() {
        return name;
    }

}
