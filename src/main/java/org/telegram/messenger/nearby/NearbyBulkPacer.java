/*
 * Paces one bulk send lane by combining a smoothed delivery rate with round-trip-time estimates,
 * and batches acknowledgements on the receiving side. The sender calls allowance whenever it could
 * send and reads the shared Decision it returns; onQueued then spends pacing tokens, and
 * onAckSample feeds measured RTT and acknowledged bytes back into the rate and window estimates.
 * Separate estimators serve raw (media) mode and normal mode, and a mode switch inside allowance
 * resets pacing and media state, seeding the media rate from normal-mode measurements. The
 * receiver reports each verified fragment to received, polls ackDue or ackDeadline, and confirms
 * with ackCommitted.
 */
package org.telegram.messenger.nearby;

/** Credit admission and delay-feedback control for Nearby's bounded bulk lane. */
final class NearbyBulkPacer {
    /**
     * Lowest normal-mode bootstrap window allowed after a delay-triggered cut in onAckSample.
     */
    static final long MIN_WINDOW = 4096;
    private static final long MEDIA_BOOTSTRAP = 32 * 1024;
    /**
     * Upper bound in milliseconds on how long a received fragment may wait before its
     * acknowledgement becomes due.
     */
    private static final long ACK_FLUSH = 2;
    private static final long MEDIA_PROBE_MINIMUM = 4 * 1024;
    private static final long ACK_QUANTUM_BYTES = 4 * 1024;
    /**
     * Each ACK constant is both the ack-delay allowance in milliseconds that estimateWindow adds
     * to minRtt and the selector that picks which rate estimateWindow uses.
     */
    private static final int NORMAL_ACK = 10;
    private static final int MEDIA_ACK = 2;

    /**
     * Zero in Decision.reason means one fragment may be sent; the nonzero codes say why nothing
     * may be sent this call.
     */
    static final int REASON_QUEUE_EMPTY = 1;
    static final int REASON_NEGOTIATION = 2;
    static final int REASON_BUDGET = 3;
    static final int REASON_WINDOW = 4;
    static final int REASON_RATE = 5;

    static final class Decision {
        int reason;
        long sendBytes;
        int fragmentBytes;
        long windowBytes;
        long nextDeadlineMs;
    }

    /**
     * The same instance is returned by every allowance call and overwritten by the next one, so
     * callers must read it before calling again.
     */
    private final Decision decision = new Decision();

    private double mediaRate;
    private double bytesPerMs;
    /**
     * bootstrap is the normal-mode window floor: it grows by acknowledged bytes while the window
     * limits sending and RTT stays near its minimum, and drops to the estimated window once delay
     * rises.
     */
    private long lastRateAt = -1, bootstrap = MEDIA_BOOTSTRAP;
    /**
     * mediaProbeWindow is the media-mode window floor, grown from mediaProbeCredit and reset under
     * confirmed delay pressure; -1 timestamps mean no interval has started.
     */
    private long mediaLastRateAt = -1, mediaProbeAt = -1, mediaProbeWindow = MEDIA_PROBE_MINIMUM;
    /**
     * Time the media queue first went idle, or -1 while there is demand; onDemandPending uses it
     * to keep idle time out of the rate interval.
     */
    private long mediaDemandIdleAt = -1;

    private double minRtt;
    private double rttDeviation;
    private double meanRtt;
    private boolean mediaCongested;
    private double normalMediaSeed;
    private long mediaPressureAt = -1;
    private double mediaPressureMinimum = Double.POSITIVE_INFINITY;
    private int mediaPressureEpochs;
    private boolean mediaPressureConfirmed;
    private boolean mediaMode;
    private boolean congested;
    private boolean windowLimited;
    private double paceRate;
    private double paceTokens;
    /**
     * Acknowledgements whose span began before this time are left out of rate samples, so bytes
     * sent under the previous mode do not count toward the new mode's rate.
     */
    private long bandwidthEligibleAt;
    private long paceAt = -1;
    /**
     * Long.MAX_VALUE means no acknowledgement is scheduled.
     */
    private long ackAt = Long.MAX_VALUE;

    private long rateBytes;
    private long mediaRateBytes;
    private long mediaProbeCredit;
    private long minRttAt;
    private long normalMediaSeedAt;

    /**
     * Receiver side: bytes received since the last full commit, and the highest fragment counter
     * already acknowledged.
     */
    private long pendingBytes;
    private long committedCounter;

    private long highestReceived;
    /**
     * Payload size of the last received fragment; it scales the byte threshold for an immediate
     * acknowledgement.
     */
    private int receiveQuantum = (int) ACK_QUANTUM_BYTES;
    long ackBatches;
    long maximumWindow;

    /** Diagnostic only; it does not enter sequencing, send admission, or ACK state. */
    long diagAckRttMillis, diagAckRttMaxMillis, diagAckPayloadBytes;
    long diagAckSamples, diagAckIntervalMillis, diagAckIntervalMaxMillis;
    long diagAckIntervals, diagAckSpanMillis, diagAckSpanMaxMillis;
    long diagMediaRttExcessMillis, diagMediaRttExcessMaxMillis;
    long diagMediaCongested, diagMediaEligible, diagMediaModeChanges, diagMediaProbeGrowthBytes;
    long diagMediaProbeGrowths, diagMediaProbeResets, diagAckClockInvalid;
    long diagAckLatenessMillis, diagAckLatenessMaxMillis;
    long diagAckEmittedBytes, diagAckEmittedBatches;
    private long diagLastVerifiedAt = -1;
    /**
     * Slots 0 to 5 count reasons outside media mode and slots 6 to 11 count them in media mode.
     */
    private final long[] reasonMillis = new long[12];
    private final long[] reasonCalls = new long[12];
    private long reasonAt = -1;
    private int timedReason = -1;
    long samples;
    long ackSamples;

    void observeAckAdmission(long now) {
        // Records how late an acknowledgement left relative to its deadline; calls with no
        // scheduled deadline or a clock before it only count as invalid.
        if (now < 0 || ackAt == Long.MAX_VALUE || now < ackAt) {
            diagAckClockInvalid = saturatingAdd(diagAckClockInvalid, 1);
            return;
        }
        long lateness = now - ackAt;
        diagAckEmittedBatches = saturatingAdd(diagAckEmittedBatches, 1);
        diagAckEmittedBytes = saturatingAdd(diagAckEmittedBytes, pendingBytes);
        diagAckLatenessMillis = saturatingAdd(diagAckLatenessMillis, lateness);
        diagAckLatenessMaxMillis = Math.max(diagAckLatenessMaxMillis, lateness);
    }

    /**
     * Closes the time of the reason in effect so far, then starts timing the new one.
     */
    void observeReason(int reason, boolean mediaRate, long at) {
        if (reason < 0 || reason > REASON_RATE || at < 0) throw new IllegalArgumentException("pacer timing");
        finishReason(at);
        // For example REASON_RATE in media mode maps to slot 5 + 6 = 11, the last slot.
        timedReason = reason + (mediaRate ? REASON_RATE + 1 : 0);
        reasonAt = at;
        reasonCalls[timedReason] = saturatingAdd(reasonCalls[timedReason], 1);
    }

    private void finishReason(long at) {
        // A clock that runs backwards charges nothing but still moves the start time.
        if (timedReason >= 0 && at >= reasonAt) reasonMillis[timedReason] = saturatingAdd(reasonMillis[timedReason], at - reasonAt);
        reasonAt = at;
    }

    void onDemandIdle(long at, long rawRemaining, boolean stalled) {
        if (at < 0 || rawRemaining < 0) throw new IllegalArgumentException("bulk demand");
        // Idle starts only when no raw bytes remain and the lane is not stalled; the earliest idle
        // time is kept across repeated calls, and any other case clears it.
        if (rawRemaining <= 0 && !stalled) mediaDemandIdleAt = mediaDemandIdleAt < 0 ? at : mediaDemandIdleAt;
        else mediaDemandIdleAt = -1;
    }

    void onDemandPending(long at) {
        if (at < 0) throw new IllegalArgumentException("bulk demand");
        // Shifts the media rate interval start forward by the idle time so the next sample is not
        // diluted; for example with mediaLastRateAt 100, idle from 150 and demand again at 400,
        // the start moves by 250 to 350.
        if (mediaMode && mediaLastRateAt >= 0 && mediaDemandIdleAt >= 0) {
            long compensate = Math.max(mediaDemandIdleAt, mediaLastRateAt);
            if (at > compensate) mediaLastRateAt = saturatingAdd(mediaLastRateAt, at - compensate);
        }
        mediaDemandIdleAt = -1;
    }

    void onAckSample(long payloadBytes, long spanStart, long spanEnd, long verifiedAt) {
        if (payloadBytes <= 0 || spanStart < 0 || spanEnd < spanStart || verifiedAt < spanEnd)
            throw new IllegalArgumentException("ACK sample");
        // RTT is measured from the end of the acknowledged span to verification and clamped to at
        // least 1 ms so later divisions and comparisons stay positive.
        long sampleRtt = verifiedAt - spanEnd;
        double rtt = Math.max(1, sampleRtt);
        long rttMillis = Math.max(1, sampleRtt);
        long spanMillis = spanEnd - spanStart;
        diagAckSamples = saturatingAdd(diagAckSamples, 1);
        diagAckPayloadBytes = saturatingAdd(diagAckPayloadBytes, payloadBytes);
        diagAckRttMillis = saturatingAdd(diagAckRttMillis, rttMillis);
        diagAckRttMaxMillis = Math.max(diagAckRttMaxMillis, rttMillis);
        diagAckSpanMillis = saturatingAdd(diagAckSpanMillis, spanMillis);
        diagAckSpanMaxMillis = Math.max(diagAckSpanMaxMillis, spanMillis);
        if (diagLastVerifiedAt >= 0) {
            if (verifiedAt < diagLastVerifiedAt) diagAckClockInvalid = saturatingAdd(diagAckClockInvalid, 1);
            else {
                long interval = verifiedAt - diagLastVerifiedAt;
                diagAckIntervals = saturatingAdd(diagAckIntervals, 1);
                diagAckIntervalMillis = saturatingAdd(diagAckIntervalMillis, interval);
                diagAckIntervalMaxMillis = Math.max(diagAckIntervalMaxMillis, interval);
            }
        }
        diagLastVerifiedAt = verifiedAt;
        // The first sample seeds both the minimum and the mean RTT.
        if (samples++ == 0) {
            minRtt = meanRtt = rtt;
            minRttAt = verifiedAt;
        } else {
            // Deviation uses the mean from before this sample, with gain 1/4, while the mean uses
            // gain 1/8.
            double delta = Math.abs(meanRtt - rtt);
            rttDeviation += (delta - rttDeviation) * 0.25;
            meanRtt += (rtt - meanRtt) * 0.125;
            // The minimum RTT expires after max(1000, 16 × meanRtt) ms, for example 1600 ms at a
            // mean of 100, and is then replaced by the current sample so it can rise again.
            if (verifiedAt - minRttAt >= Math.max(1000, meanRtt * 16)) {
                minRtt = rtt;
                minRttAt = verifiedAt;
            } else minRtt = Math.min(minRtt, rtt);
        }
        boolean bandwidthAck = spanStart >= bandwidthEligibleAt;
        if (mediaMode) {
            if (bandwidthAck) {
                mediaRateBytes = saturatingAdd(mediaRateBytes, payloadBytes);
                // The first eligible acknowledgement only opens the interval and drops its bytes,
                // since there is no elapsed time to divide by.
                if (mediaLastRateAt < 0) {
                    mediaLastRateAt = verifiedAt;
                    mediaRateBytes = 0;
                } else if (verifiedAt > mediaLastRateAt) {
                    // Rate is bytes per millisecond, smoothed with gain 1/4; for example a
                    // previous 10 and a new sample of 20 give 12.5.
                    double rate = (double) mediaRateBytes / (verifiedAt - mediaLastRateAt);
                    mediaRate = mediaRate == 0 ? rate : mediaRate + (rate - mediaRate) * 0.25;
                    mediaRateBytes = 0;
                    mediaLastRateAt = verifiedAt;
                }
                // Probe credit accrues from acknowledged bytes but never exceeds the current probe
                // window.
                mediaProbeCredit = Math.min(mediaProbeWindow, saturatingAdd(mediaProbeCredit, payloadBytes));
                double mediaExcess = rtt - minRtt;
                diagMediaEligible = saturatingAdd(diagMediaEligible, 1);
                diagMediaRttExcessMillis = saturatingAdd(diagMediaRttExcessMillis, (long) mediaExcess);
                diagMediaRttExcessMaxMillis = Math.max(diagMediaRttExcessMaxMillis, (long) mediaExcess);
                // More than 2 ms above the minimum RTT counts as congested for this sample; pacing
                // in allowance then drops its headroom.
                mediaCongested = mediaExcess > 2;
                if (mediaCongested) diagMediaCongested = saturatingAdd(diagMediaCongested, 1);
                if (confirmMediaPressure(mediaExcess, verifiedAt)) {
                    diagMediaProbeResets = saturatingAdd(diagMediaProbeResets, 1);
                    // Confirmed pressure shrinks the probe window to the delay-based estimate and
                    // discards unspent credit.
                    mediaProbeWindow = Math.max(
                            MEDIA_PROBE_MINIMUM,
                            estimateWindow(MEDIA_ACK));
                    mediaProbeAt = verifiedAt;
                    mediaProbeCredit = 0;
                } else if (!mediaPressureConfirmed && windowLimited && (mediaProbeAt < 0 || verifiedAt - mediaProbeAt >= Math.max(1, (long) Math.ceil(minRtt)))) {
                    // With rate 500, minRtt 20 and meanRtt 30 the ceiling is 500 × 1.1 × 30 + 1024
                    // = 17524, so a window of 8192 with credit 4096 grows to 12288.
                    long ceiling = ceiling(mediaRate * 1.1 * Math.max(minRtt, meanRtt) + mediaFragment());
                    long grown = Math.max(mediaProbeWindow, Math.min(saturatingAdd(mediaProbeWindow, mediaProbeCredit), ceiling));
                    if (grown > mediaProbeWindow) {
                        diagMediaProbeGrowths = saturatingAdd(diagMediaProbeGrowths, 1);
                        diagMediaProbeGrowthBytes = saturatingAdd(diagMediaProbeGrowthBytes, grown - mediaProbeWindow);
                        // Only the credit actually used for growth is spent.
                        mediaProbeCredit -= grown - mediaProbeWindow;
                        mediaProbeWindow = grown;
                        mediaProbeAt = verifiedAt;
                    }
                }
            }
        } else if (bandwidthAck) {
            rateBytes = saturatingAdd(rateBytes, payloadBytes);
            if (lastRateAt < 0) {
                lastRateAt = verifiedAt;
                rateBytes = 0;
            } else if (verifiedAt > lastRateAt) {
                double rate = (double) rateBytes / (verifiedAt - lastRateAt);
                bytesPerMs = bytesPerMs == 0 ? rate : bytesPerMs + (rate - bytesPerMs) * 0.25;
                if (normalMediaSeed == 0 || verifiedAt - normalMediaSeedAt >= Math.max(250, meanRtt * 4)) {
                    normalMediaSeed = rate;
                    normalMediaSeedAt = verifiedAt;
                } else normalMediaSeed = Math.min(normalMediaSeed, rate);
                rateBytes = 0;
                lastRateAt = verifiedAt;
            }
            // RTT within 10 + min(10, deviation) ms of the minimum adds acknowledged bytes to
            // bootstrap; otherwise, once a rate exists, the window falls to the estimate and
            // congested stays set until clear.
            if (windowLimited) { if (rtt - minRtt <= 10 + Math.min(10, rttDeviation)) bootstrap = saturatingAdd(bootstrap, payloadBytes); else if (bytesPerMs > 0) { congested = true; bootstrap = Math.max(MIN_WINDOW, estimateWindow(NORMAL_ACK)); } }
        } else {
            // An acknowledgement from before the mode switch restarts the normal rate interval
            // instead of counting its bytes.
            lastRateAt = verifiedAt;
            rateBytes = 0;
        }
        ackSamples++;
        // Cleared on every acknowledgement, so window growth always needs a fresh window-limited
        // allowance since the last one.
        windowLimited = false;
    }

    /**
     * Confirms media delay pressure only after two consecutive epochs, each lasting at least
     * max(1, ceil(2 × minRtt)) ms, in which every sample exceeded the minimum RTT by more than 2
     * ms; once confirmed, it returns true again at each following epoch end, while any sample at
     * or below 2 ms cancels confirmation at once.
     */
    private boolean confirmMediaPressure(double excess, long verifiedAt) {
        if (excess <= 2) {
            mediaPressureEpochs = 0;
            mediaPressureConfirmed = false;
        }
        if (mediaPressureAt < 0) mediaPressureAt = verifiedAt;
        mediaPressureMinimum = Math.min(mediaPressureMinimum, excess);
        if (verifiedAt - mediaPressureAt < Math.max(1, ceiling(2 * minRtt))) return false;
        if (mediaPressureMinimum > 2) mediaPressureEpochs = Math.min(2, mediaPressureEpochs + 1);
        else {
            mediaPressureEpochs = 0;
            mediaPressureConfirmed = false;
        }
        mediaPressureAt = verifiedAt;
        mediaPressureMinimum = Double.POSITIVE_INFINITY;
        if (mediaPressureEpochs < 2) return false;
        mediaPressureConfirmed = true;
        return true;
    }

    private void resetMediaPressure() {
        mediaPressureAt = -1;
        mediaPressureMinimum = Double.POSITIVE_INFINITY;
        mediaPressureEpochs = 0;
        mediaPressureConfirmed = false;
    }

    Decision allowance(
            long now,
            long cleanPrefix,
            long budget,
            long rawRemaining,
            boolean rawMode,
            boolean negotiating
    ) {
        // Arguments are milliseconds and byte counts; negative values are rejected.
        if (now < 0 || cleanPrefix < 0 || budget < 0 || rawRemaining < 0)
            throw new IllegalArgumentException("bulk allowance");
        if (rawRemaining > 0) onDemandPending(now);
        // A mode switch restarts pacing, pressure tracking and the new mode's rate interval;
        // switching to media seeds its rate with the smaller of the smoothed normal rate and the
        // lowest recent normal sample.
        if (mediaMode != rawMode) {
            diagMediaModeChanges = saturatingAdd(diagMediaModeChanges, 1);
            mediaDemandIdleAt = -1;
            resetMediaPressure();
            mediaMode = rawMode;
            bandwidthEligibleAt = now;
            windowLimited = false;
            paceAt = -1;
            paceRate = 0;
            paceTokens = 0;
            if (rawMode) {
                mediaRate = Math.min(bytesPerMs, normalMediaSeed);
                mediaLastRateAt = -1;
                mediaRateBytes = 0;
                mediaProbeAt = -1;
                mediaProbeCredit = 0;
                mediaProbeWindow = MEDIA_PROBE_MINIMUM;
                mediaCongested = false; } else {
                lastRateAt = -1;
                rateBytes = 0;
            }
        }
        decision.fragmentBytes = rawMode ? mediaFragment() : 4096;
        // The window never exceeds cleanPrefix plus budget.
        long backlog = saturatingAdd(cleanPrefix, budget);
        double rate = rawMode ? mediaRate : bytesPerMs;
        long estimated = rate <= 0
                ? 0
                : estimateWindow(rawMode ? MEDIA_ACK : NORMAL_ACK);
        long target = Math.max(rawMode ? mediaProbeWindow : bootstrap, estimated);
        // The target is rounded down to whole fragments but kept at least one fragment; for
        // example 10000 with 4096-byte fragments gives 8192.
        target = Math.max(
                decision.fragmentBytes,
                target / decision.fragmentBytes * decision.fragmentBytes);
        decision.windowBytes = Math.min(backlog, target);
        // The window is computed before the early returns, so maximumWindow also records calls
        // that send nothing.
        maximumWindow = Math.max(maximumWindow, decision.windowBytes);
        decision.sendBytes = 0;
        decision.nextDeadlineMs = Long.MAX_VALUE;
        if (rawRemaining == 0) {
            decision.reason = REASON_QUEUE_EMPTY;
            return decision;
        }
        if (negotiating) {
            decision.reason = REASON_NEGOTIATION;
            return decision;
        }
        if (budget <= 0) {
            decision.reason = REASON_BUDGET;
            return decision;
        }
        // Room is the window minus cleanPrefix; it must cover a full requested fragment or the
        // call reports REASON_WINDOW and marks the window as limiting.
        long inFlight = Math.max(0, decision.windowBytes - cleanPrefix);
        long requested = Math.min(decision.fragmentBytes, Math.min(rawRemaining, budget));
        if (inFlight < requested) {
            decision.reason = REASON_WINDOW;
            windowLimited = true;
            return decision;
        }
        // Media paces at the rate alone when congested, otherwise at 1.1 × rate plus one fragment
        // per minimum RTT; normal mode paces at 1.1 × rate only after congestion or once minRtt
        // exceeds 8 and the estimate reaches bootstrap, and a rate of zero means no pacing.
        double rateBytesPerMs = rawMode
                ? (mediaRate > 0 && minRtt > 1
                        ? (mediaCongested ? mediaRate
                                : mediaRate * 1.1
                                        + decision.fragmentBytes / Math.max(1, minRtt))
                        : 0)
                : (congested || (minRtt > 8 && estimated >= bootstrap)
                        ? bytesPerMs * 1.1
                        : 0);
        paceRate = rateBytesPerMs;
        if (paceRate > 0) {
            // The bucket holds 2 ms of rate in normal mode or 1 ms plus a fragment in media mode,
            // and at least two fragments; the first paced call starts full.
            double maximumTokens = Math.max(
                    decision.fragmentBytes * 2,
                    paceRate * (rawMode ? 1 : 2) + (rawMode ? decision.fragmentBytes : 0));
            if (paceAt < 0) {
                paceAt = now;
                paceTokens = maximumTokens;
            } else if (now > paceAt) {
                paceTokens = Math.min(maximumTokens, paceTokens + (now - paceAt) * paceRate);
                paceAt = now;
            } else paceTokens = Math.min(maximumTokens, paceTokens);
            if (paceTokens < requested) {
                decision.reason = REASON_RATE;
                // For example 4096 requested, 1000 tokens and rate 500 give ceil(3096 / 500) = 7,
                // so the deadline is now + 7 ms.
                decision.nextDeadlineMs = saturatingAdd(now, Math.max(1, (long) Math.ceil((requested - paceTokens) / paceRate)));
                return decision;
            }
        }
        decision.reason = 0;
        decision.sendBytes = requested;
        return decision;
    }

    void onQueued(long payloadBytes, long now) {
        if (payloadBytes <= 0 || payloadBytes > 4096 || now < 0)
            throw new IllegalArgumentException("queued fragment");
        // Tokens are only spent while pacing is active and never go below zero.
        if (paceRate > 0) paceTokens = Math.max(0, paceTokens - payloadBytes);
    }

    private int mediaFragment() {
        // A quarter of a millisecond of media rate, in whole KiB from 1 to 4; for example a rate
        // of 10000 gives 2.44, truncated to 2048 bytes.
        return (int) Math.min(4, Math.max(1, mediaRate * 0.25 / 1024)) * 1024;
    }
    private long estimateWindow(int ack) {
        double capacity = ack == MEDIA_ACK ? mediaRate : bytesPerMs;
        // For example normal rate 100, minRtt 20 and deviation 4 give 100 × (20 + 10 + 4) = 3400;
        // media rate 1000 and minRtt 20 give 22000 − 4096 − 2000 = 15904, floored at 1024.
        double rtt = minRtt + ack + (ack == MEDIA_ACK ? 0 : Math.min(ack, rttDeviation));
        double estimate = capacity * rtt;
        if (ack == MEDIA_ACK) estimate = Math.max(1024, estimate - 4096 - capacity * 2);
        return ceiling(estimate);
    }

    private static long ceiling(double value) {
        // Saturates instead of wrapping when a large rate times RTT exceeds the long range.
        return value >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.ceil(value);
    }

    void received(long counter, long payloadBytes, boolean boundary, long now) {
        // Counters must be positive and strictly increasing, and payloads at most one 4096-byte
        // fragment.
        if (counter <= highestReceived || counter <= 0 || payloadBytes < 0
                || payloadBytes > 4096 || now < 0)
            throw new IllegalArgumentException("verified bulk fragment");
        highestReceived = counter;
        pendingBytes = saturatingAdd(pendingBytes, payloadBytes);
        receiveQuantum = Math.max(1, (int) payloadBytes);
        // The first unacknowledged fragment sets the deadline: 2 ms ahead before any RTT sample,
        // then min(2, minRtt / 8), for example 1 ms at a minimum RTT of 10.
        if (ackAt == Long.MAX_VALUE) {
            ackAt = saturatingAdd(now, samples == 0
                    ? ACK_FLUSH
                    : Math.min(ACK_FLUSH, (long) (minRtt / 8)));
        }
        // A boundary fragment, or pending bytes reaching 4 quanta for small fragments or 8
        // otherwise (32768 bytes at 4096), makes the acknowledgement due at once.
        if (boundary || pendingBytes >= (receiveQuantum <= 1024 ? 4L : 8L) * receiveQuantum) {
            ackAt = Math.min(ackAt, now);
        }
    }

    long ackDue(long now) {
        // Returns the counter to acknowledge, or 0 when nothing is due.
        return highestReceived > committedCounter && now >= ackAt ? highestReceived : 0;
    }

    long ackDeadline() {
        return highestReceived <= committedCounter ? Long.MAX_VALUE : ackAt;
    }

    void ackCommitted(long committed) {
        // A commit must advance, stay positive and not pass the highest received counter.
        if (committed <= committedCounter || committed > highestReceived || committed <= 0)
            throw new IllegalArgumentException("committed ACK");
        committedCounter = committed;
        ackBatches++;
        // A partial commit keeps pending bytes and the deadline, so the rest stays due.
        if (committed == highestReceived) {
            pendingBytes = 0; ackAt = Long.MAX_VALUE;
        }
    }

    private void clearDiagnostics() {
        diagAckRttMaxMillis = diagAckRttMillis = diagAckPayloadBytes = diagAckSamples = 0;
        diagAckIntervalMaxMillis = diagAckIntervalMillis = diagAckIntervals = 0;
        diagAckSpanMaxMillis = diagAckSpanMillis = 0;
        diagMediaRttExcessMaxMillis = diagMediaRttExcessMillis = diagMediaCongested = diagMediaEligible = 0;
        diagMediaModeChanges = diagMediaProbeGrowthBytes = diagMediaProbeGrowths = 0;
        diagMediaProbeResets = diagAckClockInvalid = 0;
        diagAckLatenessMaxMillis = diagAckLatenessMillis = 0;
        diagAckEmittedBytes = diagAckEmittedBatches = 0; diagLastVerifiedAt = -1;
    }

    void clear() {
        // Resets every estimator, window, pacing and acknowledgement field to its initial value,
        // including diagnostics.
        clearDiagnostics();
        mediaDemandIdleAt = -1;
        resetMediaPressure();
        normalMediaSeed = 0;
        mediaRate = minRtt = rttDeviation = meanRtt = 0;
        bytesPerMs = 0;
        rateBytes = mediaRateBytes = mediaProbeCredit = minRttAt = normalMediaSeedAt = pendingBytes = committedCounter = highestReceived = samples = ackSamples = ackBatches = maximumWindow = 0;
        lastRateAt = mediaLastRateAt = mediaProbeAt = -1;
        mediaProbeWindow = MEDIA_PROBE_MINIMUM;
        bootstrap = MEDIA_BOOTSTRAP;
        mediaCongested = mediaMode = congested = windowLimited = false;
        bandwidthEligibleAt = 0;
        paceAt = -1;
        paceRate = paceTokens = 0;
        ackAt = Long.MAX_VALUE;
        receiveQuantum = (int) ACK_QUANTUM_BYTES;
    }

    private static long saturatingAdd(long first, long second) {
        // Callers pass a non-negative second value; the sum clamps at Long.MAX_VALUE instead of
        // wrapping negative.
        return first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
    }
}
