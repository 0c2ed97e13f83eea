/*
 * Checks an Ogg Opus stream while it is read, keeping only one page header and a 19-byte packet
 * prefix. observe wraps an InputStream so every byte read goes to accept, which collects each page
 * header, checks its CRC and framing, and splits the body into packets by lacing value. Packets
 * are then checked in order: OpusHead, then OpusTags, then audio packets whose TOC bytes give
 * sample counts. Any failed check calls reject, which stops all later checking. At end of input
 * finish runs the final checks, and only after that can published return a Result holding the
 * caller's hash, the byte count and the playable sample count.
 */
package org.telegram.messenger.nearby;

import java.io.IOException;
import java.io.InputStream;

// Single-pass verifier for Ogg Opus streams.
abstract class NearbyOpusMetadata {
    /**
     * Outcome of a fully checked stream: a 64-character lowercase hex hash, the byte size, and the
     * sample count left after pre-skip and end trimming.
     */
    static final class Result {
        final String hash;
        final long samples;
        final long size;

        private Result(String hash, long size, long samples) {
            this.hash = hash;
            this.size = size;
            this.samples = samples;
        }

        /**
         * Opus granule positions count at 48 kHz, so 96000 samples give 2.0 seconds.
         */
        double seconds() {
            return samples / 48000d;
        }

        /**
         * published uses this so that a second call with another hash or size is refused.
         */
        boolean matches(String candidate, long expectedSize) {
            return size == expectedSize && hash.equals(candidate);
        }
    }

    /**
     * Reserves 2048 bytes of general budget and returns null if the budget refuses; if
     * construction throws, the ticket is closed before rethrowing.
     */
    static Observer tryCreate(NearbyMemoryBudget budget) {
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(
                2048, NearbyMemoryBudget.Category.GENERAL);
        if (ticket == null) return null;
        try {
            return new Observer(budget, ticket);
        } catch (RuntimeException | Error error) {
            ticket.close();
            throw error;
        }
    }

    static final class Observer implements AutoCloseable {
        private final NearbyMemoryBudget budget;
        private final NearbyMemoryBudget.Ticket ticket;
        /**
         * header fits the 27 fixed bytes plus up to 255 lacing values (282 in all); prefix keeps a
         * packet's first 19 bytes, enough for OpusHead or a TOC; single lets one-byte reads share
         * accept.
         */
        private byte[] header = new byte[282], prefix = new byte[19], single = new byte[1];
        private final int[] crcTable = Crc.TABLE;
        /**
         * pending means the last lacing value was 255, so the next page must be flagged as
         * continued; ended is set once a valid end-of-stream page fixes the sample count.
         */
        private boolean active = true, closed, eof, pending, first = true, firstAudio = true, ended;
        private int headerUsed, headerTarget = 27, segments, segmentIndex, segmentLeft;
        /**
         * phase is 0 until OpusHead, 1 while OpusTags is parsed and 2 for audio; completed counts
         * packets finished on the current page.
         */
        private int expectedCrc, completed, crc, phase, preSkip, tagPhase;
        private int tagIntegerBytes, tagMagic;
        private long observed, samples, packetBytes, granule, pageSamples;
        /**
         * initialOffset is the granule of the first audio sample; the tag fields are the OpusTags
         * parser's partial integer and remaining counts.
         */
        private long initialOffset, lastGranule, tagInteger, tagSkip, tagComments;
        private long serial, sequence;
        private Result result;

        private Observer(NearbyMemoryBudget budget, NearbyMemoryBudget.Ticket ticket) {
            this.budget = budget;
            this.ticket = ticket;
        }

        /**
         * Bytes are checked only as they pass through read, so the caller must read to end of
         * input; otherwise finish never runs and published stays null.
         */
        InputStream observe(final InputStream raw) {
            if (raw == null || closed) throw new IllegalArgumentException("metadata input");
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    int c = raw.read();
                    if (c < 0) finish();
                    else if (!closed) {
                        single[0] = (byte) c;
                        accept(single, 0, 1);
                    }
                    return c;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = raw.read(buffer, offset, length);
                    if (read < 0) finish();
                    else if (read > 0) accept(buffer, offset, read);
                    return read;
                }

                @Override
                public long skip(long value) {
                    // Reports nothing skipped and leaves raw untouched, so no byte can bypass the
                    // checks.
                    return 0;
                }

                @Override
                public int available() throws IOException {
                    return raw.available();
                }

                @Override
                public void close() {
                }
            };
        }

        /**
         * Returns a Result only after end of input, with no rejection, a completed end page and
         * fileBytes equal to the bytes observed. The first accepted hash is cached.
         */
        Result published(String hash, long fileBytes) {
            if (closed || !active || !eof || !ended || fileBytes <= 0
                    || observed != fileBytes || samples <= 0
                    || hash == null || hash.length() != 64) return null;
            for (int i = 0; i < 64; i++) {
                char c = hash.charAt(i);
                if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return null;
            }
            if (result == null) result = new Result(hash, fileBytes, samples);
            return result.matches(hash, fileBytes) ? result : null;
        }

        private void reject() {
            active = false;
            result = null;
        }

        /**
         * Rejects on negative input or signed overflow and then returns 0, for example
         * add(Long.MAX_VALUE, 1).
         */
        private long add(long a, long b) {
            if (a < 0 || b < 0 || a > Long.MAX_VALUE - b) reject();
            else return a + b;
            return 0;
        }

        private void accept(byte[] source, int offset, int length) {
            if (closed) return;
            // Counting comes before the active check, so observed stays the total passed through
            // even after a rejection.
            observed = add(observed, length);
            if (!active) return;
            if (eof || !budget.optionalWorkHealthy()) {
                reject();
                return;
            }
            int end = offset + length;
            while (offset < end && active) {
                // Any byte after the end-of-stream page fails the stream.
                if (ended) {
                    reject();
                    return;
                }
                if (headerUsed < headerTarget) {
                    int take = Math.min(end - offset, headerTarget - headerUsed);
                    for (int i = 0; i < take; i++) {
                        int value = source[offset++] & 255;
                        header[headerUsed++] = (byte) value;
                        // The page checksum field (bytes 22..25) is hashed as zeros.
                        crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ ((headerUsed - 1 >= 22 && headerUsed - 1 < 26) ? 0 : value)) & 255];
                    }
                    // With the 27 fixed bytes in, the capture pattern and version 0 are checked
                    // and the header grows by the segment count in byte 26.
                    if (headerUsed == 27 && headerTarget == 27) {
                        if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S' || (header[4] & 255) != 0) {
                            reject();
                            return;
                        }
                        segments = header[26] & 255;
                        headerTarget = 27 + segments;
                    }
                    // A page whose segments are all empty can be completed here without any body
                    // bytes.
                    if (headerUsed == headerTarget) {
                        startPage();
                        if (active) nextSegment();
                    }
                    continue;
                }
                int take = Math.min(end - offset, segmentLeft);
                if (take <= 0) {
                    reject();
                    return;
                }
                for (int i = 0; i < take; i++) {
                    crc = (crc << 8) ^ crcTable[(((crc >>> 24) ^ (source[offset + i] & 255)) & 255)];
                }
                // For a 100-byte packet arriving as 60 then 40 bytes, the first chunk copies 19
                // bytes and the second copies none.
                int capture = (int) Math.min((long) take, Math.max(0, 19 - packetBytes));
                if (capture > 0) System.arraycopy(source, offset, prefix, (int) packetBytes, capture);
                // OpusTags is parsed as bytes stream past, since its strings can be far longer
                // than prefix.
                if (phase == 1) tagBytes(source, offset, take);
                packetBytes = add(packetBytes, take);
                offset += take;
                segmentLeft -= take;
                if (active && segmentLeft == 0) endSegment();
            }
        }

        /**
         * Ogg integers are little-endian; returning a long keeps 32-bit values unsigned.
         */
        private long readLittleEndian32(int offset) {
            long value = 0;
            for (int i = 0; i < 4; i++) value |= (long) (header[offset + i] & 255) << (8 * i);
            return value;
        }

        private long readLittleEndian64(int offset) {
            long value = 0;
            for (int i = 0; i < 8; i++) value |= (long) (header[offset + i] & 255) << (8 * i);
            return value;
        }

        private void startPage() {
            int type = header[5] & 255;
            long currentSerial = readLittleEndian32(14);
            long currentSequence = readLittleEndian32(18);
            granule = readLittleEndian64(6);
            expectedCrc = (int) readLittleEndian32(22);
            // Only the continued, first-page and last-page flag bits are allowed, -1 is the only
            // negative granule, and the continued flag must equal pending.
            if ((type & 0xf8) != 0 || granule < -1 || ((type & 1) != 0) != pending) {
                reject();
                return;
            }
            if (first) {
                if ((type & 2) == 0 || pending) {
                    reject();
                    return;
                }
                serial = currentSerial;
                sequence = currentSequence;
                first = false;
            } else if ((type & 2) != 0 || serial != currentSerial
                    || currentSequence != ((sequence + 1) & 0xFFFFFFFFL)) {
                // Later pages keep the first page's serial, never start a new stream, and number
                // themselves one higher, wrapping at 2^32.
                reject();
                return;
            } else {
                sequence = currentSequence;
            }
            // An end-of-stream flag before audio begins fails the stream.
            if (phase < 2 && (type & 4) != 0) {
                reject();
                return;
            }
            segmentIndex = 0;
            segmentLeft = 0;
            pageSamples = 0;
            completed = 0;
        }

        /**
         * A zero lacing value is an empty segment that still ends a packet; if it also ends the
         * page, headerUsed is 0 and the loop stops so the next header is read.
         */
        private void nextSegment() {
            while (active) {
                if (segmentIndex == segments) {
                    endPage();
                    return;
                }
                segmentLeft = header[27 + segmentIndex] & 255;
                if (segmentLeft != 0) return;
                endSegment();
                if (headerUsed == 0) return;
            }
        }

        private void endSegment() {
            // segmentIndex advances first, so this reads the lacing value of the segment just
            // finished; below 255 ends the packet, 255 carries it on.
            boolean terminal = (header[26 + ++segmentIndex] & 255) < 255;
            if (terminal) {
                completePacket();
                pending = false;
            } else pending = true;
            if (!active) return;
            if (segmentIndex == segments) endPage();
            else if ((segmentLeft = header[26 + segmentIndex + 1] & 255) == 0) nextSegment();
        }

        private void completePacket() {
            completed++;
            if (phase == 0) {
                // OpusHead needs at least 19 bytes, version 1 to 15, one or two channels, mapping
                // family 0, and must end on its page's last segment.
                if (packetBytes < 19 || prefix[0] != 'O' || prefix[1] != 'p' || prefix[2] != 'u'
                        || prefix[3] != 's' || prefix[4] != 'H' || prefix[5] != 'e'
                        || prefix[6] != 'a' || prefix[7] != 'd'
                        || (prefix[8] & 255) < 1 || (prefix[8] & 255) > 15
                        || (prefix[9] & 255) < 1 || (prefix[9] & 255) > 2
                        || prefix[18] != 0 || segmentIndex != segments) {
                    reject();
                    return;
                }
                preSkip = (prefix[10] & 255) | ((prefix[11] & 255) << 8);
                phase = 1;
            } else if (phase == 1) {
                // OpusTags must be parsed to its last comment and end its page before audio
                // starts.
                if (tagPhase != 5 || segmentIndex != segments) reject();
                else phase = 2;
            } else {
                if (packetBytes < 1) {
                    reject();
                    return;
                }
                // Frame count: code 0 gives one frame, codes 1 and 2 give two, code 3 gives the
                // low six bits of the second byte.
                int toc = prefix[0] & 255, count;
                if ((toc & 3) == 0) count = 1;
                else if ((toc & 3) == 3) {
                    if (packetBytes < 2) {
                        reject();
                        return;
                    }
                    count = prefix[1] & 63;
                } else {
                    count = 2;
                    if ((toc & 3) == 2 && packetBytes < 2) {
                        reject();
                        return;
                    }
                }
                // Frame length in 48 kHz samples from the config: 16 to 31 give 120 to 960, 12 to
                // 15 give 480 or 960, lower ones 480, 960, 1920 or 2880. TOC 0x78 is config 15,
                // code 0, so 960 samples.
                int config = toc >>> 3, base = config >= 16 ? 120 << (config & 3)
                        : config >= 12 ? 480 << (config & 1)
                                : (config & 3) == 3 ? 2880 : 480 << (config & 3);
                long add = (long) base * count;
                // Config 31 with code 3 allows six 960-sample frames, exactly 5760; seven frames,
                // or zero, are rejected.
                if (count == 0 || add > 5760) reject();
                else pageSamples = add(pageSamples, add);
            }
            packetBytes = 0;
        }

        /**
         * Tag states: 0 magic, 1 vendor length, 2 vendor skip, 3 comment count, 6 comment length,
         * 4 comment skip, 5 done with trailing bytes ignored. Integers are assembled one
         * little-endian byte at a time, so they may split across reads.
         */
        private void tagBytes(byte[] source, int offset, int length) {
            int end = offset + length;
            while (offset < end && active) {
                if (tagPhase == 0) {
                    if ((source[offset++] & 255)
                            != "OpusTags".charAt(tagMagic++)) {
                        reject();
                        return;
                    }
                    if (tagMagic == 8) tagPhase = 1;
                } else if (tagPhase == 2 || tagPhase == 4) {
                    long take = Math.min(tagSkip, end - offset);
                    offset += (int) take;
                    tagSkip -= take;
                    if (tagSkip == 0) {
                        if (tagPhase == 2) tagPhase = 3;
                        else if (--tagComments == 0) tagPhase = 5;
                        else tagPhase = 6;
                    }
                } else if (tagPhase == 5) return;
                else {
                    tagInteger |= (long) (source[offset++] & 255) << (8 * tagIntegerBytes++);
                    if (tagIntegerBytes == 4) {
                        tagIntegerBytes = 0;
                        if (tagPhase == 1) {
                            tagSkip = tagInteger;
                            tagPhase = tagSkip == 0 ? 3 : 2;
                        } else if (tagPhase == 3) {
                            tagComments = tagInteger;
                            tagPhase = tagComments == 0 ? 5 : 6;
                        } else {
                            tagSkip = tagInteger;
                            // A zero-length comment has nothing to skip, so the count drops at
                            // once and state 6 reads the next length.
                            if (tagSkip == 0 && --tagComments == 0) tagPhase = 5;
                            else if (tagSkip != 0) tagPhase = 4;
                        }
                        tagInteger = 0;
                    }
                }
            }
        }

        private void endPage() {
            if (crc != expectedCrc || phase == 0) {
                reject();
                return;
            }
            boolean end = (header[5] & 4) != 0;
            // Pages with no audio samples must have granule 0 if a packet finished on them, -1
            // otherwise, and may not end the stream.
            if (phase < 2 || pageSamples == 0) {
                if (completed > 0 ? granule != 0 : granule != -1) reject();
                else if (end) reject();
            } else if (granule < 0) reject();
            else if (!firstAudio) {
                // After the first audio page each granule must advance by exactly the page's
                // samples, except that the end page may stop short.
                long expected = add(lastGranule, pageSamples);
                if (!active) reject();
                else if (granule < lastGranule || granule > expected
                        || (!end && granule != expected)) reject();
            } else {
                // The first audio page gives the stream's start as granule minus pageSamples; a
                // smaller granule is allowed only on an end page that still covers pre-skip,
                // starting at 0.
                if (granule < pageSamples) {
                    if (!end || granule < preSkip) reject();
                    else initialOffset = 0;
                } else initialOffset = granule - pageSamples;
                firstAudio = false;
            }
            // With pre-skip 312, a first 960-sample page at granule 960 gives offset 0, and an end
            // granule of 48312 gives 48000 samples.
            if (phase >= 2 && pageSamples != 0) {
                lastGranule = granule;
                if (end) {
                    if (pending) reject();
                    else if (granule < initialOffset) reject();
                    else if (granule - initialOffset <= preSkip) reject();
                    else {
                        samples = granule - initialOffset - preSkip;
                        ended = true;
                    }
                }
            }
            headerUsed = 0;
            headerTarget = 27;
            crc = 0;
            segmentLeft = 0;
        }

        /**
         * Runs once; end of input needs an end page, no partly read page, no continued packet and
         * at least one audio page.
         */
        private void finish() {
            if (closed || eof) return;
            eof = true;
            if (!ended || headerUsed != 0 || pending || firstAudio) reject();
        }

        @Override
        public void close() {
            // Idempotent; later reads through the wrapper pass data along without checking it.
            if (closed) return;
            closed = true;
            active = false;
            header = prefix = single = null;
            result = null;
            ticket.close();
        }
    }

    /**
     * Table for the MSB-first CRC-32 with polynomial 0x04C11DB7 as used by Ogg pages, updated with
     * initial value 0 and no final inversion; value < 0 tests the top bit.
     */
    private abstract static class Crc {
        static final int[] TABLE = table();

        private static int[] table() {
            int[] result = new int[256];
            for (int i = 0; i < 256; i++) {
                int value = i << 24;
                for (int bit = 0; bit < 8; bit++) {
                    value = (value << 1) ^ (value < 0 ? 0x04C11DB7 : 0);
                }
                result[i] = value;
            }
            return result;
        }
    }
}
