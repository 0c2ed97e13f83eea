/*
 * Decides whether a bulk transfer should send raw bytes or independently Deflate-compressed 16 KiB
 * blocks. probe reads up to nine evenly spread blocks of a file region, compresses each with a
 * no-wrap Deflater, inflates it back through inflateExact, checks the bytes match, and sums sizes
 * and timings into a Measurement while holding a memory budget ticket. choose first applies veto
 * to the Context, then compares the estimated wire time of the next window of raw bytes with the
 * compressed time including CPU and probe cost, and returns a Decision with its reason. encode and
 * inflateExact are the per-block primitives and enforce the size bounds.
 */
package org.telegram.messenger.nearby;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Fail-closed Deflate block compression policy and measurement primitive. */
abstract class NearbyBulkCompression {
    /**
     * Uncompressed block size; probe offsets must be multiples of it.
     */
    static final int BLOCK_BYTES = 16 * 1024;
    /**
     * 16384 + 2176 = 18560 bytes, the output buffer size encode requires and the largest body
     * inflateExact accepts.
     */
    static final int WRAPPED_WORST_CASE_BYTES = BLOCK_BYTES + 2_176;
    /**
     * Reserved from the memory budget for the whole of one probe.
     */
    static final long TEMPORARY_BYTES = 1_104_001L;
    /**
     * 1 MiB (1048576 bytes); choose estimates costs for at most this many bytes, and every
     * Decision reports it as the recheck interval.
     */
    static final long RECHECK_BYTES = 1L << 20;

    private static final int SAMPLE_LIMIT = 9;
    /**
     * Per-block framing overhead added to every encoded size, so ratios reflect bytes actually
     * sent.
     */
    private static final int FRAME_BYTES = 8;
    private static final double END_TO_END_WIN = 0.10;
    private static final double END_TO_END_WIN_MINIMUM_NS = 2_000_000D;
    private static final double REJECT_RATIO = 0.98;
    /**
     * Largest allowed gap between the best and worst sampled ratio before content counts as mixed.
     */
    private static final double MAX_RATIO_SPREAD = 0.20;

    enum Mode { RAW, DEFLATE_BLOCKS }

    enum Reason {
        PEER_UNSUPPORTED,
        CPU_PROTECTED,
        MEMORY_PRESSURE,
        UNKNOWN_LINK,
        UNKNOWN_RECEIVER,
        NO_CREDIT,
        INSUFFICIENT_SAVING,
        MIXED_CONTENT,
        CPU_OR_PROBE_COST,
        BENEFICIAL
    }

    static final class Context {
        final boolean peerSupports;
        final boolean cpuAvailable;
        final boolean memoryAvailable;
        final double wireBytesPerSecond;
        final double receiverDecodeNsPerByte;

        Context(boolean peerSupports, boolean cpuAvailable, boolean memoryAvailable,
                double wireBytesPerSecond, double receiverDecodeNsPerByte) {
            this.peerSupports = peerSupports;
            this.cpuAvailable = cpuAvailable;
            this.memoryAvailable = memoryAvailable;
            this.wireBytesPerSecond = wireBytesPerSecond;
            this.receiverDecodeNsPerByte = receiverDecodeNsPerByte;
        }
    }

    static final class Measurement {
        final long rawBytes;
        final long encodedBytes;
        final long encodeNs;
        final long decodeNs;
        final long probeNs;
        final int samples;
        final double minimumRatio;
        final double maximumRatio;
        final double maximumEncodeNsPerByte;
        final double maximumDecodeNsPerByte;

        Measurement(long rawBytes, long encodedBytes, long encodeNs, long decodeNs, long probeNs,
                int samples, double minimumRatio, double maximumRatio,
                double maximumEncodeNsPerByte, double maximumDecodeNsPerByte) {
            // Rejects negative sizes or times, a zero raw size, no samples, non-finite values or a
            // maximum ratio below the minimum, so choose can use the fields without further
            // checks.
            if (rawBytes < 1 || encodedBytes < 0 || encodeNs < 0 || decodeNs < 0 || probeNs < 0
                    || samples < 1 || !finite(minimumRatio) || !finite(maximumRatio)
                    || minimumRatio < 0 || maximumRatio < minimumRatio
                    || !finite(maximumEncodeNsPerByte) || !finite(maximumDecodeNsPerByte)
                    || maximumEncodeNsPerByte < 0 || maximumDecodeNsPerByte < 0) {
                throw new IllegalArgumentException("compression measurement");
            }
            this.rawBytes = rawBytes;
            this.encodedBytes = encodedBytes;
            this.encodeNs = encodeNs;
            this.decodeNs = decodeNs;
            this.probeNs = probeNs;
            this.samples = samples;
            this.minimumRatio = minimumRatio;
            this.maximumRatio = maximumRatio;
            this.maximumEncodeNsPerByte = maximumEncodeNsPerByte;
            this.maximumDecodeNsPerByte = maximumDecodeNsPerByte;
        }
    }

    static final class Decision {
        final Mode mode;
        final Reason reason;
        final double rawNs;
        final double compressedNs;
        final double breakEvenBytesPerSecond;
        final long recheckAfterBytes = RECHECK_BYTES;

        Decision(Mode mode, Reason reason, double rawNs, double compressedNs,
                double breakEvenBytesPerSecond) {
            this.mode = mode;
            this.reason = reason;
            this.rawNs = rawNs;
            this.compressedNs = compressedNs;
            this.breakEvenBytesPerSecond = breakEvenBytesPerSecond;
        }
    }

    /**
     * Returns the first failing precondition in this order, or null when compression may be
     * considered; a non-finite or non-positive link rate or receiver decode cost counts as
     * unknown.
     */
    static Reason veto(Context context) {
        if (context == null) throw new IllegalArgumentException("compression context");
        if (!context.peerSupports) return Reason.PEER_UNSUPPORTED;
        if (!context.cpuAvailable) return Reason.CPU_PROTECTED;
        if (!context.memoryAvailable) return Reason.MEMORY_PRESSURE;
        if (!finite(context.wireBytesPerSecond) || context.wireBytesPerSecond <= 0) {
            return Reason.UNKNOWN_LINK;
        }
        if (!finite(context.receiverDecodeNsPerByte) || context.receiverDecodeNsPerByte <= 0) {
            return Reason.UNKNOWN_RECEIVER;
        }
        return null;
    }

    static Decision choose(Measurement measurement, Context context, long remainingBytes) {
        if (remainingBytes < 1) throw new IllegalArgumentException("remaining bytes");
        Reason veto = veto(context);
        if (veto != null) return raw(veto);
        if (measurement == null) return raw(Reason.NO_CREDIT);
        // Costs only the next window: with 10 MiB remaining the sample is 1048576 bytes, with 4096
        // remaining it is 4096.
        long sample = Math.min(remainingBytes, RECHECK_BYTES);
        // The worst sampled ratio is used, so the estimate is pessimistic about saving.
        double ratio = measurement.maximumRatio;
        // E.g. 1048576 bytes over a 1048576 B/s link gives rawNs = 1e9.
        double rawNs = sample / context.wireBytesPerSecond * 1_000_000_000D;
        // E.g. sampled ratios 0.3 and 0.9 differ by 0.6 and force raw.
        if (measurement.maximumRatio - measurement.minimumRatio > MAX_RATIO_SPREAD) {
            return new Decision(Mode.RAW, Reason.MIXED_CONTENT, rawNs, Double.NaN, 0);
        }
        if (ratio >= REJECT_RATIO) {
            return new Decision(Mode.RAW, Reason.INSUFFICIENT_SAVING, rawNs, Double.NaN, 0);
        }
        // Decode cost takes the slower of the receiver's reported rate and the locally measured
        // one.
        double cpuNsPerByte = measurement.maximumEncodeNsPerByte + Math.max(
                context.receiverDecodeNsPerByte, measurement.maximumDecodeNsPerByte);
        // Continuing the example with ratio 0.5, cpuNsPerByte 2 and probeNs 3000000: 500000000 +
        // 2097152 + 3000000 = 505097152 ns.
        double compressedNs = rawNs * ratio + sample * cpuNsPerByte + measurement.probeNs;
        // Link speed in bytes per second at which saved wire time per byte equals CPU time per
        // byte; in the example (1 - 0.5) * 1e9 / 2 = 2.5e8. Zero CPU cost makes it infinite.
        double breakEven = cpuNsPerByte == 0
                ? Double.POSITIVE_INFINITY
                : (1D - ratio) * 1_000_000_000D / cpuNsPerByte;
        // Compression must save more than the larger of 2 ms and 10% of rawNs; in the example the
        // margin is 1e8 and the saving about 4.95e8, so DEFLATE_BLOCKS is chosen.
        boolean beneficial = finite(rawNs) && finite(compressedNs)
                && rawNs - compressedNs > Math.max(
                END_TO_END_WIN_MINIMUM_NS, rawNs * END_TO_END_WIN);
        return new Decision(beneficial ? Mode.DEFLATE_BLOCKS : Mode.RAW,
                beneficial ? Reason.BENEFICIAL : Reason.CPU_OR_PROBE_COST,
                rawNs, compressedNs, breakEven);
    }

    private static Decision raw(Reason reason) {
        return new Decision(Mode.RAW, reason, Double.NaN, Double.NaN, 0);
    }

    /**
     * Compresses and verifies sampled blocks of still-on-disk file content, holding a memory
     * budget ticket while the measurement runs. Returns null when vetoed or when the budget is
     * exhausted; I/O and format errors propagate.
     */
    static Measurement probe(File file, long offset, long length, NearbyMemoryBudget budget,
            Context context) throws IOException {
        // The offset must be block-aligned; the length is checked against the file once it is
        // open.
        if (file == null || budget == null || offset < 0 || offset % BLOCK_BYTES != 0
                || length < 1) {
            throw new IllegalArgumentException("probe region");
        }
        if (veto(context) != null) return null;
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(TEMPORARY_BYTES,
                NearbyMemoryBudget.Category.GENERAL);
        // An unavailable budget ticket yields null like a veto, not an error.
        if (ticket == null) return null;
        long started = System.nanoTime();
        Deflater deflater = null;
        Inflater inflater = null;
        try {
            byte[] block = new byte[BLOCK_BYTES];
            byte[] encoded = new byte[WRAPPED_WORST_CASE_BYTES];
            byte[] decoded = new byte[BLOCK_BYTES + 1];
            deflater = new Deflater(Deflater.BEST_SPEED, true);
            inflater = new Inflater(true);
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                long fileLength = raf.length();
                // Written as a subtraction so that offset + length cannot overflow.
                if (offset > fileLength || length > fileLength - offset) {
                    throw new IOException("probe range outside file");
                }
                // Ceiling division: length 16384 gives 1 block, 16385 gives 2.
                long blocks = (length - 1) / BLOCK_BYTES + 1;
                int samples = (int) Math.min(SAMPLE_LIMIT, blocks);
                long rawTotal = 0;
                long encodedTotal = 0;
                long encodeNs = 0;
                long decodeNs = 0;
                double maxRatio = 0;
                double minRatio = Double.POSITIVE_INFINITY;
                double maxEncodeNsPerByte = 0;
                double maxDecodeNsPerByte = 0;
                for (int i = 0; i < samples; i++) {
                    // Spread the samples evenly across the region's blocks.
                    long block0 = samples == 1 ? 0 : i * (blocks - 1) / (samples - 1);
                    long blockOffset = block0 * BLOCK_BYTES;
                    // Only the final block can be short, e.g. length 40000 reads 7232 bytes from
                    // block 2.
                    int bytes = (int) Math.min(BLOCK_BYTES, length - blockOffset);
                    raf.seek(offset + blockOffset);
                    raf.readFully(block, 0, bytes);
                    long step = System.nanoTime();
                    int encodedBytes = encode(deflater, block, bytes, encoded);
                    long encodeDelta = System.nanoTime() - step;
                    encodeNs += encodeDelta;
                    maxEncodeNsPerByte = Math.max(maxEncodeNsPerByte,
                            encodeDelta / (double) bytes);
                    step = System.nanoTime();
                    inflateExact(inflater, encoded, encodedBytes, decoded, bytes);
                    long decodeDelta = System.nanoTime() - step;
                    decodeNs += decodeDelta;
                    maxDecodeNsPerByte = Math.max(maxDecodeNsPerByte,
                            decodeDelta / (double) bytes);
                    for (int j = 0; j < bytes; j++) {
                        if (block[j] != decoded[j]) {
                            throw new IOException("compression roundtrip mismatch");
                        }
                    }
                    // E.g. a full block encoded to 8192 bytes gives (8192 + 8) / 16384 ≈ 0.5005.
                    double ratio = (encodedBytes + FRAME_BYTES) / (double) bytes;
                    minRatio = Math.min(minRatio, ratio);
                    maxRatio = Math.max(maxRatio, ratio);
                    rawTotal += bytes;
                    encodedTotal += encodedBytes + FRAME_BYTES;
                }
                // A size change between open and finish invalidates the sampled region, so the
                // measurement is discarded by throwing.
                if (raf.length() != fileLength) throw new IOException("file size changed during probe");
                return new Measurement(rawTotal, encodedTotal, encodeNs, decodeNs,
                        System.nanoTime() - started, samples, minRatio, maxRatio,
                        maxEncodeNsPerByte, maxDecodeNsPerByte);
            }
        } finally {
            // Nested finally blocks end the inflater and return the ticket even if an earlier end
            // call throws.
            try {
                if (deflater != null) deflater.end();
            } finally {
                try {
                    if (inflater != null) inflater.end();
                } finally {
                    ticket.close();
                }
            }
        }
    }

    /** Encodes one 16 KiB block with a no-wrap Deflate stream into preallocated body storage. */
    static int encode(Deflater deflater, byte[] input, int length, byte[] body) throws IOException {
        if (length < 1 || length > BLOCK_BYTES || length > input.length
                || body.length < WRAPPED_WORST_CASE_BYTES) {
            throw new IllegalArgumentException("encode bounds");
        }
        // Reset lets one Deflater be reused for every block, each block becoming a separate
        // self-contained stream.
        deflater.reset();
        deflater.setInput(input, 0, length);
        deflater.finish();
        int total = 0;
        while (!deflater.finished()) {
            // A full buffer with the stream unfinished means the output would exceed the worst
            // case.
            if (total == body.length) throw new IOException("encoded block exceeds bound");
            int read = deflater.deflate(body, total, body.length - total);
            if (read == 0) throw new IOException("deflater stalled");
            total += read;
        }
        return total;
    }

    /** Verifies one block accepts only the complete body, an in-bounds output, and no trailer. */
    static void inflateExact(Inflater inflater, byte[] body, int bodyLength, byte[] output,
            int expectedBytes) throws IOException {
        if (bodyLength < 1 || bodyLength > WRAPPED_WORST_CASE_BYTES || bodyLength > body.length
                || expectedBytes < 1 || expectedBytes > BLOCK_BYTES
                || output.length <= expectedBytes) {
            throw new IllegalArgumentException("decode bounds");
        }
        inflater.reset();
        inflater.setInput(body, 0, bodyLength);
        int decoded = 0;
        try {
            while (!inflater.finished() && decoded <= expectedBytes) {
                // Requests up to expectedBytes + 1, so a stream that decodes too much ends the
                // loop with decoded past the limit instead of being silently cut.
                int read = inflater.inflate(output, decoded, expectedBytes + 1 - decoded);
                decoded += read;
                // No progress without reaching the stream end means the inflater needs more input
                // or a dictionary, which is treated as a truncated or unsupported block.
                if (read == 0 && !inflater.finished()) {
                    throw new IOException("truncated or unsupported compressed block");
                }
            }
        } catch (DataFormatException error) {
            throw new IOException("invalid compressed block", error);
        }
        // Exactly expectedBytes must come out, the stream must have ended, and no input may be
        // left after its end.
        if (decoded != expectedBytes || !inflater.finished() || inflater.getRemaining() != 0) {
            throw new IOException("compressed block length/trailing data");
        }
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
