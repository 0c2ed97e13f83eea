/*
 * Holds one remote stream's packets in sequence order and plays them out one 20 ms frame per
 * render call after an adaptive delay. offer filters duplicates and late packets, tracks arrival
 * jitter and source delay, and restarts after long silence or large sequence jumps. render decides
 * when the next frame is due, moves the target delay within 60..240 ms, and has decode produce
 * audio by decoding, recovery from a later packet or concealment. Playout cannot begin until offer
 * has accepted a packet, since next stays -1 until then.
 */
package org.telegram.messenger.nearby.voice;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.telegram.messenger.nearby.media.MediaDurationHistogram;

/** One remote voice stream's packet reordering and adaptive playout state. */
public final class VoiceJitterBuffer implements AutoCloseable {
    public long offered;
    public long accepted;
    public long expired;
    public long directPlayed;
    public long adaptationDiscarded;
    public int maxQueued;
    public long late;
    public long duplicates;
    public long normal;
    public long fec;
    public long dred;
    public long plc;
    public long terminalDiscarded;
    public long sourceResetDiscarded;
    public long playoutStallDiscarded;
    public long decodeInvalidDiscarded;
    public long resets;
    public long sourceDelayMs;
    public long sequenceAhead;
    public long playoutWaitMs;
    private final TreeMap<Long, VoicePacket> packets = new TreeMap<>();
    private OpusCodec.Decoder decoder = new OpusCodec.Decoder();
    /**
     * played is the last sequence rendered and next the one to render; next -1 means playout has
     * not started.
     */
    private long played = -1;
    private long next = -1;
    private long lastArrival = -1, lastTimestamp;
    private long lateRecoveryAt = -1000;
    private long latestSequence = -1;
    private int target = 80;
    public long renderedSequence = -1;
    public int renderedMode = -1;
    private long decodedArrival = -1;
    private int decodedMode = -1;
    /**
     * Arrival times indexed by sequence & 31; the stored sequence shows whether a slot still
     * belongs to the packet being decoded.
     */
    private final long[] arrivalSequence = new long[32];
    private final long[] arrivalAt = new long[32];
    private long sourceOrigin = Long.MIN_VALUE;
    private long highestSeen = -1, seenMask;
    private final MediaDurationHistogram residence;
    private double jitter;
    private long due;
    private long lastFeedback, lastAdjustment;
    /**
     * consecutiveLoss counts frames missing in a row; lateDelay and burstPeak are delay demands
     * from late packets and loss bursts, cleared 5000 ms after lateAt and burstAt.
     */
    private int consecutiveLoss, lateDelay;
    private int burstPeak;
    private long burstAt, lateAt;
    private int intervalLost, intervalLate, intervalFrames;

    public VoiceJitterBuffer(MediaDurationHistogram residence) {
        this.residence = residence;
        Arrays.fill(arrivalSequence, -1);
    }

    private void discardAll(int reason) {
        int removed = packets.size();
        if (reason == 0) {
            expired += removed;
        } else if (reason == 1) {
            sourceResetDiscarded += removed;
        } else {
            terminalDiscarded += removed;
        }
        packets.clear();
    }

    /** Returns false for duplicates and packets that arrive too late to be played. */
    public boolean offer(VoicePacket packet, long arrival, boolean lastInDatagram) {
        offered++;
        if (packet.sequence > highestSeen) {
            long gap = packet.sequence - highestSeen;
            // seenMask bit i marks sequence highestSeen - i as seen: with highestSeen 10 and mask
            // 1, sequence 12 makes it 101 binary, 11 then sets bit 1, and a second 12 hits bit 0
            // as a duplicate; packets 64 or more behind skip this check.
            seenMask = gap >= 64 ? 1 : (seenMask << gap) | 1;
            highestSeen = packet.sequence;
        } else {
            long distance = highestSeen - packet.sequence;
            if (distance < 64) {
                long bit = 1L << distance;
                if ((seenMask & bit) != 0) {
                    duplicates++;
                    return false;
                }
                seenMask |= bit;
            }
        }
        boolean newer = packet.sequence > latestSequence;
        latestSequence = Math.max(latestSequence, packet.sequence);
        if (newer) {
            // Arrival minus send offset in ms: timestamp 0 arriving at 1000 and timestamp 3200
            // arriving at 1250 give origins 1000 and 1050, so sourceDelayMs is 50.
            long origin = arrival - packet.timestamp / 16;
            if (sourceOrigin == Long.MIN_VALUE) {
                sourceOrigin = origin;
            }
            sourceDelayMs = origin - sourceOrigin;
            sequenceAhead = packet.sequence - next;
        }
        // Packets already played are rejected, but one fewer than 12 frames behind asks for (age +
        // 2) * 20 ms of delay, capped at 180, so 1 frame late asks for 60; at a target of 200 ms
        // or more, the newest packet so far being late also pushes the deadline out, at most once
        // a second.
        if (packet.sequence <= played) {
            late++;
            intervalLate++;
            long age = played - packet.sequence;
            if (age < 12) {
                lateDelay = Math.max(lateDelay, (int) Math.min(180,
                        (age + 2) * 20));
                lateAt = arrival;
            }
            if (newer && target >= 200 && arrival - lateRecoveryAt >= 1000) {
                due = Math.max(due, arrival + target + Math.min(240,
                        (played - packet.sequence + 1) * 20));
                lateRecoveryAt = arrival;
                resets++;
            }
            return false;
        }
        // Over 1000 ms since the last datagram restarts the stream: queued packets expire, delay
        // estimates return to initial values and the decoder is replaced.
        if (lastArrival >= 0 && arrival - lastArrival > 1000) {
            discardAll(0);
            next = lastArrival = -1;
            lastTimestamp = 0;
            consecutiveLoss = lateDelay = burstPeak = 0;
            jitter = 0;
            target = 80;
            decoder.close();
            decoder = new OpusCodec.Decoder();
            resets++;
        }
        // Only before any frame is rendered and before the first deadline may a packet up to 12
        // frames behind next move playout back to it.
        if (next >= 0 && packet.sequence < next) {
            if (normal + fec + dred + plc == 0 && arrival < due
                    && next - packet.sequence <= 12) {
                next = packet.sequence;
            } else {
                late++;
                intervalLate++;
                return false;
            }
        }
        if (packets.containsKey(packet.sequence)) {
            duplicates++;
            return false;
        }
        // Jitter moves 1/16 toward the gap between actual and expected spacing: timestamps 640
        // apart expect 40 ms, so an arrival 55 ms later takes jitter from 0 to about 0.94.
        if (lastInDatagram && lastArrival >= 0 && packet.timestamp > lastTimestamp) {
            double expected = (packet.timestamp - lastTimestamp) / 16.0;
            double actual = arrival - lastArrival;
            double difference = Math.abs(actual - expected);
            jitter += (difference - jitter) / 16.0;
        }
        if (lastInDatagram && packet.timestamp >= lastTimestamp) {
            lastArrival = arrival;
            lastTimestamp = packet.timestamp;
        }
        if (next < 0) {
            next = packet.sequence;
            due = arrival + target;
            lastAdjustment = lastFeedback = arrival;
        }
        if (packet.sequence > next + 24) {
            discardAll(1);
            next = packet.sequence;
            due = arrival + target;
            decoder.close();
            decoder = new OpusCodec.Decoder();
            resets++;
        }
        packets.put(packet.sequence, packet);
        accepted++;
        arrivalSequence[(int) (packet.sequence & 31)] = packet.sequence;
        arrivalAt[(int) (packet.sequence & 31)] = arrival;
        // Keeps the queue within 25 sequences of next, which matters after next moved back;
        // trimmed packets count as source-reset discards.
        Map<Long, VoicePacket> readyTail = packets.tailMap(next + 25);
        sourceResetDiscarded += readyTail.size();
        readyTail.clear();
        maxQueued = Math.max(maxQueued, packets.size());
        return true;
    }

    /** Renders the next frame once its playout deadline is reached; returns false when nothing was rendered. */
    public boolean render(short[] frame, long now) {
        renderedSequence = -1;
        renderedMode = -1;
        playoutWaitMs = due - now;
        Arrays.fill(frame, (short) 0);
        if (next < 0 || now < due) {
            return false;
        }
        if (now - lastArrival > 1000) {
            return false;
        }
        // Over 120 ms past the deadline, such as due 1000 and now 1150, playout skips to the
        // newest queued packet, drops older ones and waits target ms again.
        if (now - due > 120) {
            if (!packets.isEmpty()) {
                next = Math.max(next, packets.lastKey());
                played = next - 1;
                Map<Long, VoicePacket> discarded = packets.headMap(next);
                playoutStallDiscarded += discarded.size();
                discarded.clear();
                resets++;
            }
            due = now + target;
            return false;
        }
        if (now - burstAt >= 5000) {
            burstPeak = 0;
        }
        if (now - lateAt >= 5000) {
            lateDelay = 0;
        }
        // The demand is 60 ms above the largest of late delay, four times jitter and 20 ms per
        // frame of the worst recent burst, kept within 60..240 and rounded up to 20: jitter 11
        // gives 44 + 60 = 104, so 120.
        int recentLoss = burstPeak * 20;
        int requested = Math.max(60, Math.min(
                240, Math.max(lateDelay, Math.max((int) (jitter * 4), recentLoss))
                        + 60));
        requested = (requested + 20 - 1)
                / 20 * 20;
        if (requested > target && now - lastAdjustment >= 250) {
            int increase = Math.min(80, requested - target);
            target += increase;
            due += increase;
            lastAdjustment = now;
            return false;
        }
        // Shrinking, at most once per second with more than 2 packets queued, decodes and throws
        // away one frame before the played one; a discard is counted only if that frame came from
        // a received packet.
        if (requested < target && now - lastAdjustment >= 1000
                && packets.size() > 2) {
            lastAdjustment = now;
            decode(frame);
            if (decodedArrival >= 0) {
                adaptationDiscarded++;
            }
            played = next++;
            target -= 20;
        }
        decode(frame);
        if (consecutiveLoss > 1) {
            burstPeak = Math.max(burstPeak, Math.min(9, consecutiveLoss));
            burstAt = now;
        }
        renderedSequence = next;
        renderedMode = decodedMode;
        if (decodedMode == 3 && decodedArrival >= 0) {
            decodeInvalidDiscarded++;
        }
        if (decodedMode == 0) {
            directPlayed++;
            if (residence != null && decodedArrival >= 0) {
                residence.record(now - decodedArrival);
            }
        }
        played = next++;
        due += 20;
        Map<Long, VoicePacket> expiredPackets = packets.headMap(next);
        expired += expiredPackets.size();
        expiredPackets.clear();
        return true;
    }

    /**
     * decodedArrival is set only when the packet was received and its ring slot was not
     * overwritten by a sequence 32 later.
     */
    private void decode(short[] frame) {
        VoicePacket present = packets.remove(next);
        int metadata = (int) (next & 31);
        decodedArrival = present != null && arrivalSequence[metadata] == next
                ? arrivalAt[metadata] : -1;
        int mode;
        intervalFrames++;
        if (present != null) {
            consecutiveLoss = 0;
            try {
                mode = decoder.decode(present.payload, 0, frame);
            } catch (IllegalStateException inputError) {
                mode = decoder.decode(null, 0, frame);
                intervalLost++;
            }
        } else {
            // For a missing frame the next queued packet up to 12 frames ahead is passed with its
            // distance for recovery; farther or absent packets, or a failed recovery, fall back to
            // concealment with no input.
            intervalLost++;
            consecutiveLoss++;
            Map.Entry<Long, VoicePacket> following = packets.ceilingEntry(next + 1);
            int lookAhead = following == null ? 0 : (int) (following.getKey() - next);
            try {
                mode = decoder.decode(lookAhead > 0 && lookAhead <= 12
                        ? following.getValue().payload : null,
                        lookAhead > 12 ? 0 : lookAhead, frame);
            } catch (IllegalStateException unavailable) {
                mode = decoder.decode(null, 0, frame);
            }
            // Fade concealment out over long loss bursts.
            if (mode == 3 && consecutiveLoss > 6) {
                // Past 6 lost frames the level falls by a sixth per frame, 7 lost giving about
                // 0.83, and reaches silence at 12.
                double level = Math.max(0, 1 - ((double) consecutiveLoss - 6) / 6);
                for (int index = 0; index < frame.length; index++) {
                    frame[index] *= level;
                }
            }
        }
        decodedMode = mode;
        if (mode == 0) {
            normal++;
        } else if (mode == 1) {
            fec++;
        } else if (mode == 2) {
            dred++;
        } else {
            plc++;
        }
    }

    public int[] feedback(long now) {
        // Reports at most once per 1000 ms and restarts the interval: 3 lost and 2 late of 50
        // frames give 6 and 4; an interval with no frames reports 100% loss.
        if (next < 0 || now - lastFeedback < 1000) {
            return null;
        }
        lastFeedback = now;
        int lossPercent = intervalFrames == 0 ? 100
                : Math.min(100, intervalLost * 100 / intervalFrames);
        int latePercent = Math.min(100, intervalLate * 100 / Math.max(1, intervalFrames));
        intervalLost = intervalLate = intervalFrames = 0;
        return new int[] {lossPercent, latePercent, (int) Math.min(1000, jitter)};
    }

    public int targetMs() {
        return target;
    }

    public int queued() {
        return packets.size();
    }

    @Override
    public void close() {
        decoder.close();
        discardAll(2);
    }
}
