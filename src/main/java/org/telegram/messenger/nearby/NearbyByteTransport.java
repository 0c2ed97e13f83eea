/*
 * Sends payloads over the LAN backend for endpoints NearbyLanTransport owns, and over Google
 * Nearby Connections for all others. Before the SDK gets byte payloads, streams or queued frames,
 * they are charged against NearbySdkLoans. A loan is released with a failed terminal when a send
 * throws or LAN refuses, and through a failure listener on the SDK task. Callers report other
 * outcomes with terminal. Refusals come back as failed Tasks carrying AdmissionFailure. The
 * volatile lan field is read once into a local in each method, so one call uses one backend
 * throughout.
 */
package org.telegram.messenger.nearby;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

final class NearbyByteTransport {
    /**
     * requiredExecutionBytes tells the sender how much execution budget a retry would need; 0
     * means unknown, as when no LAN backend is set.
     */
    static final class AdmissionFailure extends IOException {

        final long requiredExecutionBytes;
        AdmissionFailure(String message, long requiredExecutionBytes) {
            super(message);
            this.requiredExecutionBytes = requiredExecutionBytes;
        }
    }
    volatile NearbyLanBackend lan;
    final NearbySdkLoans sdkLoans = new NearbySdkLoans(NearbyMemoryBudget.process());
    private final ConnectionsClient nearby;

    NearbyByteTransport(ConnectionsClient nearby) {
        this.nearby = nearby;
    }

    /**
     * Sizes must be 1 to 32768 bytes. Radio endpoints cost a flat 384 bytes, LAN endpoints return
     * −1 while no backend is attached, and otherwise the shared LAN media charge applies.
     */
    long mediaExecutionAllowanceBytes(String endpointId, int payloadBytes) {
        if (payloadBytes < 1 || payloadBytes > 32768) {
            throw new IllegalArgumentException("media payload size");
        }
        if (!NearbyLanTransport.owns(endpointId)) {
            return 384L;
        }
        NearbyLanBackend current = lan;
        return current == null ? -1L
            : NearbyLanTransport.sharedMediaExecutionCharge(payloadBytes);
    }

    /**
     * Accepts only STREAM payloads for radio endpoints. Every other outcome, including budget
     * refusal and runtime exceptions, returns a failed task.
     */
    Task<Void> sendOwnedStream(
        String endpointId, Payload payload, AutoCloseable owner
    ) {
        if (owner == null) throw new IllegalArgumentException("stream owner");
        boolean accepted = false;
        try {
            if (payload.getType() != Payload.Type.STREAM
                || NearbyLanTransport.owns(endpointId)) {
                return Tasks.forException(
                    new IOException("SDK stream endpoint unavailable")
                );
            }
            if (!sdkLoans.borrowStream(endpointId, payload.getId(), owner)) {
                return Tasks.forException(new AdmissionFailure(
                    "SDK stream metadata budget unavailable",
                    320L));
            }
            accepted = true;
        } catch (RuntimeException failure) {
            return Tasks.forException(failure);
        } finally {
            // Runs on every path that did not reach accepted = true, including the early returns,
            // so a refused owner is always passed to closeUnacceptedStream.
            if (!accepted) sdkLoans.closeUnacceptedStream(owner);
        }
        return radioAdmission(endpointId, payload);
    }

    Task<Void> sendShared(
        String endpointId, Payload payload, NearbyImmutableFrame frame, boolean sideChannel
    ) {
        // A LAN send takes no SDK loan here and resolves at once with a null result.
        if (!NearbyLanTransport.owns(endpointId)) return sendRadio(endpointId, payload, frame);
        NearbyLanBackend current = lan;
        if (current != null && current.sendShared(
            endpointId, payload.getId(), frame, sideChannel)) return Tasks.forResult(null);
        return Tasks.forException(new AdmissionFailure(
            "LAN admission/link unavailable",
            current == null ? 0L : current.sharedSendRequiredExecutionBytes(endpointId)));
    }

    Task<Void> sendQueuedShared(
        String endpointId, Payload payload, NearbyImmutableFrame frame, boolean sideChannel,
        NearbyTrafficQueue.Entry entry) {
        // Takes the loan for both routes before sending; if it is refused, the queue entry is
        // completed as FAILED.
        if (!sdkLoans.borrow(endpointId, payload.getId(), payload.asBytes(), frame, entry)) {
            entry.complete(false, NearbyTrafficQueue.Reason.FAILED);
            return Tasks.forException(
                new AdmissionFailure(
                    "Nearby flight budget unavailable",
                    320L
                ));
        }
        if (!NearbyLanTransport.owns(endpointId)) return radioAdmission(endpointId, payload);
        try {
            NearbyLanBackend current = lan;
            if (current != null && current.sendShared(
                endpointId, payload.getId(), frame, sideChannel
            )) return Tasks.forResult(null);
            long required = current == null ? 0L : current.sharedSendRequiredExecutionBytes(endpointId);
            // Adds the 384-byte radio charge only when the backend reports a real need; for
            // example 1000 becomes 1384, while 0 stays 0.
            if (required > 0L) required += 384L;
            sdkLoans.terminal(endpointId, payload.getId(), false);
            return Tasks.forException(new AdmissionFailure(
                "LAN admission/link unavailable", required
            ));
        } catch (RuntimeException failure) {
            sdkLoans.terminal(endpointId, payload.getId(), false);
            return Tasks.forException(failure);
        } catch (Error error) {
            // An Error still releases the loan, and any failure during that release is attached as
            // suppressed before the original Error is rethrown.
            try {
                sdkLoans.terminal(endpointId, payload.getId(), false);
            } catch (RuntimeException | Error suppressed) {
                if (suppressed != error) error.addSuppressed(suppressed);
            }
            throw error;
        }
    }

    private Task<Void> sendRadio(
        String endpointId, Payload payload, NearbyImmutableFrame frame
    ) {
        // Only BYTES payloads borrow budget; other types go straight to the SDK without a loan.
        if (payload.getType() == Payload.Type.BYTES) {
            if (!sdkLoans.borrow(endpointId, payload.getId(), payload.asBytes(), frame)) {
                return Tasks.forException(new AdmissionFailure(
                    "Nearby byte budget unavailable",
                    320L));
            }
            return radioAdmission(endpointId, payload);
        }
        try {
            return nearby.sendPayload(endpointId, payload);
        } catch (RuntimeException failure) {
            return Tasks.forException(failure);
        }
    }

    /**
     * A failure while releasing the loan is attached to the original cause instead of replacing
     * it.
     */
    private void rejectedRadio(String endpoint, long payloadId, Throwable cause) {
        try {
            sdkLoans.terminal(endpoint, payloadId, false);
        } catch (RuntimeException | Error suppressed) {
            if (suppressed != cause) cause.addSuppressed(suppressed);
        }
    }

    private void knownRadioRejection(
        Task<Void> task, String endpoint, long payloadId, Throwable cause
    ) {
        try {
            // The loan is released only for a task already known to have failed; a pending or
            // successful task keeps it.
            if (task.isComplete() && !task.isSuccessful()) {
                rejectedRadio(endpoint, payloadId, cause);
            }
        } catch (RuntimeException | Error suppressed) {
            if (suppressed != cause) cause.addSuppressed(suppressed);
        }
    }

    private Task<Void> radioAdmission(String endpointId, Payload payload) {
        Task<Void> task;
        try {
            task = nearby.sendPayload(endpointId, payload);
        } catch (RuntimeException send) {
            rejectedRadio(endpointId, payload.getId(), send);
            return Tasks.forException(send);
        } catch (Error error) {
            rejectedRadio(endpointId, payload.getId(), error);
            throw error;
        }
        try {
            // The listener releases the loan when the SDK reports failure; success is left to
            // callers through terminal.
            return task.addOnFailureListener(failure -> sdkLoans.terminal(endpointId, payload.getId(), false));
        } catch (RuntimeException failure) {
            knownRadioRejection(task, endpointId, payload.getId(), failure);
            return Tasks.forException(failure);
        } catch (Error error) {
            knownRadioRejection(task, endpointId, payload.getId(), error);
            throw error;
        }
    }

    void terminal(String endpointId, long payloadId, boolean success) {
        sdkLoans.terminal(endpointId, payloadId, success);
    }

    /**
     * Bulk data goes only to LAN endpoints with an attached backend and returns false otherwise;
     * Payload.fromBytes supplies a fresh payload id.
     */
    boolean sendBulk(String endpointId, byte[] value) {
        NearbyLanBackend current = lan;
        if (!NearbyLanTransport.owns(endpointId) || current == null) return false;
        Payload payload = Payload.fromBytes(value);
        return current.send(endpointId, payload.getId(), value, true);
    }

    void prioritizeMedia(String endpointId) {
        NearbyLanBackend current = lan;
        if (current != null) current.prioritizeMedia(endpointId);
    }

    /**
     * Cancels on both backends because the payload could be in flight on either one; SDK
     * exceptions are ignored.
     */
    void cancelPayload(long payloadId) {
        NearbyLanBackend current = lan;
        if (current != null) current.cancel(payloadId);
        try {
            nearby.cancelPayload(payloadId);
        } catch (RuntimeException ignored) {}
    }

    void disconnectFromEndpoint(String endpointId) {
        if (NearbyLanTransport.owns(endpointId)) {
            NearbyLanBackend current = lan;
            if (current != null) current.disconnect(endpointId);
        } else {
            try {
                nearby.disconnectFromEndpoint(endpointId);
            } catch (RuntimeException ignored) {}
        }
    }
}
