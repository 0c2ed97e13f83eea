/*
 * Sends this device's encoded voice to every current peer and mixes the voice streams received
 * from them. capture encodes one frame per call, batches encoded packets into datagrams for all
 * peers, and reconfigures the encoder about once a second from the worst quality feedback any peer
 * reported. receive applies feedback about our own stream and feeds peer audio into a per-peer
 * jitter buffer, starting a new buffer when a peer's stream id changes. render pulls one frame
 * from each buffer, sums them under a clip-limiting gain and sends each peer feedback on its
 * stream.
 */
package org.telegram.messenger.nearby.voice;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telegram.messenger.nearby.media.MediaDurationHistogram;
import org.telegram.messenger.nearby.media.NearbyMediaObserver;

/** Voice state machine: encodes captured frames for peers and mixes their received streams. */
public final class VoiceEngine implements AutoCloseable {
    public interface Transport { void send(String peer, byte[] packet); }
    public interface MeasurementClock { long now(); }

    /**
     * Per-peer state; stream 0 means no audio stream from that peer has been seen yet, which is
     * why our own stream id is never 0.
     */
    private static final class Remote {
        long stream;
        long feedbackSequence = -1, feedbackSent;
        /**
         * Arrival time of the last accepted feedback, or -1 before any; capture and pressure treat
         * feedback as missing after 3000 ms without it.
         */
        long feedbackAt = -1;
        VoiceJitterBuffer jitter;
        int loss, late, jitterMs;
        /**
         * Stream ids this peer has replaced; audio for them is dropped so a late packet cannot
         * switch the peer back.
         */
        final Set<Long> retired = new HashSet<>();
    }

    private final Transport transport;
    private final OpusCodec.Encoder encoder = new OpusCodec.Encoder();
    private final long stream;
    private long sequence, configured = -1000, started = -1;
    private final ArrayList<byte[]> pending = new ArrayList<>(4);
    private final LinkedHashMap<String, Remote> peers = new LinkedHashMap<>();
    private final Map<String, Remote> receiving = new LinkedHashMap<>();
    private final Map<String, Remote> feedback = new HashMap<>();
    /**
     * One 320-sample frame: scratch takes each stream's decoded frame and mix holds their int sum,
     * so adding streams cannot overflow a short.
     */
    private final short[] scratch = new short[320];
    private final int[] mix = new int[320];
    private double mixGain = 1.0;
    private final MediaDurationHistogram jitterResidence = new MediaDurationHistogram();
    private final long[] retiredMetrics = new long[16];
    public final VoiceRateControl rate = new VoiceRateControl();
    private MeasurementClock measurementClock;
    private boolean closed;

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        encoder.close();
        for (Remote remote : peers.values()) {
            retireMetrics(remote);
        }
        peers.clear();
        receiving.clear();
        feedback.clear();
        pending.clear();
    }

    public VoiceEngine(Transport transport) {
        this.transport = transport;
        long id = new SecureRandom().nextLong();
        // 0 is reserved in Remote.stream for no stream, so a random 0 becomes 1.
        stream = id == 0 ? 1 : id;
        encoder.configure(rate.bitrate, rate.loss, rate.dred);
    }

    public synchronized void measurementObserver(NearbyMediaObserver observer, MeasurementClock clock) {
        this.measurementClock = clock;
    }

    public synchronized void peers(Collection<String> ids) {
        if (closed) {
            return;
        }
        // Peers absent from ids lose their jitter buffer and feedback state; peers already present
        // keep theirs and new ids start with an empty Remote.
        Set<String> keep = new HashSet<>(ids);
        for (Iterator<Map.Entry<String, Remote>> it = peers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Remote> entry = it.next();
            if (!keep.contains(entry.getKey())) {
                retireMetrics(entry.getValue());
                receiving.remove(entry.getKey());
                feedback.remove(entry.getKey());
                it.remove();
            }
        }
        for (String id : keep) {
            if (!peers.containsKey(id)) {
                peers.put(id, new Remote());
            }
        }
    }

    public synchronized void capture(short[] frame, long now, boolean muted) {
        if (closed || peers.isEmpty()) {
            return;
        }
        if (started < 0) {
            started = now;
        }
        if (now - configured >= 1000) {
            boolean fresh = false;
            int loss = 0, lateness = 0, jitter = 0;
            for (Remote peer : peers.values()) {
                // A peer with no feedback for over 3000 ms, counted from its last feedback or else
                // from the first capture, counts as 30% loss; with started 0 and no feedback, a
                // capture at 3500 uses loss 30 for it.
                long marker = peer.feedbackAt >= 0 ? peer.feedbackAt : started;
                boolean stale = now - marker > 3000;
                fresh |= peer.feedbackAt >= 0 || stale;
                loss = Math.max(loss, stale ? 30 : peer.loss);
                lateness = Math.max(lateness, peer.late);
                jitter = Math.max(jitter, peer.jitterMs);
            }
            // rate.update runs only once some peer has reported or gone stale, so the quiet start
            // before any feedback leaves the rate alone; the encoder is reconfigured either way.
            if (fresh) {
                rate.update(loss, lateness, jitter, now);
            }
            encoder.configure(rate.bitrate, rate.loss, rate.dred);
            configured = now;
        }
        // The timestamp is the frame index times 320, which the jitter buffer divides by 16 into
        // 20 ms per frame.
        VoicePacket packet = new VoicePacket(0, stream, sequence++,
                (sequence - 1) * 320, encoder.encode(frame));
        pending.add(packet.bytes());
        // At a bitrate of 12000 or less 4 frames share a datagram, otherwise 2; leftover frames
        // wait in pending for the next capture.
        int batch = rate.bitrate <= 12_000 ? 4 : 2;
        if (pending.size() >= batch) {
            byte[] datagram = VoiceDatagram.pack(pending);
            pending.clear();
            for (String peer : peers.keySet()) {
                transport.send(peer, datagram);
            }
        }
    }

    public synchronized void receive(String peerID, byte[] bytes, long arrival) {
        if (closed) {
            return;
        }
        Remote remote = peers.get(peerID);
        if (remote == null) {
            return;
        }
        List<VoicePacket> packets;
        try {
            packets = VoiceDatagram.unpack(bytes);
        } catch (IllegalArgumentException e) {
            return;
        }
        for (int index = 0; index < packets.size(); index++) {
            VoicePacket packet = packets.get(index);
            // Only the last packet is marked, since every packet in one datagram shares a single
            // arrival time.
            boolean final_packet = index == packets.size() - 1;
            // Kind 1 carries quality feedback for our own stream; anything else is audio.
            if (packet.kind == 1) {
                // Feedback counts only if it is about our stream and has a higher sequence than
                // any accepted before; values outside 0..100 percent or 0..1000 ms are ignored.
                if (packet.stream == stream && packet.sequence > remote.feedbackSequence) {
                    ByteBuffer value = ByteBuffer.wrap(packet.payload);
                    int loss = value.getInt(), lateness = value.getInt(), jitter = value.getInt();
                    if (loss >= 0 && loss <= 100 && lateness >= 0 && lateness <= 100
                            && jitter >= 0 && jitter <= 1000) {
                        remote.feedbackSequence = packet.sequence;
                        remote.feedbackAt = arrival;
                        remote.loss = loss;
                        remote.late = lateness;
                        remote.jitterMs = jitter;
                        feedback.put(peerID, remote);
                    }
                }
                continue;
            }
            if (packet.stream == stream) {
                continue;
            }
            // A new stream id retires the old one, folds its buffer's counters into retiredMetrics
            // and starts a fresh buffer and feedback numbering; once 32 ids are retired, further
            // new ids from that peer are ignored.
            if (remote.stream != packet.stream) {
                if (remote.retired.contains(packet.stream)
                        || remote.retired.size() >= 32) {
                    continue;
                }
                if (remote.stream != 0) {
                    remote.retired.add(remote.stream);
                    retireMetrics(remote);
                }
                remote.stream = packet.stream;
                remote.jitter = new VoiceJitterBuffer(jitterResidence);
                remote.feedbackSent = 0;
                remote.feedbackSequence = -1;
                receiving.put(peerID, remote);
            }
            remote.jitter.offer(packet, arrival, final_packet);
        }
    }

    public synchronized void render(short[] output, long now, long requestedDelay) {
        Arrays.fill(output, (short) 0);
        if (closed) {
            return;
        }
        Arrays.fill(mix, 0);
        for (Map.Entry<String, Remote> entry : receiving.entrySet()) {
            Remote remote = entry.getValue();
            if (remote.jitter.render(scratch, now)) {
                for (int sample = 0; sample < scratch.length; sample++) {
                    mix[sample] += scratch[sample];
                }
            }
            // Each buffer yields feedback about once per second; it goes back as a kind 1 packet
            // carrying the peer's own stream id, which is what that peer's receive checks.
            int[] value = remote.jitter.feedback(now);
            if (value != null) {
                ByteBuffer payload = ByteBuffer.allocate(12)
                        .putInt(value[0]).putInt(value[1]).putInt(value[2]);
                transport.send(entry.getKey(), VoiceDatagram.pack(Collections.singletonList(
                        new VoicePacket(1, remote.stream,
                                remote.feedbackSent++, 0, payload.array()).bytes())));
            }
        }
        long peak = 0;
        for (int sample : mix) {
            peak = Math.max(peak, Math.abs((long) sample));
        }
        // If the sum would clip, the gain needed is 32767 over the peak: two streams at 20000 in
        // one sample give peak 40000 and gain about 0.82, applied at once, while quieter frames
        // raise it by 5% of its gap to 1.0, from 0.82 to about 0.83.
        double wanted = peak > Short.MAX_VALUE ? Short.MAX_VALUE / (double) peak : 1.0;
        mixGain = wanted < mixGain ? wanted : Math.min(wanted, mixGain + (1.0 - mixGain) * 0.05);
        for (int sample = 0; sample < mix.length; sample++) {
            output[sample] = (short) Math.max(Short.MIN_VALUE,
                    Math.min(Short.MAX_VALUE, (int) (mix[sample] * mixGain)));
        }
    }

    /**
     * Returns 2 at the first peer with feedback missing over 3000 ms, loss at least 20, lateness
     * at least 10 or jitter at least 120 ms; otherwise 1 if any peer reaches 8, 3 or 60 ms;
     * otherwise 0, including with no peers.
     */
    public synchronized int pressure(long now) {
        boolean degraded = false;
        for (Remote peer : peers.values()) {
            boolean missing = peer.feedbackAt < 0
                    ? started >= 0 && now - started > 3000
                    : now - peer.feedbackAt > 3000;
            if (missing || peer.loss >= 20 || peer.late >= 10 || peer.jitterMs >= 120) {
                return 2;
            }
            if (peer.loss >= 8 || peer.late >= 3 || peer.jitterMs >= 60) {
                degraded = true;
            }
        }
        return degraded ? 1 : 0;
    }

    /**
     * Slot order: offered, accepted, expired, direct, adaptation discards, current queue, late,
     * duplicates, the four decode modes, then terminal, source-reset, stall and invalid-decode
     * discards.
     */
    private static void addMetrics(long[] total, VoiceJitterBuffer jitter) {
        total[0] += jitter.offered;
        total[1] += jitter.accepted;
        total[2] += jitter.expired;
        total[3] += jitter.directPlayed;
        total[4] += jitter.adaptationDiscarded;
        total[5] += jitter.queued();
        total[6] += jitter.late;
        total[7] += jitter.duplicates;
        total[8] += jitter.normal;
        total[9] += jitter.fec;
        total[10] += jitter.dred;
        total[11] += jitter.plc;
        total[12] += jitter.terminalDiscarded;
        total[13] += jitter.sourceResetDiscarded;
        total[14] += jitter.playoutStallDiscarded;
        total[15] += jitter.decodeInvalidDiscarded;
    }

    /**
     * Clearing the reference makes a second retire add nothing; closing counts queued packets as
     * terminal discards, and slot 5 is zeroed because a retired buffer has no live queue.
     */
    private void retireMetrics(Remote peer) {
        VoiceJitterBuffer jitter = peer.jitter;
        if (jitter != null) {
            peer.jitter = null;
            jitter.close();
            addMetrics(retiredMetrics, jitter);
            retiredMetrics[5] = 0;
        }
    }

    public synchronized long[] pipelineStatistics() {
        long[] total = retiredMetrics.clone();
        for (Remote peer : receiving.values()) {
            addMetrics(total, peer.jitter);
        }
        return total;
    }

    public MediaDurationHistogram.Snapshot jitterResidence() {
        return jitterResidence.snapshot();
    }

    public synchronized long[] statistics() {
        // Decode-mode, late, duplicate and reset counts are summed, queue and target take the
        // maximum, and slots 9 to 11 hold the values of the last stream in receiving order.
        long[] total = new long[12];
        for (Remote peer : receiving.values()) {
            VoiceJitterBuffer jitter = peer.jitter;
            total[0] += jitter.normal;
            total[1] += jitter.fec;
            total[2] += jitter.dred;
            total[3] += jitter.plc;
            total[4] += jitter.late;
            total[5] += jitter.duplicates;
            total[6] = Math.max(total[6], jitter.maxQueued);
            total[7] = Math.max(total[7], jitter.targetMs());
            total[8] += jitter.resets;
            total[9] = jitter.sourceDelayMs;
            total[10] = jitter.sequenceAhead;
            total[11] = jitter.playoutWaitMs;
        }
        return total;
    }
}
