/*
 * Counts durations into 311 bins: one bin for each value from 0 to 255, one bin per power of two
 * above that, and a separate invalid count for negatives. record brackets each update with two
 * revision increments, so snapshot can copy the bins and tell whether an update overlapped the
 * copy. A Snapshot totals its bins, derives percentile bounds from them, and asMap lays the bins
 * out beside their lower and upper bounds, labelled in milliseconds.
 */
package org.telegram.messenger.nearby.media;

import java.util.LinkedHashMap;
import java.util.Map;

/** Duration histogram: exact bins below 256, power-of-two bins above; negatives are counted as invalid. */
public final class MediaDurationHistogram {
    private static final int BINS = 311;
    private final long[] bins = new long[BINS];
    // Odd while a record is in progress; lets snapshots detect torn reads.
    private volatile long revision;
    private long invalid;

    public void record(long value) {
        revision++;
        // Values 0 to 255 index their own bin, and larger values use 311 minus the leading-zero
        // count, so 256 to 511 land in bin 256 and Long.MAX_VALUE lands in bin 310.
        if (value < 0) invalid++;
        else bins[value < 256L ? (int) value : BINS - Long.numberOfLeadingZeros(value)]++;
        revision++;
    }

    public Snapshot snapshot() {
        long[] copy = new long[BINS];
        long copiedInvalid = 0;
        boolean consistent = false;
        // Tries at most three times. If revision changed or was odd on every try, the copy is
        // still returned but flagged inconsistent, and percentile then yields null.
        for (int retry = 0; retry < 3; retry++) {
            long before = revision;
            System.arraycopy(bins, 0, copy, 0, BINS);
            copiedInvalid = invalid;
            long after = revision;
            if (before == after && (after & 1L) == 0L) {
                consistent = true;
                break;
            }
        }
        return new Snapshot(copy, copiedInvalid, consistent);
    }

    public static long lower(int index) {
        // From bin 256 upward, bin i covers 2^(i-248) through 2^(i-247)-1, which matches the index
        // formula in record.
        return index < 256 ? index : 1L << (index - 248);
    }

    public static long upper(int index) {
        return index < 256 ? index : index == BINS - 1 ? Long.MAX_VALUE : (1L << (index - 247)) - 1L;
    }

    public static final class Snapshot {
        public final long[] bins;
        public final long samples;
        public final long invalid;
        public final boolean consistent;

        private Snapshot(long[] bins, long invalid, boolean consistent) {
            this.bins = bins;
            this.invalid = invalid;
            this.consistent = consistent;
            // samples excludes invalid values, so percentiles cover only non-negative durations.
            long total = 0;
            for (long v : bins) total += v;
            samples = total;
        }

        public Map asMap() {
            Map m = new LinkedHashMap();
            long[] lower = new long[BINS];
            long[] upper = new long[BINS];
            for (int i = 0; i < BINS; i++) {
                lower[i] = lower(i);
                upper[i] = upper(i);
            }
            m.put("unit", "ms");
            m.put("consistent", consistent);
            m.put("samples", samples);
            m.put("invalid", invalid);
            // The map holds the snapshot's own bins array, not a copy.
            m.put("bins", bins);
            m.put("bucket_lower", lower);
            m.put("bucket_upper", upper);
            m.put("p50_bounds", percentile(50));
            m.put("p95_bounds", percentile(95));
            return m;
        }

        /** Returns closed bucket bounds covering the requested percentile. */
        public long[] percentile(int percent) {
            if (percent < 1 || percent > 100) throw new IllegalArgumentException("percent");
            if (samples == 0L || !consistent) return null;
            // This is the ceiling of samples*percent/100, split into quotient and remainder to
            // avoid overflow. For 7 samples at 50 percent it is 0 + 449/100 = 4, so the method
            // returns the bounds of the bin that holds the fourth sample.
            long threshold = samples / 100L * percent + (samples % 100L * percent + 99L) / 100L;
            long seen = 0L;
            for (int i = 0; i < bins.length; i++) {
                seen += bins[i];
                if (seen >= threshold) return new long[]{lower(i), upper(i)};
            }
            return null;
        }
    }
}
