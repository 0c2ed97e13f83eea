/*
 * Holds outgoing frames in two FIFO lists, control and general, and chooses between them by
 * deficit round robin: each visit adds a class's quantum to its credit, and a class sends its head
 * frame once credit covers the frame's length. Each node holds a lease on a shared frame, closed
 * by poll or clear. The peek methods and poll all go through select, which caches its choice until
 * poll removes it.
 */
package org.telegram.messenger.nearby;

// Deficit round robin between control (class 0) and general (class 1) frames.
final class NearbyOwnedBytesQueue implements AutoCloseable {
    private final NearbyMemoryBudget budget;
    private final Node[] heads = new Node[2];
    private final Node[] tails = new Node[2];
    private final long[] deficits = new long[2];
    /**
     * Control gains eight times the credit of general per round.
     */
    private final long[] quanta = {4096L, 512L};
    private int cursor, count, selectedClass;
    private Node selected;
    private NearbyMemoryBudget.Ticket base;

    NearbyOwnedBytesQueue(NearbyMemoryBudget budget) {
        this.budget = budget;
    }

    /**
     * Frames whose first byte is 2 or 9, or 7 with byte 6 equal to 1, count as general; all
     * others, including an empty array, as control.
     */
    static NearbyMemoryBudget.Category category(byte[] data) {
        return data.length > 0 && (data[0] == 2 ||
                data[0] == 9 || data.length > 6 && data[0] == 7 &&
                data[6] == 1) ?
                NearbyMemoryBudget.Category.GENERAL :
                NearbyMemoryBudget.Category.CONTROL;
    }

    /**
     * The local frame reference is closed whether or not queueing succeeds; the node's lease is
     * what the queue keeps.
     */
    boolean add(byte[] data) {
        NearbyImmutableFrame frame = NearbyImmutableFrame.tryCopy(data, budget, category(data));
        if (frame == null) return false;
        try {
            return addShared(frame, null);
        } finally {
            frame.close();
        }
    }

    boolean add(byte[] data, NearbyMemoryBudget.Category category) {
        NearbyImmutableFrame frame = NearbyImmutableFrame.tryCopy(data, budget, category);
        if (frame == null) return false;
        try {
            return addShared(frame, null);
        } finally {
            frame.close();
        }
    }

    boolean addShared(NearbyImmutableFrame frame, String messageId) {
        if (frame == null || frame.budget != budget) throw new IllegalArgumentException("queue frame");
        // The 384-byte base reservation is taken once; a refusal queues nothing.
        if (base == null && (base = budget.tryAcquire(384L, NearbyMemoryBudget.Category.CONTROL)) == null) {
            return false;
        }
        NearbyImmutableFrame.Lease lease = frame.tryRetain(256L);
        if (lease == null) return false;
        try {
            Node node = new Node(frame, lease, messageId);
            int fairClass = frame.category == NearbyMemoryBudget.Category.GENERAL ? 1 : 0;
            if (tails[fairClass] == null) heads[fairClass] = node;
            else tails[fairClass].next = node;
            tails[fairClass] = node;
            count++;
            return true;
        } catch (RuntimeException | Error e) {
            lease.close();
            throw e;
        }
    }

    private Node select() {
        // The cached choice keeps peek and poll on the same node even after new frames arrive.
        if (selected != null) return selected;
        while (count > 0) {
            for (int scanned = 0; scanned < 2; scanned++) {
                int fairClass = cursor;
                Node node = heads[fairClass];
                if (node == null) {
                    // An empty class loses leftover credit, so idle time is not saved up.
                    deficits[fairClass] = 0;
                    cursor = (cursor + 1) % 2;
                    continue;
                }
                long cost = Math.max(1, node.frame.length());
                if (deficits[fairClass] < cost) deficits[fairClass] += quanta[fairClass];
                if (deficits[fairClass] >= cost) {
                    selectedClass = fairClass;
                    selected = node;
                    return node;
                }
                cursor = (cursor + 1) % 2;
            }
            // Neither head is affordable. A 2000-byte general frame with 512 credit misses 1488,
            // so 3 rounds bring it to 2048.
            long rounds = Long.MAX_VALUE;
            for (int fairClass = 0; fairClass < 2; fairClass++) {
                Node node = heads[fairClass];
                if (node == null) continue;
                long cost = Math.max(1, node.frame.length());
                long missing = Math.max(0, cost - deficits[fairClass]);
                long needed = missing == 0 ? 0 : (missing - 1) / quanta[fairClass] + 1;
                rounds = Math.min(rounds, needed);
            }
            // Grant the rounds of credit the closest class still needs in one step.
            if (rounds > 0 && rounds < Long.MAX_VALUE) {
                for (int fairClass = 0; fairClass < 2; fairClass++) {
                    if (heads[fairClass] != null) deficits[fairClass] += quanta[fairClass] * rounds;
                }
            }
        }
        return null;
    }

    byte[] peek() {
        Node node = select();
        return node == null ? null : node.lease.dataForTransport();
    }

    NearbyImmutableFrame peekFrame() {
        Node node = select();
        return node == null ? null : node.frame;
    }

    String peekMessageId() {
        Node node = select();
        return node == null ? null : node.messageId;
    }

    byte[] poll() {
        Node node = select();
        if (node == null) return null;
        byte[] value = node.lease.dataForTransport();
        int fairClass = selectedClass;
        heads[fairClass] = node.next;
        node.next = null;
        if (heads[fairClass] == null) tails[fairClass] = null;
        // Cost is at least 1, so empty frames still use credit.
        deficits[fairClass] -= Math.max(1, node.frame.length());
        selected = null;
        count--;
        // The class keeps its turn while its credit covers the next head frame.
        if (heads[fairClass] == null || deficits[fairClass] < Math.max(1, heads[fairClass].frame.length())) {
            cursor = (fairClass + 1) % 2;
        }
        node.lease.close();
        return value;
    }

    boolean isEmpty() {
        return count == 0;
    }

    int size() {
        return count;
    }

    /**
     * Closes every lease and zeroes credit; the base reservation stays held until close.
     */
    void clear() {
        selected = null;
        for (int fairClass = 0; fairClass < 2; fairClass++) {
            Node node = heads[fairClass];
            tails[fairClass] = null;
            heads[fairClass] = null;
            deficits[fairClass] = 0;
            while (node != null) {
                Node next = node.next;
                node.next = null;
                node.lease.close();
                node = next;
            }
        }
        count = 0;
    }

    @Override
    public void close() {
        clear();
        if (base != null) {
            base.close();
            base = null;
        }
    }

    private static final class Node {
        final NearbyImmutableFrame frame;
        final String messageId;
        final NearbyImmutableFrame.Lease lease;
        Node next;

        Node(NearbyImmutableFrame frame, NearbyImmutableFrame.Lease lease, String messageId) {
            this.frame = frame;
            this.messageId = messageId;
            this.lease = lease;
        }
    }

}
