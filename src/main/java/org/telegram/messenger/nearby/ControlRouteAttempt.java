/*
 * Holds one routed packet's frame and the record of edges it was tried on, under a memory budget
 * and reference counting. The constructor reserves metadata budget and adopts the packet bytes as
 * a frame, releasing both if either step fails. retain hands out leases that also retain the
 * frame, and visit charges a ticket for each newly tried edge. The publisher's close and each
 * lease's close drop one reference; the last drop frees the tickets, the metadata and the frame.
 */
package org.telegram.messenger.nearby;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class ControlRouteAttempt implements AutoCloseable {
    final NearbyImmutableFrame frame;
    byte[] wire;
    final String destination;
    final String sender;
    final String packetId;
    final String sourceIdentity;
    final boolean bulk;
    final String stream;
    final long expires;
    private final NearbyMemoryBudget budget;
    private NearbyMemoryBudget.Ticket metadata;
    private final Map<String, NearbyMemoryBudget.Ticket> attempted = new HashMap<>();
    private int references = 1;
    private boolean publisherClosed;

    ControlRouteAttempt(MeshPacket packet, String sourceIdentity, boolean forwarded,
                        boolean bulk, NearbyMemoryBudget budget,
                        NearbyImmutableFrame.ProducerCredit producerCredit)
            throws IOException {
        // Prepaid producer credit is accepted only for local, non-forwarded bulk packets with no
        // source identity, and its metadata is charged to EXECUTION.
        if (producerCredit != null && (!bulk || forwarded || sourceIdentity != null))
            throw new IllegalArgumentException("accepted local bulk source");
        this.destination = packet.to;
        this.sender = packet.from;
        this.packetId = packet.id;
        this.sourceIdentity = sourceIdentity;
        this.bulk = bulk;
        this.stream = packet.from + ":" + packet.to + ":" + packet.type;
        this.expires = packet.expires;
        this.budget = budget;
        // Estimated at 512 bytes plus two per character of stream and packet id; a 20-character
        // stream and 16-character id reserve 584.
        this.metadata = budget.tryAcquire(512
                + 2L * (stream.length() + packetId.length()),
                producerCredit == null ? NearbyMemoryBudget.Category.GENERAL
                        : NearbyMemoryBudget.Category.EXECUTION);
        if (metadata == null)
            throw new IOException("routed DATA metadata budget");
        NearbyImmutableFrame source = null;
        try {
            byte[] bytes = forwarded ? packet.forwarded() : packet.wire();
            source = producerCredit == null
                    ? NearbyImmutableFrame.tryAdopt(
                    bytes, budget, NearbyMemoryBudget.Category.GENERAL)
                    : NearbyImmutableFrame.tryAdoptPrepaid(
                    bytes, budget, producerCredit);
            if (source == null) throw new IOException("routed DATA source budget");
            wire = bytes;
            frame = source;
        } catch (Exception | Error exception) {
            if (source != null) source.close();
            metadata.close();
            metadata = null;
            throw exception;
        }
    }

    synchronized boolean tried(String edge) {
        return attempted.containsKey(edge);
    }

    /**
     * Returns false after the last release, for an edge already recorded, or when the budget
     * refuses 128 bytes plus two per character; on true the edge is recorded and charged.
     */
    synchronized boolean visit(String edge) {
        if (references == 0 || attempted.containsKey(edge))
            return false;
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(
                128L + 2L * edge.length(), NearbyMemoryBudget.Category.EXECUTION);
        if (ticket == null) return false;
        try {
            attempted.put(edge, ticket);
            return true;
        } catch (RuntimeException | Error exception) {
            ticket.close();
            throw exception;
        }
    }

    synchronized boolean live(long now) {
        return references > 0 && expires > now;
    }

    /**
     * Returns null after the last release or when the frame refuses another retention; the count
     * rises only once the lease exists.
     */
    synchronized Lease retain() {
        if (references == 0) return null;
        NearbyImmutableFrame.Lease source = frame.tryRetain(
                192, NearbyMemoryBudget.Category.EXECUTION);
        if (source == null) return null;
        try {
            Lease lease = new Lease(this, source);
            references++;
            return lease;
        } catch (RuntimeException | Error exception) {
            source.close();
            throw exception;
        }
    }

    /**
     * Drops only the publisher's own initial reference, once; outstanding leases keep the route
     * alive.
     */
    @Override public synchronized void close() {
        if (publisherClosed) return;
        publisherClosed = true;
        release();
    }

    /**
     * Runs its cleanup only when the count reaches zero.
     */
    private synchronized void release() {
        if (--references != 0) return;
        wire = null;
        for (NearbyMemoryBudget.Ticket ticket : attempted.values())
            ticket.close();
        attempted.clear();
        metadata.close();
        metadata = null;
        frame.close();
    }

    /**
     * A holder's claim on the route; route() throws after close, and close is idempotent, dropping
     * the route reference before its frame retention.
     */
    static final class Lease implements AutoCloseable {
        private ControlRouteAttempt route;
        private NearbyImmutableFrame.Lease source;

        private Lease(ControlRouteAttempt route, NearbyImmutableFrame.Lease source) {
            this.route = route;
            this.source = source;
        }

        synchronized ControlRouteAttempt route() {
            if (route == null) throw new IllegalStateException("closed route holder");
            return route;
        }

        @Override public synchronized void close() {
            ControlRouteAttempt owner = route;
            if (owner == null) return;
            route = null;
            owner.release();
            NearbyImmutableFrame.Lease borrowedSource = source;
            source = null;
            borrowedSource.close();
        }
    }
}
