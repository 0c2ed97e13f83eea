// Stand-in for com.google.android.gms.nearby.connection.PayloadTransferUpdate.
package com.google.android.gms.nearby.connection;

/** Progress of one payload on one endpoint. */
public final class PayloadTransferUpdate {
    /** Transfer states, as the real class numbers them. */
    public static final class Status {
        public static final int SUCCESS = 1, FAILURE = 2, IN_PROGRESS = 3, CANCELED = 4;

        private Status() {
        }
    }

    private final long payloadId;
    private final int status;

    PayloadTransferUpdate(long payloadId, int status) {
        this.payloadId = payloadId;
        this.status = status;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }
}
