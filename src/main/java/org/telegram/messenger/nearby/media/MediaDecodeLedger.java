/*
 * Keeps a fixed number of decode entries keyed by presentation timestamp, each with a packet
 * sequence, a source birth time and a start time, and hands those values back through the public
 * removed fields when remove finds a timestamp. When every slot is full, the entry with the lowest
 * insertion serial is overwritten and counted in evicted.
 */
package org.telegram.messenger.nearby.media;

import java.util.Arrays;

/** Fixed-capacity timestamp ledger; when full, the oldest inserted entry is evicted. */
public final class MediaDecodeLedger {
    public long evicted, removedStarted, removedSequence, removedSourceStamp;
    private final long[] pts, started, sequence, sourceStamp, order;
    private final boolean[] occupied;
    private long serial;

    public MediaDecodeLedger(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        pts = new long[capacity];
        started = new long[capacity];
        sequence = new long[capacity];
        sourceStamp = new long[capacity];
        order = new long[capacity];
        occupied = new boolean[capacity];
    }

    /**
     * The scan picks a slot with a matching timestamp first, then the first free slot, then the
     * oldest occupied slot. With capacity 2, putting 10, 20 and then 30 overwrites the slot of 10
     * and raises evicted to 1.
     */
    public void put(long presentationUs, long sourcePacketSequence, long sourceBirthUs, long startedUs) {
        int slot = -1, oldest = -1;
        for (int i = 0; i < pts.length; i++) {
            if (occupied[i] && pts[i] == presentationUs) {
                slot = i;
                break;
            }
            if (!occupied[i] && slot < 0) slot = i;
            if (occupied[i] && (oldest < 0 || order[i] < order[oldest])) oldest = i;
        }
        if (slot < 0) {
            slot = oldest;
            evicted++;
        }
        // Updating an existing timestamp keeps its serial, so refreshing an entry does not delay
        // its eviction.
        if (!occupied[slot] || pts[slot] != presentationUs) order[slot] = ++serial;
        occupied[slot] = true;
        pts[slot] = presentationUs;
        started[slot] = startedUs;
        sequence[slot] = sourcePacketSequence;
        sourceStamp[slot] = sourceBirthUs;
    }

    /**
     * Only the removed fields carry the result out, and they keep their earlier values when
     * nothing matches.
     */
    public boolean remove(long presentationUs) {
        for (int i = 0; i < pts.length; i++) {
            if (occupied[i] && pts[i] == presentationUs) {
                occupied[i] = false;
                removedStarted = started[i];
                removedSequence = sequence[i];
                removedSourceStamp = sourceStamp[i];
                return true;
            }
        }
        return false;
    }

    public void clear() {
        Arrays.fill(occupied, false);
    }
}
