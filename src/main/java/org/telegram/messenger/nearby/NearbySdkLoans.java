/*
 * Holds a memory budget charge for each payload or stream handed to the nearby SDK until the SDK
 * reports it finished. Loans are keyed by endpoint and transfer id. borrow charges either a
 * retained frame lease or a budget ticket, and borrowStream charges a fixed ticket for a stream
 * owner. terminal removes the loan, closes its stream owner, releases the charge and completes any
 * linked traffic entry. The counters change only under the object's lock.
 */
package org.telegram.messenger.nearby;

import java.util.Map;
import java.util.TreeMap;

final class NearbySdkLoans {
    private final NearbyMemoryBudget budget;
    private final Map<Key, Loan> loans = new TreeMap<>();
    private long borrowed;
    private long returned;
    private long streamCleanupFailures;
    private long refused;

    NearbySdkLoans(NearbyMemoryBudget budget) {
        this.budget = budget;
    }

    synchronized boolean borrow(String endpointId, long transferId, byte[] bytes,
                                NearbyImmutableFrame frame) {
        return borrow(endpointId, transferId, bytes, frame, null);
    }

    boolean borrow(String endpointId, long transferId, byte[] bytes, NearbyImmutableFrame frame,
                   NearbyTrafficQueue.Entry flight) {
        synchronized (this) {
            if (endpointId == null || bytes == null) throw new IllegalArgumentException("SDK loan");
            Key key = new Key(endpointId, transferId);
            // A key already on loan is refused without taking any charge, and the refused counter
            // is not incremented.
            if (loans.containsKey(key)) return false;
            NearbyImmutableFrame.Lease lease = null;
            NearbyMemoryBudget.Ticket ticket = null;
            if (frame != null) {
                // A frame supplies its own charge. The lease must expose this exact array; on a
                // mismatch the lease is closed and the call throws.
                lease = frame.tryRetain(256L, NearbyMemoryBudget.Category.EXECUTION);
                if (lease == null) { refused++; return false; }
                if (lease.dataForTransport() != bytes) {
                    lease.close();
                    throw new IllegalArgumentException("SDK frame bytes");
                }
            } else {
                // Bytes with 7 at index 0 and 2 or 3 at index 6 are charged as REALTIME; all
                // others take the category chosen by NearbyOwnedBytesQueue.
                NearbyMemoryBudget.Category category =
                        bytes.length > 6 && bytes[0] == 7 && (bytes[6] == 2 || bytes[6] == 3)
                        ? NearbyMemoryBudget.Category.REALTIME
                        : NearbyOwnedBytesQueue.category(bytes);
                // The charge is the length plus 31, rounded down to a multiple of 8, plus 256. For
                // example, 100 bytes cost 128 + 256 = 384.
                ticket = budget.tryAcquire(8L * ((bytes.length + 31L) / 8L) + 256L, category);
                if (ticket == null) { refused++; return false; }
            }
            // If storing the loan fails, the charge just taken is released before rethrowing, so
            // nothing stays held.
            try {
                loans.put(key, new Loan(bytes, lease, ticket, flight));
                borrowed++;
                return true;
            } catch (RuntimeException | Error failure) {
                if (lease != null) lease.close();
                if (ticket != null) ticket.close();
                throw failure;
            }
        }
    }

    synchronized boolean borrowStream(String endpointId, long payloadId, AutoCloseable owner) {
        if (endpointId == null || owner == null) throw new IllegalArgumentException("SDK stream loan");
        Key key = new Key(endpointId, payloadId);
        if (loans.containsKey(key)) return false;
        // A stream loan holds no bytes, so only a fixed 320-unit EXECUTION charge is taken.
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(256L + 64L, NearbyMemoryBudget.Category.EXECUTION);
        if (ticket == null) { refused++; return false; }
        try {
            loans.put(key, new Loan(null, null, ticket, null, owner));
            borrowed++;
            return true;
        } catch (RuntimeException | Error failure) {
            ticket.close();
            throw failure;
        }
    }

    /**
     * A failed close is counted rather than thrown, so terminal still goes on to release the
     * charge.
     */
    void closeUnacceptedStream(AutoCloseable owner) {
        try { owner.close(); }
        catch (Exception ignored) { synchronized (this) { streamCleanupFailures++; } }
    }

    /**
     * The loan is removed under the lock, but closing and completion run outside it. A missing or
     * already finished key returns false, so a repeated terminal call does nothing.
     */
    boolean terminal(String endpointId, long transferId, boolean success) {
        Loan loan;
        synchronized (this) {
            loan = loans.remove(new Key(endpointId, transferId));
            if (loan == null) return false;
            returned++;
        }
        try {
            if (loan.streamOwner != null) closeUnacceptedStream(loan.streamOwner);
        } finally { loan.close(); }
        // The flight entry is completed only after the charge is released, as WRITTEN on success
        // and FAILED otherwise.
        if (loan.flight != null) {
            loan.flight.complete(success,
                    success ? NearbyTrafficQueue.Reason.WRITTEN : NearbyTrafficQueue.Reason.FAILED);
        }
        return true;
    }

    synchronized long outstanding() { return loans.size(); }
    synchronized long borrowed() { return borrowed; }
    synchronized long returned() { return returned; }

    private static final class Key implements Comparable<Key> {
        final String endpoint;
        final long id;
        Key(String endpoint, long id) { this.endpoint = endpoint; this.id = id; }
        @Override public int compareTo(Key other) {
            // TreeMap orders keys by compareTo, which agrees with equals: endpoint first, then id.
            // The identity test only shortcuts the case of a shared string.
            int result = endpoint == other.endpoint ? 0 : endpoint.compareTo(other.endpoint);
            return result != 0 ? result : Long.compare(id, other.id);
        }
        @Override public boolean equals(Object other) {
            return other instanceof Key && id == ((Key) other).id && endpoint.equals(((Key) other).endpoint);
        }
        @Override public int hashCode() { return endpoint.hashCode() * 31 + Long.hashCode(id); }
    }

    private static final class Loan {
        final byte[] bytes;
        final NearbyImmutableFrame.Lease lease;
        final NearbyMemoryBudget.Ticket ticket;
        final NearbyTrafficQueue.Entry flight;
        final AutoCloseable streamOwner;

        Loan(byte[] bytes, NearbyImmutableFrame.Lease lease, NearbyMemoryBudget.Ticket ticket,
             NearbyTrafficQueue.Entry flight) {
            this(bytes, lease, ticket, flight, null);
        }

        Loan(byte[] bytes, NearbyImmutableFrame.Lease lease, NearbyMemoryBudget.Ticket ticket,
             NearbyTrafficQueue.Entry flight, AutoCloseable streamOwner) {
            this.bytes = bytes;
            this.lease = lease;
            this.ticket = ticket;
            this.flight = flight;
            this.streamOwner = streamOwner;
        }

        /**
         * The ticket is closed even if closing the lease throws.
         */
        void close() {
            try { if (lease != null) lease.close(); }
            finally { if (ticket != null) ticket.close(); }
        }
    }
}
