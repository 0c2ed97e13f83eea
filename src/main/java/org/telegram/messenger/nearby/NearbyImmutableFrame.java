/*
 * Shares one encoded byte array among several links while charging its memory to a
 * NearbyMemoryBudget. The frame starts with one reference held by its owner. Each Lease from
 * tryRetain adds a reference and its own metadata ticket, and closing the frame or a lease drops
 * one. When the count reaches zero the array is dropped and the allocation ticket is closed, then
 * any producer credit a prepaid frame holds. Factories return null when the budget refuses, and
 * give back anything they acquired.
 */
package org.telegram.messenger.nearby;

/**
 * An encoded frame held in a byte[] that can be handed to several links
 * without copying it again.
 *
 * Every Lease belongs to the frame that produced it and can be released
 * independently. Each Lease carries its own memory-account metadata.
 */
final class NearbyImmutableFrame implements AutoCloseable {
    /** Caller-owned credit retained by a prepaid frame until the frame's
     * final release. */
    interface ProducerCredit extends AutoCloseable {
        NearbyMemoryBudget budget();

        long reservedBytes();

        ProducerCredit retain();

        @Override
        void close();
    }

    final NearbyMemoryBudget budget;
    final NearbyMemoryBudget.Category category;
    final long producerSlackBytes;
    private final int length;
    private byte[] data;
    /**
     * Starts at 1 for the owner's reference; at zero, tryRetain and liveData throw.
     */
    private long references = 1;
    /**
     * Keeps repeated owner closes from releasing more than once.
     */
    private boolean ownerClosed;
    private NearbyMemoryBudget.Ticket allocation;
    /**
     * Set only by tryAdoptPrepaid; non-null marks a prepaid frame.
     */
    private ProducerCredit producer;

    /** Copies, and returns null if even the frame itself does not fit. */
    static NearbyImmutableFrame tryCopy(
            byte[] source,
            NearbyMemoryBudget budget,
            NearbyMemoryBudget.Category category
    ) {
        return create(source, budget, category, true, 0);
    }

    static NearbyImmutableFrame tryCopy(
            byte[] source,
            NearbyMemoryBudget budget,
            NearbyMemoryBudget.Category category,
            long producerSlackBytes
    ) {
        return create(source, budget, category, true, producerSlackBytes);
    }

    /** Takes ownership of a freshly encoded array without copying it.
     * The caller gives up the array on success only; on null it still owns it. */
    static NearbyImmutableFrame tryAdopt(
            byte[] owned,
            NearbyMemoryBudget budget,
            NearbyMemoryBudget.Category category
    ) {
        return create(owned, budget, category, false, 0);
    }

    static NearbyImmutableFrame tryAdopt(
            byte[] owned,
            NearbyMemoryBudget budget,
            NearbyMemoryBudget.Category category,
            long producerSlackBytes
    ) {
        return create(owned, budget, category, false, producerSlackBytes);
    }

    /** Adopts an already encoded frame while holding a retained producer credit. */
    static NearbyImmutableFrame tryAdoptPrepaid(
            byte[] owned,
            NearbyMemoryBudget budget,
            ProducerCredit credit
    ) {
        // The credit must come from the same budget and reserve at least three times the length
        // plus 24, plus 64 bytes. For a 100-byte frame that is (100 + 24) * 3 + 64 = 436 bytes.
        if (owned == null
                || budget == null
                || credit == null
                || credit.budget() != budget
                || credit.reservedBytes()
                < (owned.length + 24L) * 3L + 64L) {
            throw new IllegalArgumentException(
                    "prepaid source ownership");
        }
        // The frame keeps its own retained hold, closed on the final release. The credit passed in
        // stays with the caller.
        ProducerCredit retained = credit.retain();
        if (retained == null) return null;
        // Only the 64-byte frame header is charged here, to EXECUTION, since the payload is
        // covered by the credit.
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(
                64,
                NearbyMemoryBudget.Category.EXECUTION);
        if (ticket == null) {
            retained.close();
            return null;
        }
        try {
            NearbyImmutableFrame frame =
                    new NearbyImmutableFrame(
                            owned,
                            budget,
                            NearbyMemoryBudget.Category.GENERAL,
                            ticket,
                            0);
            frame.producer = retained;
            return frame;
        } catch (RuntimeException | Error error) {
            ticket.close();
            retained.close();
            throw error;
        }
    }

    /**
     * Each call returns a separate retained hold, or null when the frame is not prepaid.
     */
    synchronized ProducerCredit retainProducer() {
        return producer == null ? null : producer.retain();
    }

    boolean prepaid() {
        return producer != null;
    }

    private NearbyImmutableFrame(
            byte[] source,
            NearbyMemoryBudget budget,
            NearbyMemoryBudget.Category category,
            NearbyMemoryBudget.Ticket ticket,
            long producerSlackBytes
    ) {
        this.data = source;
        this.length = source.length;
        this.budget = budget;
        this.category = category;
        this.allocation = ticket;
        this.producerSlackBytes = producerSlackBytes;
    }

    private static NearbyImmutableFrame create(
            byte[] owned,
            NearbyMemoryBudget budget,
            NearbyMemoryBudget.Category category,
            boolean copy,
            long producerSlackBytes
    ) {
        // The slack limit is Long.MAX_VALUE minus 95. rounded is at most the length plus 31, so
        // rounded + 64 + slack cannot overflow.
        if (owned == null
                || budget == null
                || category == null
                || producerSlackBytes < 0
                || producerSlackBytes > 9223372036854775712L
                        - owned.length) {
            throw new IllegalArgumentException("frame ownership");
        }
        // Rounds the length plus 24 up to a multiple of 8. Example: a 10-byte array gives 40, so
        // the ticket asks for 40 + 64 = 104 bytes plus slack.
        long rounded = ((long) owned.length + 31) / 8 * 8;
        NearbyMemoryBudget.Ticket allocation = budget.tryAcquire(
                rounded + 64 + producerSlackBytes, category);
        if (allocation == null) return null;
        try {
            // The copy is made only after the budget accepts; adopted arrays are stored as given.
            return new NearbyImmutableFrame(
                    copy ? owned.clone() : owned,
                    budget,
                    category,
                    allocation,
                    producerSlackBytes);
        } catch (RuntimeException | Error error) {
            allocation.close();
            throw error;
        }
    }

    /** Reserves the Lease's own metadata bound as a fresh hold on the frame. */
    Lease tryRetain(long metadataBytes) {
        return tryRetain(metadataBytes, category);
    }

    /**
     * The metadata cap keeps metadataBytes + 64 from overflowing. The count rises only after the
     * Lease exists, so a failed construction leaves it unchanged and closes the ticket.
     */
    synchronized Lease tryRetain(
            long metadataBytes,
            NearbyMemoryBudget.Category category
    ) {
        if (references == 0) throw new IllegalStateException("released frame");
        if (metadataBytes < 0 || metadataBytes > Long.MAX_VALUE - 64) {
            throw new IllegalArgumentException("lease metadata");
        }
        if (category == null) {
            throw new IllegalArgumentException("lease category");
        }
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(metadataBytes + 64, category);
        if (ticket == null) return null;
        try {
            Lease lease = new Lease(this, ticket);
            references++;
            return lease;
        } catch (RuntimeException | Error error) {
            ticket.close();
            throw error;
        }
    }

    int length() {
        return length;
    }

    /** The frame's bytes; valid only while the frame is still referenced. */
    private synchronized byte[] liveData() {
        if (references == 0) throw new IllegalStateException("released frame");
        return data;
    }

    @Override
    public synchronized void close() {
        if (ownerClosed) return;
        ownerClosed = true;
        release();
    }

    /**
     * Runs once for the owner and once per closed lease. At zero, the ticket and credit are
     * detached from the fields before closing, and the credit is closed even when closing the
     * ticket throws.
     */
    private synchronized void release() {
        if (--references != 0) return;
        data = null;
        NearbyMemoryBudget.Ticket ticket = allocation;
        allocation = null;
        ProducerCredit finalProducer = producer;
        producer = null;
        try {
            ticket.close();
        } catch (Throwable first) {
            if (finalProducer != null) finalProducer.close();
            throw first;
        }
        if (finalProducer != null) finalProducer.close();
    }

    /**
     * Holds one reference on a frame plus the budget ticket for its own metadata; close returns
     * both and does nothing on repeat calls.
     */
    static final class Lease implements AutoCloseable {
        private NearbyImmutableFrame frame;
        private NearbyMemoryBudget.Ticket metadata;

        private Lease(NearbyImmutableFrame frame, NearbyMemoryBudget.Ticket metadata) {
            this.frame = frame;
            this.metadata = metadata;
        }

        synchronized int length() {
            return live().length;
        }

        /** See NearbyImmutableFrame#liveData; valid only while this lease is open. */
        synchronized byte[] dataForTransport() {
            return live().liveData();
        }

        private NearbyImmutableFrame live() {
            if (frame == null) throw new IllegalStateException("closed lease");
            return frame;
        }

        @Override
        public synchronized void close() {
            // The frame reference is released first, and the metadata ticket is closed in finally
            // so it is returned even if that release throws. Clearing frame first makes later
            // length and dataForTransport calls throw.
            NearbyImmutableFrame owner = frame;
            if (owner == null) return;
            frame = null;
            NearbyMemoryBudget.Ticket bytes = metadata;
            metadata = null;
            try {
                owner.release();
            } finally {
                bytes.close();
            }
        }
    }
}
