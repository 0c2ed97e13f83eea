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

    private final long payloadId, total, transferred;
    private final int status;

    PayloadTransferUpdate(long payloadId, int status, long total, long transferred) {
        this.payloadId = payloadId;
        this.status = status;
        this.total = total;
        this.transferred = transferred;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }

    public long getBytesTransferred() {
        return transferred;
    }
}
