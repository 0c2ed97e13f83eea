/*
 * Chooses which endpoint carries the next bulk byte range and learns from how each request ends.
 * choose first prunes per-endpoint health records. It then picks the cheapest path that is not
 * cooling, by estimated completion cost, but keeps the preferred path during a hold period unless
 * a measured path beats it by the improvement margin. Now and then it sends one small range to
 * another path as a probe. Each decision with a nonzero token holds a memory lease in the pending
 * map until sample, abandon, prune or reset removes it. sample folds the result into smoothed
 * health figures, and reset bumps the generation so that earlier decisions are no longer
 * recognised.
 */
package org.telegram.messenger.nearby;

import java.util.Objects;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class BulkPathPolicy implements AutoCloseable {
    /**
     * tryAcquire returns null when it refuses a reservation; the policy treats null as refusal and
     * falls back instead of failing.
     */
    interface Memory {
        Lease tryAcquire(long bytes);
    }

    /**
     * Closing a lease returns its reserved bytes; each health record and each tracked pending
     * decision owns one lease, closed when that entry is dropped.
     */
    interface Lease {
        void close();
    }

    /**
     * A candidate route as the caller sees it; prune keeps a health record only while a listed
     * path with the same endpoint carries the same epoch.
     */
    static final class Path {
        final String endpoint;
        final boolean direct;
        final long epoch;

        Path(String endpoint, boolean direct, long epoch) {
            if (endpoint == null || endpoint.isEmpty() || epoch < 0)
                throw new IllegalArgumentException("live path identity");
            this.endpoint = endpoint;
            this.direct = direct;
            this.epoch = epoch;
        }
    }

    /**
     * A token of zero means no pending entry was recorded, so any later sample for it is counted
     * as stale; generation ties the decision to the reset period in which it was issued.
     */
    static final class Decision {
        final String endpoint;
        final long epoch;
        final long generation;
        final long token;
        final long rangeBytes;
        final boolean probe;
        final long deadlineMs;

        private Decision(Path path, long generation, long token,
                         long rangeBytes, boolean probe, long deadlineMs) {
            this.endpoint = path.endpoint;
            this.epoch = path.epoch;
            this.generation = generation;
            this.token = token;
            this.rangeBytes = rangeBytes;
            this.probe = probe;
            this.deadlineMs = deadlineMs;
        }
    }

    static final class Config {
        /**
         * Defaults: 16 KiB quantum, files above 32 KiB may probe, probes at most every 2.5 s, a 1
         * s hold, 60 s idle expiry and a 20% margin for switching.
         */
        static final Config DEFAULT = new Config(16 * 1024, 32 * 1024,
                2500, 1000, 60_000, .20);
        final int wireQuantum;
        final long smallFileBytes;
        final long probeIntervalMs;
        final long holdMs;
        final long idleMs;
        final double improvement;

        Config(int wireQuantum, long smallFileBytes, long probeIntervalMs,
               long holdMs, long idleMs, double improvement) {
            // The negated comparisons also reject NaN, so improvement must lie strictly between 0
            // and 1; smallFileBytes must cover at least one quantum.
            if (wireQuantum < 1 || smallFileBytes < wireQuantum
                    || probeIntervalMs < 0 || holdMs < 0 || idleMs < 1
                    || !(improvement > 0) || !(improvement < 1)) {
                throw new IllegalArgumentException("bulk path configuration");
            }
            this.wireQuantum = wireQuantum;
            this.smallFileBytes = smallFileBytes;
            this.probeIntervalMs = probeIntervalMs;
            this.holdMs = holdMs;
            this.idleMs = idleMs;
            this.improvement = improvement;
        }
    }

    /**
     * Reserved from Memory for each tracked decision and added to retainedBytes.
     */
    private static final long PENDING_OVERHEAD_BYTES = 208;
    private final Memory memory;
    private final Config config;
    private final Map<String, Health> health = new TreeMap<>();
    /**
     * Keyed by decision token; holds only decisions that have a lease.
     */
    private final Map<Long, Pending> pending = new TreeMap<>();
    private boolean closed;
    private String preferred;
    /**
     * Last token handed out; zero is skipped because it marks untracked decisions.
     */
    private long sequence;
    private long generation = 1;
    private long retainedBytes;
    private long usefulSinceProbe;
    private long nextProbeAt;
    private long holdUntil;
    /**
     * Number of outstanding probe decisions; choose issues a new probe only while this is zero.
     */
    private int probes;
    /**
     * Incremented by each prune and used as the mark for health records seen in that pass.
     */
    private long visitPass;
    /**
     * Package-visible counters that are never reset, not even by reset.
     */
    long switches;
    long probesIssued;
    long refusedMetadata;
    long successfulSamples;
    long failedSamples;
    long staleSamples;

    BulkPathPolicy(Memory memory) {
        this(memory, Config.DEFAULT);
    }

    BulkPathPolicy(Memory memory, Config config) {
        this.memory = Objects.requireNonNull(memory);
        this.config = Objects.requireNonNull(config);
    }

    /**
     * Returns null when closed, or when the file, the available bytes or the path list is empty
     * (after pruning). Otherwise it returns a decision, which may be untracked when memory is
     * refused.
     */
    Decision choose(List<Path> paths, long fileBytes, long availableBytes, long nowMs) {
        if (paths == null || fileBytes < 0 || availableBytes < 0 || nowMs < 0)
            throw new IllegalArgumentException("bulk choice");
        if (closed)
            return null;
        prune(paths, nowMs);
        if (fileBytes == 0 || availableBytes == 0 || paths.isEmpty())
            return null;
        Path current = find(paths, preferred);
        // Cooling paths are only considered when every path is cooling.
        boolean available = false;
        for (Path path : paths) {
            checkPath(path);
            Health state = health.get(path.endpoint);
            if (state == null || state.retryAfter <= nowMs) {
                available = true;
                break;
            }
        }
        Path cheapest = null;
        for (Path path : paths) {
            Health state = health.get(path.endpoint);
            // Cooling paths are skipped only when at least one path is usable; if all are cooling
            // they all compete.
            if (available && state != null && state.retryAfter > nowMs) continue;
            // Unmeasured paths cost positive infinity and the strict comparison keeps ties, so
            // with no measurements the first listed path wins.
            if (cheapest == null || cost(path, fileBytes) < cost(cheapest, fileBytes)) {
                cheapest = path;
            }
        }
        if (cheapest == null)
            return null;

        // A usable preferred path is kept until the hold expires and a
        // measured path is cheaper by the configured improvement margin.
        Path selected = current;
        Health currentHealth = current == null ? null : health.get(current.endpoint);
        Health cheapestHealth = health.get(cheapest.endpoint);
        // With a usable preferred path, switching needs the hold to have expired and the measured
        // cheaper path to be clearly better. Example: current cost 1000 and improvement .20
        // require a cost of at most 800. An unmeasured current path yields to any measured one. A
        // cooling or missing preferred path is replaced at once.
        if (current != null && !cheapest.endpoint.equals(current.endpoint)
                && (currentHealth == null || currentHealth.retryAfter <= nowMs)) {
            boolean clearlyBetter = cheapestHealth != null && cheapestHealth.samples > 0
                    && (currentHealth == null || currentHealth.samples == 0
                    || cheapestHealth.completionCost(fileBytes)
                    <= currentHealth.completionCost(fileBytes)
                    * (1 - config.improvement));
            if (nowMs >= holdUntil && clearlyBetter) {
                selected = cheapest;
            }
        } else {
            selected = cheapest;
        }

        // The first choice (preferred still null) is not counted as a switch; every new preference
        // restarts the hold.
        if (!selected.endpoint.equals(preferred)) {
            if (preferred != null) switches++;
            preferred = selected.endpoint;
            holdUntil = add(nowMs, config.holdMs);
        }

        boolean probe = false;
        // A probe needs a large file, no probe in flight, the interval elapsed and eight quanta of
        // successful bytes since the last probe (131072 bytes with the defaults).
        if (fileBytes > config.smallFileBytes && probes == 0
                && nowMs >= nextProbeAt
                && usefulSinceProbe >= config.wireQuantum * 8L) {
            Path alternate = null;
            // Candidates exclude the preferred path, cooling paths and paths already probing. An
            // endpoint with no health record beats a recorded one; otherwise the one probed least
            // recently wins, since lastProbe starts at Long.MIN_VALUE.
            for (Path path : paths) {
                if (path.endpoint.equals(preferred)) continue;
                Health state = health.get(path.endpoint);
                if (state != null && (state.retryAfter > nowMs || state.probes != 0))
                    continue;
                if (alternate == null) alternate = path;
                else {
                    Health bestAlternate = health.get(alternate.endpoint);
                    if ((state == null && bestAlternate != null)
                            || (state != null && bestAlternate != null
                            && state.lastProbe < bestAlternate.lastProbe)) {
                        alternate = path;
                    }
                }
            }
            if (alternate != null) {
                selected = alternate;
                probe = true;
            }
        }

        // A probe sends at most one wire quantum so a poor path costs little.
        long rangeBytes = Math.min(fileBytes, availableBytes);
        if (probe) rangeBytes = Math.min(rangeBytes, config.wireQuantum);
        // Creates the health record if needed; a null result means metadata memory was refused, so
        // the 15 s default deadline is used and no lease is tried.
        Health selectedHealth = state(selected, nowMs);
        long deadline = add(nowMs, selectedHealth == null ? 15_000
                : selectedHealth.deadlineDuration(rangeBytes));
        Lease lease = selectedHealth == null ? null : memory.tryAcquire(PENDING_OVERHEAD_BYTES);
        // Without a lease the decision is returned untracked with token zero. A probe reverts to
        // the preferred path with its full range, so probe bookkeeping happens only for tracked
        // decisions.
        if (lease == null) {
            if (selectedHealth != null) refusedMetadata++;
            if (probe) {
                selected = find(paths, preferred);
                selectedHealth = health.get(selected.endpoint);
                rangeBytes = Math.min(fileBytes, availableBytes);
                deadline = add(nowMs, selectedHealth == null ? 15_000
                        : selectedHealth.deadlineDuration(rangeBytes));
            }
            return new Decision(selected, generation, 0, rangeBytes, false, deadline);
        }
        long token = ++sequence;
        // Skips zero after wraparound so that a tracked decision never carries the untracked
        // marker.
        if (token == 0) token = ++sequence;
        Decision decision = new Decision(selected, generation, token,
                rangeBytes, probe, deadline);
        try {
            pending.put(token, new Pending(decision, selectedHealth, nowMs, lease));
        } catch (RuntimeException | Error exception) {
            lease.close();
            throw exception;
        }
        retainedBytes = add(retainedBytes, PENDING_OVERHEAD_BYTES);
        // A nonzero outstanding count keeps prune from expiring this record as idle while requests
        // are in flight.
        selectedHealth.outstanding++;
        selectedHealth.lastUsed = nowMs;
        if (probe) {
            selectedHealth.probes++;
            selectedHealth.lastProbe = nowMs;
            probes++;
            probesIssued++;
            usefulSinceProbe = 0;
            nextProbeAt = add(nowMs, config.probeIntervalMs);
        }
        return decision;
    }

    boolean sample(Decision decision, long bytes, long durationMs,
                   boolean successful, long nowMs) {
        // Same as the full form with zero queue time.
        return sample(decision, bytes, durationMs, successful, 0, nowMs);
    }

    /**
     * Returns false for a stale decision: one that is unknown, already settled, from before a
     * reset, tied to a replaced health record, or past its deadline. Returns true once the result
     * is recorded. Inconsistent input throws instead.
     */
    boolean sample(Decision decision, long bytes, long durationMs,
                   boolean successful, long queueMs, long nowMs) {
        if (bytes < 0 || durationMs < 1 || queueMs < 0 || queueMs > durationMs
                || nowMs < 0)
            throw new IllegalArgumentException("bulk sample");
        Pending item = owned(decision);
        if (item == null) {
            staleSamples++;
            return false;
        }
        // The reported duration may not exceed the time since choose, floored at 1 ms. A
        // successful sample must report exactly the decided range.
        long requestClock = Math.max(1, nowMs - item.started);
        if (nowMs < item.started || durationMs > requestClock
                || bytes > decision.rangeBytes
                || successful && bytes != decision.rangeBytes)
            throw new IllegalArgumentException("request attribution/clock");
        // A late sample counts as a failure over the whole elapsed time, not the reported
        // duration, and also as stale.
        if (nowMs >= decision.deadlineMs) {
            remove(item);
            recordFailure(item.health, Math.max(1, nowMs - item.started), nowMs);
            staleSamples++;
            return false;
        }
        remove(item);
        Health state = item.health;
        state.lastUsed = nowMs;
        if (!successful) {
            recordFailure(state, durationMs, nowMs);
            return true;
        }
        double sampleRate = (double) bytes / durationMs;
        // The first success seeds the estimates, with deviation set to half the duration. Later
        // ones move each by a quarter of the gap; for example, a rate of 10 bytes/ms and a sample
        // of 20 give 12.5.
        if (state.samples++ == 0) {
            state.bytesPerMs = sampleRate;
            state.durationMs = durationMs;
            state.deviationMs = durationMs / 2.0;
            state.queueMs = queueMs;
        } else {
            double error = Math.abs(state.durationMs - durationMs);
            state.rateDeviation += .25 * (Math.abs(state.bytesPerMs - sampleRate)
                    - state.rateDeviation);
            state.bytesPerMs += .25 * (sampleRate - state.bytesPerMs);
            state.deviationMs += .25 * (error - state.deviationMs);
            state.durationMs += .25 * (durationMs - state.durationMs);
            state.queueMs += .25 * (queueMs - state.queueMs);
        }
        // Each success cuts loss by a quarter and ends any cooling period.
        state.loss *= .75;
        state.retryAfter = 0;
        successfulSamples++;
        // Only successful bytes count toward the volume that makes the next probe possible.
        usefulSinceProbe = add(usefulSinceProbe, bytes);
        return true;
    }

    /**
     * Loss moves halfway to 1 (0, .5, .75). Cooling lasts the duration clamped to 1 to 15 s, so
     * 300 ms gives 1000 and 40000 gives 15000. A failing preferred path loses its hold so the next
     * choice may switch at once.
     */
    private void recordFailure(Health state, long durationMs, long nowMs) {
        state.loss += .5 * (1 - state.loss);
        state.lastUsed = nowMs;
        state.retryAfter = add(nowMs, Math.max(1_000, Math.min(15_000, durationMs)));
        failedSamples++;
        if (state.endpoint.equals(preferred)) holdUntil = 0;
    }

    /**
     * Releases a decision's lease without touching its health figures; stale or untracked
     * decisions are ignored.
     */
    void abandon(Decision decision) {
        Pending item = owned(decision);
        if (item != null) remove(item);
    }

    /**
     * A health record survives only if a listed path with the same epoch marked it, and it is not
     * both idle for idleMs and free of outstanding requests. Pending entries whose record was
     * removed are released silently, and overdue ones are released and recorded as failures. The
     * preference is cleared if its endpoint is no longer listed.
     */
    void prune(List<Path> paths, long nowMs) {
        long marker = ++visitPass;
        for (Path path : paths) {
            checkPath(path);
            Health state = health.get(path.endpoint);
            if (state != null && state.epoch == path.epoch) state.seenPass = marker;
        }
        Iterator<Health> healthIterator = health.values().iterator();
        while (healthIterator.hasNext()) {
            Health state = healthIterator.next();
            if (state.seenPass != marker || state.outstanding == 0
                    && nowMs - state.lastUsed >= config.idleMs) {
                healthIterator.remove();
                retainedBytes -= stateBytes(state.endpoint);
                state.memory.close();
            }
        }
        Iterator<Pending> pendingIterator = pending.values().iterator();
        while (pendingIterator.hasNext()) {
            Pending item = pendingIterator.next();
            if (health.get(item.decision.endpoint) != item.health) {
                pendingIterator.remove();
                release(item);
            } else if (nowMs >= item.decision.deadlineMs) {
                pendingIterator.remove();
                release(item);
                recordFailure(item.health, Math.max(1, nowMs - item.started), nowMs);
            }
        }
        if (find(paths, preferred) == null) {
            preferred = null;
            holdUntil = 0;
        }
    }

    /**
     * Every lease is closed and the generation bump invalidates all earlier decisions; sequence
     * and the counters are kept.
     */
    void reset() {
        for (Pending item : pending.values()) release(item);
        pending.clear();
        for (Health state : health.values()) state.memory.close();
        health.clear();
        preferred = null;
        retainedBytes = 0;
        usefulSinceProbe = 0;
        nextProbeAt = 0;
        holdUntil = 0;
        probes = 0;
        generation = add(generation, 1);
    }

    /**
     * Idempotent; afterwards choose returns null and every sample is stale.
     */
    @Override public void close() {
        if (closed) return;
        reset();
        closed = true;
    }

    /**
     * Existing records are reused; a new one is charged stateBytes and is dropped with its lease
     * if insertion throws.
     */
    private Health state(Path path, long nowMs) {
        Health existing = health.get(path.endpoint);
        if (existing != null) return existing;
        Lease lease = memory.tryAcquire(stateBytes(path.endpoint));
        if (lease == null) {
            refusedMetadata++;
            return null;
        }
        try {
            Health created = new Health(path, lease, nowMs);
            health.put(path.endpoint, created);
            retainedBytes = add(retainedBytes, stateBytes(path.endpoint));
            return created;
        } catch (RuntimeException | Error exception) {
            lease.close();
            throw exception;
        }
    }

    /**
     * Matches only the very Decision object that was issued, in the current generation, whose
     * epoch and health record are still current.
     */
    private Pending owned(Decision decision) {
        if (decision == null || closed || decision.token == 0
                || decision.generation != generation) return null;
        Pending item = pending.get(decision.token);
        return item != null && item.decision == decision
                && item.health.epoch == decision.epoch
                && health.get(decision.endpoint) == item.health ? item : null;
    }

    private void remove(Pending item) {
        pending.remove(item.decision.token);
        release(item);
    }

    /**
     * Reverses choose's bookkeeping for one entry; callers remove it from the map themselves.
     */
    private void release(Pending item) {
        retainedBytes -= PENDING_OVERHEAD_BYTES;
        item.health.outstanding--;
        if (item.decision.probe) {
            item.health.probes--;
            probes--;
        }
        item.memory.close();
    }

    private double cost(Path path, long fileBytes) {
        Health state = health.get(path.endpoint);
        return state == null ? Double.POSITIVE_INFINITY : state.completionCost(fileBytes);
    }

    private static Path find(List<Path> paths, String endpoint) {
        if (endpoint == null) return null;
        for (Path path : paths) {
            checkPath(path);
            if (endpoint.equals(path.endpoint)) return path;
        }
        return null;
    }

    private static void checkPath(Path path) {
        if (path == null) throw new IllegalArgumentException("null route");
    }

    /**
     * Estimated footprint of a health record: two bytes per character plus 400, so a 10-character
     * endpoint costs 420.
     */
    private static long stateBytes(String endpoint) {
        return 2L * endpoint.length() + 400;
    }

    /**
     * Saturates at Long.MAX_VALUE for values at or above 2^63.
     */
    private static long ceiling(double value) {
        return value >= 9223372036854775808.0 ? Long.MAX_VALUE : (long) Math.ceil(value);
    }

    /**
     * Saturating addition for a nonnegative right operand.
     */
    private static long add(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Smoothed per-endpoint statistics; durations are in milliseconds and rates in bytes per
     * millisecond.
     */
    private static final class Health {
        final String endpoint;
        final long epoch;
        final Lease memory;
        long lastUsed;
        double bytesPerMs;
        double durationMs;
        double deviationMs;
        double rateDeviation;
        double queueMs;
        double loss;
        long retryAfter;
        int outstanding;
        int samples;
        int probes;
        long lastProbe = Long.MIN_VALUE;
        long seenPass;

        Health(Path path, Lease memory, long nowMs) {
            endpoint = path.endpoint;
            epoch = path.epoch;
            this.memory = memory;
            lastUsed = nowMs;
        }

        /**
         * The rate is discounted by two deviations, but never below 5% of the mean, and then by
         * loss, floored at .05. Example: rate 100, deviation 10, no loss, queue 5, deviation 20
         * ms, 8000 bytes gives 5 + 40 + 8000/80 = 145.
         */
        double completionCost(long fileBytes) {
            if (samples == 0 || bytesPerMs <= 0)
                return Double.POSITIVE_INFINITY;
            double robustRate = Math.max(bytesPerMs * .05,
                    bytesPerMs - 2.0 * rateDeviation);
            return queueMs + 2.0 * deviationMs + fileBytes
                    / (robustRate * Math.max(.05, 1.0 - loss))
                    + loss * deadlineDuration();
        }

        /**
         * The smoothed duration plus four deviations and 250 ms, at least 1 s; 15 s before any
         * sample.
         */
        long deadlineDuration() {
            return samples == 0 ? 15_000 : ceiling(Math.max(1_000,
                    durationMs + 4.0 * deviationMs + 250));
        }

        /**
         * The range at the discounted rate, plus four deviations, queue time and 250 ms, at least
         * 1 s. Example: 16384 bytes at 80 bytes/ms plus 80 + 5 + 250 is about 540, raised to 1000.
         */
        long deadlineDuration(long rangeBytes) {
            if (samples == 0 || bytesPerMs <= 0) return 15_000;
            return ceiling(Math.max(1_000, rangeBytes
                    / Math.max(bytesPerMs * .05, bytesPerMs - 2.0 * rateDeviation)
                    + 4.0 * deviationMs + queueMs + 250));
        }
    }

    /**
     * started is the choose time, used for the clock checks in sample and for timeout durations.
     */
    private static final class Pending {
        final Decision decision;
        final Health health;
        final long started;
        final Lease memory;

        Pending(Decision decision, Health health, long started, Lease memory) {
            this.decision = decision;
            this.health = health;
            this.started = started;
            this.memory = memory;
        }
    }
}
