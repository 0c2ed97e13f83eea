/*
 * Collects the fixed-size shards of a segment under a token until every data shard has arrived, or
 * all but one plus the XOR parity shard, then rebuilds the segment and returns it with its own
 * credit. Each stored shard, the parity copy and each pending unit can hold a credit from the
 * Admission, and every path that drops a unit closes it to return those credits. Units expire by
 * age at the start of each offer. Without an Admission, the pending map is capped instead by
 * evicting the oldest-inserted token.
 */
package org.telegram.messenger.nearby.media;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Bounded XOR-parity reassembly that can rebuild one missing shard per segment. */
public final class MediaShards {
    private static final int SHARD_BYTES = 1000;
    private static final int MAX_SEGMENT_BYTES = 24576;
    private static final int MAX_PENDING = 64;
    private static final long MAX_ASSEMBLY_AGE = 150L;

    public interface Admission {
        AutoCloseable acquire(long bytes);
    }

    private final LinkedHashMap pending = new LinkedHashMap();
    private final Admission admission;
    public long repaired, refused, expired;

    public MediaShards(Admission admission) { this.admission = admission; }

    private static final class Unit implements AutoCloseable {
        final int size, count;
        final long born;
        final AutoCloseable metadata;
        final byte[][] shards;
        final AutoCloseable[] credits;
        byte[] parity; AutoCloseable parityCredit; int received;
        Unit(int size, long born, AutoCloseable metadata) {
            this.size = size;
            // This is ceiling division: a 2500-byte segment has 3 shards of 1000, 1000 and 500
            // bytes.
            this.count = (size + SHARD_BYTES - 1) / SHARD_BYTES;
            this.born = born;
            this.metadata = metadata;
            shards = new byte[count][];
            credits = new AutoCloseable[count];
        }
        @Override public void close() {
            for (int i = 0; i < count; i++) { release(credits[i]); credits[i] = null; shards[i] = null; }
            release(parityCredit); parityCredit = null; parity = null; release(metadata);
        }
    }

    public void expire(long now) {
        for (Iterator it = pending.values().iterator(); it.hasNext(); ) {
            Unit u = (Unit) it.next();
            // Age is measured in the units of the now values passed in, and both these drops and
            // cap evictions add to expired.
            if (now - u.born > MAX_ASSEMBLY_AGE) {
                it.remove();
                u.close();
                expired++;
            }
        }
    }

    /** Index {@code shardCount} carries the parity shard; returns the segment once it can be rebuilt. */
    public Output offerOwned(String token, int index, int shardCount, int segmentSize, byte[] shard, int offset, int length, long now) {
        expire(now);
        // Returns null for malformed input. The shard count must match the segment size, the
        // parity shard must be a full 1000 bytes, and each data shard must have its exact length;
        // for example, shard 2 of a 2500-byte segment must be 500 bytes. The offset test is
        // written to avoid overflow in offset plus length.
        if (token == null || shard == null || offset < 0 || length < 0 || offset > shard.length - length
                || segmentSize < 1 || segmentSize > MAX_SEGMENT_BYTES
                || shardCount != (segmentSize + SHARD_BYTES - 1) / SHARD_BYTES
                || index < 0 || index > shardCount
                || length != (index == shardCount ? SHARD_BYTES : Math.min(SHARD_BYTES, segmentSize - index * SHARD_BYTES)))
            return null;
        Unit unit = (Unit) pending.get(token);
        boolean created = false;
        if (unit == null) {
            // The pending count is capped at 64 only when there is no Admission; with one, refused
            // metadata credits limit growth.
            if (admission == null) while (pending.size() >= MAX_PENDING) {
                String oldest = (String) pending.keySet().iterator().next();
                ((Unit) pending.remove(oldest)).close();
                expired++;
            }
            // The metadata cost grows with token length and shard count. Without an Admission this
            // value is null, and units carry no credits.
            AutoCloseable metadata = acquire(192L + token.length() * 2L + shardCount * 16L);
            if (admission != null && metadata == null) return null;
            try {
                unit = new Unit(segmentSize, now, metadata);
                pending.put(token, unit);
                created = true;
            } catch (RuntimeException | Error failure) {
                release(metadata);
                throw failure;
            }
        }
        // A token reused with a different segment size is refused, and the existing unit is left
        // untouched.
        if (unit.size != segmentSize) return null;
        byte[] copy = null; AutoCloseable credit = null;
        // A duplicate shard is ignored and charges no credit, but it can still trigger reassembly
        // below.
        if (index == shardCount ? unit.parity == null : unit.shards[index] == null) {
            credit = acquire(32L + length);
            if (admission != null && credit == null) {
                // A unit created by this call is discarded if its first shard cannot be paid for.
                if (created) { pending.remove(token); unit.close(); }
                return null;
            }
            try {
                copy = Arrays.copyOfRange(shard, offset, offset + length);
                if (index == shardCount) { unit.parity = copy; unit.parityCredit = credit; }
                else { unit.shards[index] = copy; unit.credits[index] = credit; unit.received++; }
            } catch (RuntimeException | Error failure) {
                release(credit);
                if (created) { pending.remove(token); unit.close(); }
                throw failure;
            }
        }
        // Reassembly starts when all data shards are present, or when the parity shard is present
        // and at most one data shard is missing.
        if (unit.received < shardCount && !(unit.parity != null && unit.received >= shardCount - 1)) return null;
        credit = acquire(32L + segmentSize);
        // If the output credit is refused, the complete unit stays pending until a later offer for
        // the token or age expiry.
        if (admission != null && credit == null) return null;
        try {
        byte[] out = new byte[segmentSize];
        int missing = -1;
        for (int i = 0; i < shardCount; i++) {
            if (unit.shards[i] == null) missing = i;
            else {
                System.arraycopy(unit.shards[i], 0, out, i * SHARD_BYTES, unit.shards[i].length);
            }
        }
        if (missing >= 0) {
            // The missing bytes are rebuilt as the parity shard XOR every other data shard. For a
            // 2500-byte segment with shard 1 missing, len is 1000 and shard 2 contributes only its
            // 500 bytes.
            int off = missing * SHARD_BYTES, len = Math.min(SHARD_BYTES, segmentSize - off);
            System.arraycopy(unit.parity, 0, out, off, len);
            for (int i = 0; i < shardCount; i++) if (i != missing) {
                // The last shard can be shorter than len, so only its real bytes are mixed in.
                int shardLength = Math.min(len, unit.shards[i].length);
                for (int j = 0; j < shardLength; j++) out[off + j] ^= unit.shards[i][j];
            }
            repaired++;
        }
        Output output = new Output(out, credit);
        // Output keeps the output credit, while the unit's shard, parity and metadata credits are
        // released.
        pending.remove(token); unit.close();
            return output;
        } catch (RuntimeException | Error failure) {
            release(credit);
            throw failure;
        }
    }

    /**
     * Returns every pending unit's credits, and the counters keep their values.
     */
    public void clear() {
        for (Object o : pending.values()) ((Unit)o).close();
        pending.clear();
    }

    public static final class Output implements AutoCloseable {
        private byte[] bytes; private AutoCloseable credit;
        Output(byte[] bytes, AutoCloseable credit) { this.bytes = bytes; this.credit = credit; }
        /**
         * bytes() fails once close has run, so released data cannot be read through an Output that
         * has been closed.
         */
        public byte[] bytes() { if (bytes == null) throw new IllegalStateException("shards output released"); return bytes; }
        @Override public void close() { AutoCloseable c = credit; credit = null; bytes = null; release(c); }
    }

    /**
     * A refusal is counted only when an Admission exists and returns null.
     */
    private AutoCloseable acquire(long bytes) { AutoCloseable c = admission == null ? null : admission.acquire(bytes); if (admission != null && c == null) refused++; return c; }
    /**
     * A failed close is rethrown as IllegalStateException that wraps the original exception.
     */
    private static void release(AutoCloseable c) { if (c != null) try { c.close(); } catch (Exception e) { throw new IllegalStateException("shard credit release", e); } }
}
