// Stand-in for com.google.android.gms.nearby.connection.ConnectionsStatusCodes.
package com.google.android.gms.nearby.connection;

/** Status codes the stand-in reports. */
public final class ConnectionsStatusCodes {
    /**
     * The real class extends CommonStatusCodes and defines many more codes.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ALREADY_ADVERTISING = 8001;
    public static final int STATUS_ALREADY_DISCOVERING = 8002;
    public static final int STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003;
    public static final int STATUS_CONNECTION_REJECTED = 8004;
    public static final int STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005;
    public static final int STATUS_ENDPOINT_UNKNOWN = 8011;
    public static final int STATUS_PAYLOAD_IO_ERROR = 8013;

    private ConnectionsStatusCodes() {
    }
}
