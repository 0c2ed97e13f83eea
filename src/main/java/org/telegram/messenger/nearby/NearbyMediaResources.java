package org.telegram.messenger.nearby;

import org.telegram.messenger.nearby.media.MediaResources;

/**
 * Media credits and buffers charged to one category of a {@link NearbyMemoryBudget}. Buffers are
 * leases on a {@link NearbyImmutableFrame}, so adopted arrays are never copied and can be handed
 * to the shared transport send.
 */
final class NearbyMediaResources implements MediaResources {
    private final NearbyMemoryBudget budget;
    private final NearbyMemoryBudget.Category category;

    NearbyMediaResources(NearbyMemoryBudget budget, NearbyMemoryBudget.Category category) {
        if (budget == null || category == null) throw new IllegalArgumentException("media resources");
        this.budget = budget;
        this.category = category;
    }

    @Override
    public Credit tryAcquire(long bytes) {
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(Math.max(0L, bytes), category);
        return ticket == null ? null : ticket::close;
    }

    @Override
    public Buffer tryCopy(byte[] data) {
        return own(NearbyImmutableFrame.tryCopy(data, budget, category));
    }

    /** Takes the array without copying; on null the caller still owns it. */
    Buffer tryAdopt(byte[] data) {
        return own(NearbyImmutableFrame.tryAdopt(data, budget, category));
    }

    /** As {@link #tryAdopt(byte[])}, also charging the transport's execution allowance. */
    Buffer tryAdopt(byte[] data, long allowance) {
        return own(NearbyImmutableFrame.tryAdopt(data, budget, category, Math.max(0L, allowance)));
    }

    private Owned own(NearbyImmutableFrame frame) {
        if (frame == null) return null;
        try {
            NearbyImmutableFrame.Lease lease = frame.tryRetain(0L);
            return lease == null ? null : new Owned(frame, lease);
        } finally {
            // The lease alone keeps the frame alive from here on.
            frame.close();
        }
    }

    /** One hold on a frame's bytes; retain adds another hold on the same bytes. */
    final class Owned implements Buffer {
        private final NearbyImmutableFrame frame;
        private final NearbyImmutableFrame.Lease lease;

        private Owned(NearbyImmutableFrame frame, NearbyImmutableFrame.Lease lease) {
            this.frame = frame;
            this.lease = lease;
        }

        NearbyImmutableFrame frame() {
            return frame;
        }

        @Override
        public byte[] bytes() {
            return lease.dataForTransport();
        }

        @Override
        public Buffer retain(long ownerBytes) {
            NearbyImmutableFrame.Lease added = frame.tryRetain(Math.max(0L, ownerBytes));
            return added == null ? null : new Owned(frame, added);
        }

        @Override
        public void close() {
            lease.close();
        }
    }
}
