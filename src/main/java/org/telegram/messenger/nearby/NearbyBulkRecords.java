/*
 * Compresses and restores record frames: a raw version-2 frame's payload is deflated behind an
 * 8-byte NBCR header and the frame is relabelled version 3, and decoding reverses this. Policy
 * decides, per route, whether compressing is worth it. It tracks the observed wire rate and caches
 * one probe measurement for a region of up to 1 MiB until the route, receiver epoch, CPU
 * availability or a confirmed rate shift invalidates it. Workspace owns the Deflater/Inflater pair
 * and scratch buffers that encode, decode, calibrate and probe. shape parses and bounds-checks
 * both frame layouts for every encode and decode.
 */
package org.telegram.messenger.nearby;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Wire-record compression: deflates record payloads behind an NBCR header and restores them. */
abstract class NearbyBulkRecords {
    /**
     * Sentinel for "no epoch or observation seen yet"; starting the epoch fields here forces the
     * first call with any real epoch to reset state.
     */
    private static final long RATE_UNKNOWN = Long.MIN_VALUE;
    /**
     * A packed record must come in below 98% of the raw size to be sent compressed; for example,
     * 1000 raw bytes must pack to under 980.
     */
    private static final double FREE_SPACE_DENSITY_CEILING = 0.98D;

    /**
     * PRIVATE frames start with the NPF2 magic and carry a variable-length scope token; any other
     * frame is parsed as PUBLIC.
     */
    enum Layout { PRIVATE, PUBLIC }

    /**
     * Per-route compression state: tracks the observed wire rate and caches one
     * probe measurement for the current region until it is invalidated.
     */
    static final class Policy implements AutoCloseable {
        private final NearbyMemoryBudget budget;
        private final NearbyMemoryBudget.Ticket credit;
        private long routeEpoch = RATE_UNKNOWN;
        private long receiverEpoch = RATE_UNKNOWN;
        private long lastObservation = RATE_UNKNOWN;
        private double baselineRate;
        private int direction;
        private int confirmed;
        private boolean closed;
        private boolean needsProbe = true;
        private boolean lastCpu = true;
        private long regionStart;
        private long regionEnd;
        private long probes;
        private long recalibrations;
        private NearbyBulkCompression.Measurement measurement;
        private NearbyBulkCompression.Decision decision;

        private Policy(NearbyMemoryBudget budget, NearbyMemoryBudget.Ticket credit) {
            this.budget = budget;
            this.credit = credit;
        }

        /**
         * Returns null rather than throwing when the budget declines the 1024-byte credit. The
         * credit is released if construction fails, so no ticket leaks.
         */
        static Policy tryOpen(NearbyMemoryBudget budget) {
            if (budget == null) throw new IllegalArgumentException("policy budget");
            NearbyMemoryBudget.Ticket credit = budget.tryAcquire(
                    1024L, NearbyMemoryBudget.Category.GENERAL);
            if (credit == null) return null;
            try {
                return new Policy(budget, credit);
            } catch (RuntimeException | Error failure) {
                credit.close();
                throw failure;
            }
        }

        /**
         * Guard called first by every public operation so nothing runs after close.
         */
        private void open() {
            if (closed) throw new IllegalStateException("closed compression policy");
        }

        /**
         * Feeds a wire-rate sample into the baseline tracker. Non-finite or non-positive rates are
         * ignored. A new epoch resets all tracking and drops the cached probe. Observation ids
         * must strictly increase within an epoch, so replayed or reordered samples are skipped.
         */
        synchronized void observeWireRate(
                long epoch, long observationId, double rate) {
            open();
            if (!finite(rate) || rate <= 0d) return;
            if (routeEpoch != epoch) {
                routeEpoch = epoch;
                lastObservation = RATE_UNKNOWN;
                baselineRate = 0d;
                direction = 0;
                confirmed = 0;
                invalidate();
            }
            if (observationId <= lastObservation) return;
            lastObservation = observationId;
            // The first accepted sample of an epoch only sets the baseline.
            if (baselineRate == 0d) {
                baselineRate = rate;
                return;
            }
            // Ratios above 1.25 count as a rise and ratios below 0.75 as a drop; anything between
            // is steady.
            double ratio = rate / baselineRate;
            int observed = ratio > 1.25d
                    ? 1
                    : ratio < 0.75d ? -1 : 0;
            // A steady sample clears any pending shift and nudges the baseline by 20%: baseline
            // 100 and rate 110 give 102.
            if (observed == 0) {
                direction = 0;
                confirmed = 0;
                baselineRate = baselineRate * 0.8d + rate * 0.2d;
                return;
            }
            // A sample whose direction differs from the last restarts the count at one, so only
            // consecutive same-direction samples confirm a shift.
            if (observed != direction) {
                direction = observed;
                confirmed = 1;
            } else confirmed++;
            // Three confirming samples in a row, such as 130, 140 and 150 against a baseline of
            // 100, replace the baseline with the latest rate (150) and force a new probe.
            if (confirmed >= 3) {
                baselineRate = rate;
                direction = 0;
                confirmed = 0;
                recalibrations++;
                invalidate();
            }
        }

        /**
         * Clears the cached measurement and decision so the next select probes again.
         */
        private void invalidate() {
            needsProbe = true;
            measurement = null;
            decision = null;
        }

        /**
         * Returns the compression decision for bytes starting at offset in region. The range must
         * be non-empty and must not overflow a long. A veto from the context short-circuits with
         * no measurement. A request starting inside the cached region reuses the measurement,
         * sized to the part that lies inside it. Otherwise a new region of at most 1 MiB is probed
         * through the workspace if one is given, or through NearbyBulkCompression with the
         * policy's budget.
         */
        synchronized NearbyBulkCompression.Decision select(
                File region, long offset, long bytes,
                NearbyBulkCompression.Context context, long epoch, long bulkEpoch,
                Workspace codecWorkspace) throws IOException {
            open();
            if (offset < 0L || bytes < 1L || bytes > Long.MAX_VALUE - offset) {
                throw new IllegalArgumentException("compression region");
            }
            if (context == null) throw new IllegalArgumentException("compression context");
            // Same epoch reset as observeWireRate, so a route change seen here first also discards
            // rate history.
            if (routeEpoch != epoch) {
                routeEpoch = epoch;
                lastObservation = RATE_UNKNOWN;
                baselineRate = 0d;
                direction = 0;
                confirmed = 0;
                invalidate();
            }
            // A new receiver bulk epoch or a change in CPU availability makes the cached
            // measurement stale.
            if (receiverEpoch != bulkEpoch || lastCpu != context.cpuAvailable) {
                receiverEpoch = bulkEpoch;
                lastCpu = context.cpuAvailable;
                invalidate();
            }
            // The veto check runs before any probe, so vetoed routes never read the file.
            if (NearbyBulkCompression.veto(context) != null) {
                return NearbyBulkCompression.choose(null, context, bytes);
            }
            // Cache hit: a request at offset 1.5 MiB over a cached region from 1 MiB to 2 MiB is
            // judged on at most 0.5 MiB, the part still inside the region.
            if (!needsProbe && offset >= regionStart && offset < regionEnd) {
                long sampleBytes = Math.min(bytes, regionEnd - offset);
                decision = NearbyBulkCompression.choose(measurement, context, sampleBytes);
                return decision;
            }
            regionStart = offset;
            // The region is measured from the unaligned offset, but the probe reads from the
            // aligned start. With offset 20000 and bytes 5000, regionEnd is 25000, alignedOffset
            // is 16384 and the probe covers 8616 bytes. Workspace.probe rejects unaligned offsets,
            // so this alignment is required.
            regionEnd = offset + Math.min(bytes, 1048576L);
            // The probe starts at the enclosing 16 KiB block boundary.
            long alignedOffset = offset - (offset % 16384L);
            long probeBytes = regionEnd - alignedOffset;
            measurement = codecWorkspace != null
                    ? codecWorkspace.probe(region, alignedOffset, probeBytes)
                    : NearbyBulkCompression.probe(region, alignedOffset, probeBytes, budget, context);
            // probes counts probe runs and recalibrations counts confirmed rate shifts; only
            // assignments are shown here.
            probes++;
            needsProbe = false;
            decision = NearbyBulkCompression.choose(measurement, context,
                    Math.min(bytes, regionEnd - offset));
            return decision;
        }

        /**
         * Idempotent; the budget credit is released exactly once, on the first close.
         */
        @Override public synchronized void close() {
            if (closed) return;
            closed = true;
            measurement = null;
            decision = null;
            credit.close();
        }
    }

    /**
     * Budgeted Deflater/Inflater pair with fixed scratch buffers used to encode,
     * decode, calibrate and probe records.
     */
    static final class Workspace implements AutoCloseable {
        private final NearbyMemoryBudget.Ticket credit;
        private Deflater deflater;
        private Inflater inflater;
        private byte[] encoded;
        private byte[] decoded;
        private byte[] calibration;
        private boolean closed;
        private long encodeNs;
        private long decodeNs;
        private long encodedRawBytes;
        private long decodedRawBytes;

        private Workspace(NearbyMemoryBudget.Ticket credit) {
            this.credit = credit;
        }

        /**
         * Reserves budget credit before allocating anything and returns null if it is refused. If
         * an allocation or codec constructor fails, close ends whatever was created and releases
         * the credit before the error propagates.
         */
        static Workspace tryOpen(NearbyMemoryBudget budget) {
            if (budget == null) throw new IllegalArgumentException("codec budget");
            NearbyMemoryBudget.Ticket credit = budget.tryAcquire(
                    1118473L,
                    NearbyMemoryBudget.Category.GENERAL);
            if (credit == null) return null;
            Workspace opened = new Workspace(credit);
            try {
                // encoded must hold deflate output for the largest input that is packed (a
                // 24640-byte frame payload), and pack fails rather than overrunning it.
                opened.encoded = new byte[27848];
                // decoded is one byte larger than the 24640 raw limit so unpack can ask for
                // rawLength + 1 bytes and detect output that runs too long.
                opened.decoded = new byte[24641];
                opened.calibration = new byte[16384];
                // Raw deflate with nowrap, so no zlib header or checksum; unpack's inflater must
                // use the same nowrap setting.
                opened.deflater = new Deflater(Deflater.BEST_SPEED, true);
                opened.inflater = new Inflater(true);
                return opened;
            } catch (RuntimeException | Error failure) {
                opened.close();
                throw failure;
            }
        }

        private void open() {
            if (closed) throw new IllegalStateException("closed compression workspace");
        }

        /**
         * Writes either the raw chunk or its compressed form into target and returns the bytes
         * written. Target must have room for the full raw chunk. Since the compressed form is
         * always shorter, it fits too. The chunk is validated as a raw version-2 frame first, so
         * invalid input throws even when it would be passed through.
         */
        synchronized int encodeInto(byte[] target, int offset, byte[] chunk, int chunkOffset,
                int chunkBytes, NearbyBulkCompression.Decision decision,
                NearbyBulkCompression.Context context) throws IOException {
            open();
            if (chunkBytes < 1 || chunkBytes > 24640
                    || !slice(chunk, chunkOffset, chunkBytes)
                    || !slice(target, offset, chunkBytes)) {
                throw new IllegalArgumentException("record encode bounds");
            }
            Header header = shape(chunk, chunkOffset, chunkBytes, false);
            // No DEFLATE_BLOCKS decision, or a veto from the context, means the raw chunk is
            // copied unchanged.
            if (decision == null || decision.mode != NearbyBulkCompression.Mode.DEFLATE_BLOCKS
                    || NearbyBulkCompression.veto(context) != null) {
                System.arraycopy(chunk, chunkOffset, target, offset, chunkBytes);
                return chunkBytes;
            }
            long began = System.nanoTime();
            // Only the payload after the frame prefix is deflated; the prefix is copied verbatim
            // below.
            int packed = pack(chunk, chunkOffset + header.prefixBytes, header.rawPayloadLength);
            long elapsed = Math.max(1L, System.nanoTime() - began);
            encodeNs = add(encodeNs, elapsed);
            encodedRawBytes = add(encodedRawBytes, header.rawPayloadLength);
            // The compressed frame is the original prefix, the 8-byte NBCR header, then the
            // deflate bytes.
            int headerBytes = header.prefixBytes + 8;
            int packedBytes = headerBytes + packed;
            double rawFootprint = chunkBytes;
            // Compares estimated delivery times in nanoseconds. Raw takes bytes divided by wire
            // rate. Packed takes that same time for the smaller size plus the measured encode time
            // plus the receiver's per-byte decode cost. At 1,000,000 B/s a 1000-byte chunk takes
            // 1,000,000 ns raw, so a 500-byte packed form must finish with encode and decode costs
            // under 400,000 ns to keep a 10% gain.
            double ideal = rawFootprint / context.wireBytesPerSecond * 1_000_000_000d;
            double packedFootprint = packedBytes;
            double actual = packedFootprint / context.wireBytesPerSecond * 1_000_000_000d
                    + elapsed + header.rawPayloadLength * context.receiverDecodeNsPerByte;
            // Only compress when it saves space and at least 10% of the estimated transfer time.
            if (packedFootprint >= rawFootprint * FREE_SPACE_DENSITY_CEILING
                    || !finite(ideal) || !finite(actual)
                    || ideal - actual <= ideal * 0.1d) {
                System.arraycopy(chunk, chunkOffset, target, offset, chunkBytes);
                return chunkBytes;
            }
            System.arraycopy(chunk, chunkOffset, target, offset, header.prefixBytes);
            // versionOffset already includes chunkOffset, so subtracting it puts the version byte
            // at the same relative place in target; 3 marks the frame as compressed.
            target[offset + header.versionOffset - chunkOffset] = (byte) 3;
            int out = offset + header.prefixBytes;
            target[out++] = 'N'; target[out++] = 'B'; target[out++] = 'C';
            target[out++] = 'R'; target[out++] = (byte) 1;
            target[out++] = 0;
            // The 16-bit big-endian original frame length fits because chunkBytes is capped at
            // 24640. shape later requires it to exceed the compressed length.
            target[out++] = (byte) (chunkBytes >>> 8);
            target[out++] = (byte) chunkBytes;
            System.arraycopy(encoded, 0, target, out, packed);
            return packedBytes;
        }

        /**
         * Deflates into the encoded buffer and returns the byte count. Output that fills the
         * buffer, or a deflate call that makes no progress, throws instead of looping or
         * truncating.
         */
        private int pack(byte[] source, int offset, int length) throws IOException {
            deflater.reset();
            deflater.setInput(source, offset, length);
            deflater.finish();
            int filled = 0;
            while (!deflater.finished()) {
                if (filled == encoded.length) throw new IOException("compressed record exceeds bound");
                int read = deflater.deflate(encoded, filled, encoded.length - filled);
                if (read == 0) throw new IOException("record deflater stalled");
                filled += read;
            }
            return filled;
        }

        /**
         * Restores a compressed frame into its raw version-2 form and returns the raw length.
         * Untrusted frames are refused before parsing. peek validates the frame as version 3 and
         * reads the declared raw length, which target must have room for.
         */
        synchronized int decodeInto(byte[] target, int offset, byte[] frame,
                int frameOffset, int frameBytes, boolean trusted) throws IOException {
            open();
            if (!trusted) throw new IOException("unauthenticated compressed record");
            Header header = peek(frame, frameOffset, frameBytes);
            int rawBytes = header.rawLength;
            if (!slice(target, offset, rawBytes)) {
                throw new IllegalArgumentException("record decode target");
            }
            long began = System.nanoTime();
            unpack(frame, header.payloadOffset, header.payloadLength, header.rawPayloadLength);
            long elapsed = Math.max(1L, System.nanoTime() - began);
            decodeNs = add(decodeNs, elapsed);
            decodedRawBytes = add(decodedRawBytes, header.rawPayloadLength);
            // The prefix is copied from the frame and its version byte set back to 2, so the
            // output parses as a raw frame.
            System.arraycopy(frame, frameOffset, target, offset, header.prefixBytes);
            target[offset + header.versionOffset - frameOffset] = (byte) 2;
            System.arraycopy(decoded, 0, target, offset + header.prefixBytes,
                    header.rawPayloadLength);
            return rawBytes;
        }

        /**
         * Inflates into decoded and requires the output to be exactly rawLength bytes. The request
         * of rawLength + 1 bytes lets longer output show up as a mismatch. A stalled inflater
         * throws, and so do unfinished streams and leftover input bytes.
         */
        private void unpack(byte[] compressed, int offset, int length, int rawLength) throws IOException {
            inflater.reset();
            inflater.setInput(compressed, offset, length);
            int expanded = 0;
            try {
                // The loop stops after one byte past the limit, bounding work on oversized
                // streams.
                while (!inflater.finished() && expanded <= rawLength) {
                    int read = inflater.inflate(decoded, expanded, rawLength + 1 - expanded);
                    expanded += read;
                    if (read == 0 && !inflater.finished()) {
                        throw new IOException("truncated or dictionary compressed record");
                    }
                }
            } catch (DataFormatException malformed) {
                throw new IOException("invalid compressed record", malformed);
            }
            if (expanded != rawLength || !inflater.finished() || inflater.getRemaining() != 0) {
                throw new IOException("record expansion/length/trailing data");
            }
        }

        /**
         * Measures the worst receiver-side inflate time per byte over nine 16 KiB round trips.
         * These cycle through three content patterns: all zeros, a repeating sequence of period
         * 97, and a mixed pattern. Each round trip is checked byte for byte, so a codec fault
         * throws rather than yielding a timing.
         */
        synchronized double calibrateDecode() throws IOException {
            open();
            int raw = calibration.length;
            double worst = 0d;
            for (int sample = 0; sample < 9; sample++) {
                for (int i = 0; i < raw; i++) {
                    calibration[i] = (byte) (sample % 3 == 0 ? 0
                            : sample % 3 == 1 ? i % 97 : i * 31 + i / 257 * 17);
                }
                int encodedBytes = pack(calibration, 0, raw);
                long began = System.nanoTime();
                unpack(encoded, 0, encodedBytes, raw);
                worst = Math.max(worst, Math.max(1L, System.nanoTime() - began) / (double) raw);
                for (int i = 0; i < raw; i++) {
                    if (decoded[i] != calibration[i]) throw new IOException("receiver calibration roundtrip");
                }
            }
            return worst;
        }

        /**
         * Measures compressibility and codec cost on up to nine 16 KiB blocks spread evenly across
         * the range, checking each round trip byte for byte. Offsets must be 16 KiB aligned, and
         * the range must lie inside the file. The file's length is checked again at the end so a
         * file resized mid-probe is rejected.
         */
        synchronized NearbyBulkCompression.Measurement probe(
                File source, long offset, long bytes) throws IOException {
            open();
            if (source == null || offset < 0L
                    || offset % 16384L != 0
                    || bytes < 1L) {
                throw new IllegalArgumentException("probe region");
            }
            NearbyBulkCompression.Measurement product;
            long began = System.nanoTime();
            try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
                long available = input.length();
                if (offset > available || bytes > available - offset) {
                    throw new IOException("probe range outside file");
                }
                // blocks is the index of the last block. For 1 MiB it is 63, giving nine samples
                // at blocks 0, 7, 15, 23, 31, 39, 47, 55 and 63. For 100000 bytes it is 6, giving
                // seven samples that cover every block.
                long blocks = (bytes - 1L) / calibration.length;
                int samples = (int) Math.min(9L, blocks + 1L);
                double bestRatio = Double.POSITIVE_INFINITY;
                double worstRatio = 0d;
                double worstEncode = 0d;
                double worstDecode = 0d;
                // These local totals shadow the workspace fields of the same names and only feed
                // the returned measurement.
                long encodeNs = 0L;
                long decodeNs = 0L;
                long raw = 0L;
                long wire = 0L;
                for (int sample = 0; sample < samples; sample++) {
                    long block = samples == 1 ? 0L : sample * blocks / (samples - 1);
                    long blockStart = block * calibration.length;
                    // The last block may be short: 40000 bytes at block 2 reads 40000 - 32768 =
                    // 7232 bytes.
                    int length = (int) Math.min(calibration.length, bytes - blockStart);
                    input.seek(offset + blockStart);
                    input.readFully(calibration, 0, length);

                    long encodeBegan = System.nanoTime();
                    int encodedBytes = pack(calibration, 0, length);
                    long chunkEncodeNs = Math.max(1L, System.nanoTime() - encodeBegan);

                    long decodeBegan = System.nanoTime();
                    unpack(encoded, 0, encodedBytes, length);
                    long chunkDecodeNs = Math.max(1L, System.nanoTime() - decodeBegan);
                    for (int i = 0; i < length; i++) {
                        if (calibration[i] != decoded[i]) throw new IOException("compression probe roundtrip");
                    }
                    // Adds the 8-byte NBCR header so ratios and wire totals match what encodeInto
                    // would send.
                    encodedBytes += 8;
                    double ratio = encodedBytes / (double) length;
                    bestRatio = Math.min(bestRatio, ratio);
                    worstRatio = Math.max(worstRatio, ratio);
                    worstEncode = Math.max(worstEncode, chunkEncodeNs / (double) length);
                    worstDecode = Math.max(worstDecode, chunkDecodeNs / (double) length);
                    raw += length;
                    wire += encodedBytes;
                    encodeNs = add(encodeNs, chunkEncodeNs);
                    decodeNs = add(decodeNs, chunkDecodeNs);
                }
                if (input.length() != available) {
                    throw new IOException("file size changed during probe");
                }
                long elapsed = Math.max(1L, System.nanoTime() - began);
                product = new NearbyBulkCompression.Measurement(raw, wire,
                        encodeNs, decodeNs, elapsed, samples, bestRatio,
                        worstRatio, worstEncode, worstDecode);
            }
            return product;
        }

        /**
         * The nested finally blocks release the budget credit and drop buffers even if ending
         * either codec throws; later calls fail the open guard.
         */
        @Override public synchronized void close() {
            if (closed) return;
            closed = true;
            try {
                if (deflater != null) deflater.end();
            } finally {
                try {
                    if (inflater != null) inflater.end();
                } finally {
                    deflater = null;
                    inflater = null;
                    encoded = null;
                    decoded = null;
                    calibration = null;
                    credit.close();
                }
            }
        }
    }

    /**
     * Bounds check written as offset <= length - len so it cannot overflow the way offset + len
     * could.
     */
    private static boolean slice(byte[] data, int offset, int length) {
        return data != null && offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * True when the slice starts with the four ASCII bytes NBCR.
     */
    private static boolean marker(byte[] data, int offset, int length) {
        return slice(data, offset, length) && length >= 4
                && (data[offset] & 0xff) == 'N' && (data[offset + 1] & 0xff) == 'B'
                && (data[offset + 2] & 0xff) == 'C' && (data[offset + 3] & 0xff) == 'R';
    }

    /**
     * Cheap check of only the layout magic and version byte: a private frame with version 3, or a
     * public frame with opcode byte 11 and version 3. It does not validate the rest, so callers
     * still need peek.
     */
    static boolean isCompressed(byte[] frame, int offset, int length) {
        return slice(frame, offset, length) && length >= 6 && (
                privateMagic(frame, offset)
                        && (frame[offset + 4] & 0xff) == 3
                || (frame[offset] & 0xff) == 11
                        && (frame[offset + 1] & 0xff) == 3);
    }

    static boolean isCompressed(byte[] frame) {
        return isCompressed(frame, 0, frame == null ? 0 : frame.length);
    }

    private static boolean privateMagic(byte[] frame, int offset) {
        return (frame[offset] & 0xff) == 'N' && (frame[offset + 1] & 0xff) == 'P'
                && (frame[offset + 2] & 0xff) == 'F'
                && (frame[offset + 3] & 0xff) == '2';
    }

    /**
     * Big-endian 16-bit read; the caller checks bounds.
     */
    private static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
    }

    /**
     * Big-endian 64-bit read; the caller checks bounds.
     */
    private static long readLongBe(byte[] data, int offset) {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (data[offset + i] & 0xff);
        }
        return value;
    }

    /** Parsed view of a record frame; holds the frame array and offsets into it. */
    static final class Header {
        final Layout layout;
        final byte[] bytes;
        final int frameOffset;
        final int prefixBytes;
        final int rawLength;
        final int payloadOffset;
        final int payloadLength;
        final int rawPayloadLength;
        final int versionOffset;
        final int tokenOffset;
        final int hashOffset;
        final int scopeOffset;
        final int scopeLength;
        final long size;
        final long offset;
        final long end;
        final long number;

        Header(Layout layout, byte[] bytes, int frameOffset, int prefixBytes, int rawLength,
               int payloadOffset, int payloadLength, int scopeLength, long size, long offset,
               long end, long number) {
            this.layout = layout;
            this.bytes = bytes;
            this.frameOffset = frameOffset;
            this.prefixBytes = prefixBytes;
            this.rawLength = rawLength;
            this.payloadOffset = payloadOffset;
            this.payloadLength = payloadLength;
            // Length of the payload when decompressed, without the prefix.
            this.rawPayloadLength = rawLength - prefixBytes;
            // All these offsets are absolute indexes into bytes, not relative to the frame start;
            // the scope token always starts 82 bytes in.
            this.versionOffset = frameOffset + (layout == Layout.PRIVATE ? 4 : 1);
            this.tokenOffset = frameOffset + (layout == Layout.PRIVATE ? 8 : 3);
            this.hashOffset = frameOffset + (layout == Layout.PRIVATE ? 24 : 11);
            this.scopeOffset = frameOffset + 82;
            this.scopeLength = scopeLength;
            this.size = size;
            this.offset = offset;
            this.end = end;
            this.number = number;
        }
    }

    /**
     * Parses a frame that must be compressed (version 3).
     */
    static Header peek(byte[] frame, int offset, int length) throws IOException {
        return shape(frame, offset, length, true);
    }

    static Header peek(byte[] frame) throws IOException {
        return peek(frame, 0, frame == null ? 0 : frame.length);
    }

    /** Validates a raw (version 2) or compressed (version 3) frame and locates its payload. */
    private static Header shape(byte[] frame, int offset, int length, boolean compressed)
            throws IOException {
        // Frames are 6 to 24640 bytes before the layout is known; each layout then applies its own
        // minimum length.
        if (!slice(frame, offset, length) || length < 6
                || length > 24640) {
            throw new IOException("record slice");
        }
        Layout layout;
        int version;
        int prefix;
        int scopePrefix = 0;
        long size = 0L;
        long blockOffset = 0L;
        long blockEnd = 0L;
        int rawPayload = 0;
        long block;
        if (privateMagic(frame, offset)) {
            layout = Layout.PRIVATE;
            version = frame[offset + 4] & 0xff;
            // Private frames need the 82-byte fixed prefix and opcode 2; the token length at 6 may
            // add up to 320 bytes of UTF-8 scope.
            if (length < 82 || (frame[offset + 5] & 0xff) != 2) {
                throw new IOException("private compressed opcode");
            }
            int tokenLength = readUnsignedShort(frame, offset + 6);
            if (tokenLength > 320) {
                throw new IOException("private scope bound");
            }
            prefix = 82 + tokenLength;
            if (prefix > length) throw new IOException("private scope slice");
            scopePrefix = tokenLength;
            utf8(frame, offset + 82, tokenLength);
            size = readLongBe(frame, offset + 56);
            blockOffset = readLongBe(frame, offset + 64);
            blockEnd = readLongBe(frame, offset + 72);
            rawPayload = readUnsignedShort(frame, offset + 80);
            // The private manifest must describe one aligned block of a positive-size object. Its
            // start must be 16 KiB aligned, and its end aligned or equal to size. Its raw payload
            // must be a full 16 KiB block, or whatever remains at the tail. With size 40000 and
            // offset 32768, the payload must be 7232 bytes and the end 40000.
            if (size <= 0L || blockOffset < 0L || blockOffset >= size || blockEnd <= blockOffset
                    || blockEnd > size || blockOffset % 16384L != 0
                    || (blockEnd != size
                    && blockEnd % 16384L != 0)
                    || rawPayload != Math.min(16384L,
                    size - blockOffset)
                    || (long) rawPayload > blockEnd - blockOffset) {
                throw new IOException("private raw bounds");
            }
            block = 0L;
        } else {
            layout = Layout.PUBLIC;
            version = frame[offset + 1] & 0xff;
            if (length < 51
                    || (frame[offset] & 0xff) != 11
                    || (frame[offset + 2] & 0xff) != 6) {
                throw new IOException("public compressed opcode");
            }
            // Public frames carry a block number at byte 43 that must be within a fixed range.
            block = readLongBe(frame, offset + 43);
            if (block < 0L || block > 375299968947541L) {
                throw new IOException("public block coordinate");
            }
            prefix = 51;
        }
        // The compressed flag picks the expected version: 3 for peek and 2 for encodeInto's input.
        if (version != (compressed ? 3 : 2)) {
            throw new IOException("record version");
        }
        int payloadOffset = offset + prefix;
        int payloadLength = length - prefix;
        int rawLength = length;
        if (compressed) {
            // A compressed payload must start with NBCR, codec version 1 and a zero byte, followed
            // by the raw length. At least one deflate byte must follow.
            if (prefix > length - 8 || !marker(frame, payloadOffset, payloadLength)
                    || (frame[payloadOffset + 4] & 0xff) != 1
                    || frame[payloadOffset + 5] != 0) {
                throw new IOException("compressed record header");
            }
            rawLength = readUnsignedShort(frame, payloadOffset + 6);
            payloadOffset += 8;
            payloadLength -= 8;
            // The declared raw length must exceed both the prefix and the compressed frame, since
            // encodeInto only emits frames that shrank.
            if (rawLength > 24640
                    || rawLength <= prefix || payloadLength < 1
                    || length >= rawLength) {
                throw new IOException("compressed record bounds");
            }
        }
        if (layout == Layout.PRIVATE
                && rawLength > 24448) {
            throw new IOException("raw payload bound");
        }
        if (layout == Layout.PUBLIC
                && rawLength > 24640) {
            throw new IOException("raw payload bound");
        }
        // After decompression the private payload must match the manifest's declared length
        // exactly; public payloads are capped at 24576.
        int manifestRawPayload = rawLength - prefix;
        int maxManifestPayload = layout == Layout.PRIVATE ? 16384 : 24576;
        if (manifestRawPayload < 1 || manifestRawPayload > maxManifestPayload
                || (layout == Layout.PRIVATE && manifestRawPayload != rawPayload)) {
            throw new IOException("raw payload bound");
        }
        return new Header(layout, frame, offset, prefix, rawLength, payloadOffset,
                payloadLength, scopePrefix, size, blockOffset, blockEnd, block);
    }

    /**
     * Strict UTF-8 check for the scope token. It rejects overlong forms (lead bytes C0 and C1, and
     * three- or four-byte sequences below their minimum), surrogates, values above U+10FFFF, stray
     * continuation bytes and truncated sequences.
     */
    private static void utf8(byte[] data, int offset, int length) throws IOException {
        int end = offset + length;
        for (int i = offset; i < end; ) {
            int first = data[i++] & 0xff;
            int code;
            int extra;
            if (first <= 0x7f) continue;
            if (first >= 0xc2 && first <= 0xdf) { code = first & 0x1f; extra = 1; }
            else if (first >= 0xe0 && first <= 0xef) { code = first & 0x0f; extra = 2; }
            else if (first >= 0xf0 && first <= 0xf4) { code = first & 0x07; extra = 3; }
            else throw new IOException("private scope UTF-8");
            if (extra > end - i) throw new IOException("private scope UTF-8 truncation");
            for (int part = 0; part < extra; part++) {
                int next = data[i++] & 0xff;
                if ((next & 0xc0) != 0x80) throw new IOException("private scope UTF-8 continuation");
                code = code << 6 | (next & 0x3f);
            }
            if ((extra == 2 && code < 0x800) || (extra == 3 && code < 0x10000)
                    || (code >= 0xd800 && code <= 0xdfff) || code > 0x10ffff) {
                throw new IOException("private scope UTF-8 scalar");
            }
        }
    }

    /**
     * Sum that sticks at Long.MAX_VALUE instead of wrapping, used for the non-negative timing and
     * byte counters.
     */
    private static long add(long first, long second) {
        return second > Long.MAX_VALUE - first ? Long.MAX_VALUE : first + second;
    }
}
