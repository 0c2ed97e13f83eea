// Stand-in for com.google.android.gms.nearby.connection.PayloadCallback.
package com.google.android.gms.nearby.connection;

/** Receives payloads and their transfer progress on a connected endpoint. */
public abstract class PayloadCallback {
    public abstract void onPayloadReceived(String endpointId, Payload payload);

    public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
