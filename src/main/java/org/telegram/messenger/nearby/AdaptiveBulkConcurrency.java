/*
 * Decides how many bulk worker threads should run, based on reports of completed work that arrive
 * one at a time through onSample. Each sample first passes a chain of gates: stop, profile epoch
 * change, pause, a shrunken allowance, an unhealthy call, idle, network-limited, not-yet-applied,
 * and too little backlog. Samples that pass are summed into windows big enough in both bytes and
 * time. Each window's throughput feeds one of three Stats: the baseline at the accepted count, a
 * trial at one thread more or fewer, or a run of consistently shifted windows that can replace the
 * baseline. The caller is expected to apply each returned desiredThreads and report the count it
 * actually ran in later samples.
 */
package org.telegram.messenger.nearby;

/**
 * Adjusts the number of bulk worker threads that pull work units from one shared
 * backlog by probing one thread more or fewer and keeping changes that pay off.
 * Inputs are non-negative monotonic clocks, durations, byte counts, and round-trip
 * estimates, and all products and sums saturate at Long.MAX_VALUE.
 */
final class AdaptiveBulkConcurrency implements AutoCloseable {
	/** Ratios gain, equivalent and substantialChange lie in [0, 1). */
	static final class Config {
		/**
		 * Positional values: 16 KiB quantum, 3 windows per baseline or trial, 3 change windows, 5%
		 * gain, 1% equivalence, 25% substantial change, 8 RTT hold and 32 RTT search delay.
		 */
		static final Config DEFAULT = new Config(16 * 1024, 3, 3, .05, .01, .25, 8, 32);

		/** A measurement window needs at least twice this many bytes. */
		final int wireQuantum;
		/** Windows needed for a baseline or a trial. Minimum: 3. */
		final int windows;
		/** Consecutive and internally stable shifted observations required to rebaseline. Minimum: 3. */
		final int changeWindows;
		/** Relative throughput gain required to keep a probe with more threads. */
		final double gain;
		/** Largest relative throughput loss allowed when keeping fewer threads. */
		final double equivalent;
		/** Relative baseline shift required to recalibrate. */
		final double substantialChange;
		/** Minimum hold as an RTT multiple; saturates at Long.MAX_VALUE. */
		final long holdRtts;
		/** Delay, as an RTT multiple, before searching again after both directions were tried. */
		final long searchRtts;

		Config(int wireQuantum, int windows, int changeWindows, double gain, double equivalent, double substantialChange,
				long holdRtts, long searchRtts) {
			// NaN is rejected explicitly because every ordered comparison with NaN is false and
			// would pass the range checks. substantialChange must exceed gain, and searchRtts
			// cannot be shorter than holdRtts.
			if (wireQuantum < 1 || windows < 3 || changeWindows < 3 || Double.isNaN(gain) || Double.isNaN(equivalent)
					|| Double.isNaN(substantialChange) || gain < 0 || gain >= 1 || equivalent < 0 || equivalent >= 1
					|| substantialChange <= gain || substantialChange >= 1 || holdRtts < 1 || searchRtts < holdRtts)
				throw new IllegalArgumentException("concurrency configuration");
			this.wireQuantum = wireQuantum;
			this.windows = windows;
			this.changeWindows = changeWindows;
			this.gain = gain;
			this.equivalent = equivalent;
			this.substantialChange = substantialChange;
			this.holdRtts = holdRtts;
			this.searchRtts = searchRtts;
		}
	}

	/**
	 * One completed unit of work. Counts, durations, byte counts and clocks are nonnegative,
	 * and the duration never exceeds the current clock.
	 */
	static final class Sample {
		final long epoch;
		final int actualThreads;
		final int allowedThreads;
		final long usefulBytes;
		final long durationNs;
		final long backlog;
		final long queueAgeNs;
		final long latencyBoundNs;
		final boolean callHealthy;
		final boolean networkLimited;
		final long rttNs;
		final long bdpBytes;
		final long nowNs;

		Sample(long epoch, int actualThreads, int allowedThreads, long usefulBytes, long durationNs, long backlog,
				long queueAgeNs, long latencyBoundNs, boolean callHealthy, boolean networkLimited, long rttNs,
				long bdpBytes, long nowNs) {
			// epoch is not range checked; it is only compared for equality against the last one
			// seen.
			if (actualThreads < 0 || allowedThreads < 0 || usefulBytes < 0 || durationNs < 0 || backlog < 0
					|| queueAgeNs < 0 || latencyBoundNs < 0 || rttNs < 0 || bdpBytes < 0 || nowNs < 0
					|| durationNs > nowNs)
				throw new IllegalArgumentException("completed work sample");
			this.epoch = epoch;
			this.actualThreads = actualThreads;
			this.allowedThreads = allowedThreads;
			this.usefulBytes = usefulBytes;
			this.durationNs = durationNs;
			this.backlog = backlog;
			this.queueAgeNs = queueAgeNs;
			this.latencyBoundNs = latencyBoundNs;
			this.callHealthy = callHealthy;
			this.networkLimited = networkLimited;
			this.rttNs = rttNs;
			this.bdpBytes = bdpBytes;
			this.nowNs = nowNs;
		}
	}

	enum Reason {
		BASELINE, APPLY, INSUFFICIENT_WORK, INSUFFICIENT_BACKLOG, WARMUP, PROBE_UP, PROBE_DOWN, KEEP_BETTER,
		KEEP_FEWER, ROLLBACK, HOLD, IDLE, NETWORK_LIMITED, QUALITY_ROLLBACK, RESOURCE_SHRINK, PAUSED, PROFILE_CHANGED,
		RECALIBRATE, INVALID_WINDOW, STOPPED
	}

	/**
	 * probe is true while a trial count is being measured; rollback is true when the returned
	 * count abandons a probe or a profile change discards state.
	 */
	static final class Decision {
		/** Active workers, from 0 through the current allowance. */
		final int desiredThreads;
		final Reason reason;
		final boolean probe;
		final boolean rollback;

		Decision(int desiredThreads, Reason reason, boolean probe, boolean rollback) {
			this.desiredThreads = desiredThreads;
			this.reason = reason;
			this.probe = probe;
			this.rollback = rollback;
		}
	}

	/**
	 * Running Welford mean and m2 of window throughputs, plus a smoothed absolute error and the
	 * mean latency of the windows added.
	 */
	private static final class Stats {
		int count;
		double mean;
		double m2;
		double deviation;
		/** Mean of the recorded windows' latency bounds. */
		double latency;

		void add(double value, double queueDelayNs) {
			int prior = count++;
			double error = value - mean;
			// deviation is skipped for the first value and then averaged with weight 1/count up to
			// 1/4, becoming a moving average. For values 100 then 110: the second add gives error
			// 10, deviation 5, mean 105, m2 50.
			if (prior > 0) deviation += (Math.abs(error) - deviation) / Math.min(count, 4);
			mean += error / count;
			m2 += error * (value - mean);
			latency += (queueDelayNs - latency) / count;
		}

		/**
		 * Returns the larger of the smoothed deviation and two standard errors of the mean, so
		 * fewer than two values never compare as precise. For count 2, m2 50 and deviation 5:
		 * pooled 50, 2*sqrt(25) = 10, so noise is 10.
		 */
		double noise() {
			if (count < 2) return Double.POSITIVE_INFINITY;
			double pooled = Math.max(0, m2) / (count - 1);
			return Math.max(deviation, 2 * Math.sqrt(pooled / count));
		}

		void clear() {
			count = 0;
			mean = m2 = deviation = latency = 0;
		}

		void copy(Stats source) {
			count = source.count;
			mean = source.mean;
			m2 = source.m2;
			deviation = source.deviation;
			latency = source.latency;
		}
	}

	private final Config config;
	/**
	 * stable describes the accepted count bestThreads, trial describes the probed count, and
	 * shifted collects windows that moved away from stable in one direction.
	 */
	private final Stats stable = new Stats();
	private final Stats trial = new Stats();
	private final Stats shifted = new Stats();

	private boolean initialized;
	private boolean closed;
	private boolean probing;
	private boolean warmup;
	private boolean downTried;
	private boolean upTried;
	/**
	 * +1 or -1 while shifted is gathering windows above or below the baseline, 0 otherwise.
	 */
	private int changeDirection;
	private long epoch;
	private int bestThreads;
	private int desired;
	private long windowBytes;
	/**
	 * Window accumulators; windowLatency keeps the largest latency seen, not a sum.
	 */
	private long windowNs;
	private long windowLatency;
	private long lastChangeNs;
	/**
	 * Earliest time of the next probe. changeHoldUntil is the time before which baseline shifts
	 * are ignored.
	 */
	private long nextSearchNs;
	private long changeHoldUntil;

	/**
	 * Lifetime counters; reset and close leave them unchanged.
	 */
	long probesUp;
	long probesDown;
	long acceptedProbes;
	long rolledBackProbes;
	long profileResets;
	long recalibrations;

	AdaptiveBulkConcurrency() {
		this(Config.DEFAULT);
	}

	AdaptiveBulkConcurrency(Config config) {
		if (config == null) throw new IllegalArgumentException("configuration");
		this.config = config;
	}

	/** Consumes one completed unit. */
	Decision onSample(Sample sample) {
		if (sample == null) throw new IllegalArgumentException("sample");
		if (closed) return decision(0, Reason.STOPPED, false, false);
		boolean wasInitialized = initialized;
		// On the first sample the state is seeded and the sample is then processed. On a later
		// epoch change the sample is dropped and the kept bestThreads is reported with rollback
		// set.
		if (!initialized || epoch != sample.epoch) {
			initialize(sample);
			if (wasInitialized) {
				++profileResets;
				return decision(desired, Reason.PROFILE_CHANGED, false, true);
			}
		}
		// abort restores desired to bestThreads if a probe was running, so desired must be zeroed
		// after it.
		if (sample.allowedThreads == 0) {
			boolean restored = probing;
			abort();
			desired = 0;
			clearWindow();
			return decision(desired, Reason.PAUSED, false, restored);
		}
		// bestThreads is 0 after a seed taken while the allowance was 0; it is seeded again now
		// that threads are allowed.
		if (bestThreads == 0) initialize(sample);
		// Example: bestThreads 6 with allowance 4 sets both counts to 4. The old baseline was
		// measured at a count that is no longer reachable, so it is dropped and the first new
		// window is discarded.
		if (desired > sample.allowedThreads || bestThreads > sample.allowedThreads) {
			boolean restored = probing;
			bestThreads = Math.max(1, Math.min(bestThreads, sample.allowedThreads));
			desired = bestThreads;
			abort();
			stable.clear();
			clearChange();
			clearWindow();
			warmup = true;
			lastChangeNs = sample.nowNs;
			return decision(desired, Reason.RESOURCE_SHRINK, false, restored);
		}
		// An unhealthy call falls back to the accepted count but keeps the baseline for later
		// comparisons.
		if (!sample.callHealthy) {
			boolean restored = probing;
			abort();
			desired = Math.max(1, Math.min(bestThreads, sample.allowedThreads));
			clearWindow();
			clearChange();
			return decision(desired, Reason.QUALITY_ROLLBACK, false, restored);
		}
		// Idle returns 0 while desired keeps its value, so the next busy sample resumes at that
		// count.
		if (sample.backlog == 0) {
			boolean restored = probing;
			abort();
			clearWindow();
			clearChange();
			return decision(0, Reason.IDLE, false, restored);
		}
		if (sample.networkLimited) {
			boolean restored = probing;
			abort();
			desired = Math.max(1, Math.min(bestThreads, sample.allowedThreads));
			clearWindow();
			clearChange();
			return decision(desired, Reason.NETWORK_LIMITED, false, restored);
		}
		if (desired == 0) desired = Math.max(1, Math.min(bestThreads, sample.allowedThreads));
		// The caller has not applied the requested count yet, so windows are measured only while
		// the actual count matches.
		if (sample.actualThreads != desired) {
			clearWindow();
			clearChange();
			return decision(desired, Reason.APPLY, probing, false);
		}
		// Backlog is at least 1 here. Example: bestThreads 4 and backlog 2 reduce both counts to 2
		// and restart the baseline. If only a probe up exceeded the backlog, abort alone returns
		// to bestThreads.
		if (sample.backlog < desired) {
			boolean restored = probing;
			abort();
			clearWindow();
			clearChange();
			if (bestThreads > sample.backlog) {
				bestThreads = desired = (int) Math.max(1, sample.backlog);
				stable.clear();
				warmup = true;
				downTried = upTried = false;
				lastChangeNs = sample.nowNs;
				nextSearchNs = changeHoldUntil = add(lastChangeNs, hold(sample));
			}
			return decision(desired, Reason.INSUFFICIENT_BACKLOG, false, restored);
		}
		if (sample.durationNs == 0 || sample.usefulBytes == 0)
			return decision(desired, Reason.INSUFFICIENT_WORK, probing, false);
		// Sums that would overflow are discarded instead of saturated, because a saturated sum
		// would distort throughput.
		if (windowBytes > Long.MAX_VALUE - sample.usefulBytes || windowNs > Long.MAX_VALUE - sample.durationNs) {
			clearWindow();
			clearChange();
			return decision(desired, Reason.INVALID_WINDOW, probing, false);
		}
		windowBytes += sample.usefulBytes;
		windowNs += sample.durationNs;
		windowLatency = Math.max(windowLatency, Math.max(sample.latencyBoundNs, sample.queueAgeNs));
		// Example: bdpBytes 100000 gives a floor of max(32768, 200000) = 200000 bytes. An rtt of
		// 50 ms requires at least 200 ms of work time.
		long floor = Math.max(config.wireQuantum * 2L, multiply(sample.bdpBytes, 2));
		long minimumNs = Math.max(1_000_000L, multiply(sample.rttNs, 4));
		if (windowBytes < floor || windowNs < minimumNs) return decision(desired, Reason.INSUFFICIENT_WORK, probing, false);
		// Bytes per second. For example, 200000 bytes over 200 ms gives 1,000,000.
		double throughput = windowBytes * 1_000_000_000. / windowNs;
		double queueDelay = windowLatency;
		clearWindow();
		// The first full window after a thread count change is thrown away, so a change in
		// progress is not measured.
		if (warmup) {
			warmup = false;
			return decision(desired, Reason.WARMUP, probing, false);
		}
		if (probing) {
			trial.add(throughput, queueDelay);
			if (trial.count < config.windows) return decision(desired, Reason.BASELINE, true, false);
			return finishTrial(sample);
		}
		// Recalibration is only checked once the baseline is complete. The confirmed shifted stats
		// become the baseline, and both directions may be probed again after the hold.
		if (stable.count >= config.windows && changedRate(throughput, queueDelay, sample)) {
			stable.copy(shifted);
			clearChange();
			downTried = upTried = false;
			lastChangeNs = sample.nowNs;
			nextSearchNs = sample.nowNs;
			changeHoldUntil = add(sample.nowNs, hold(sample));
			++recalibrations;
			return decision(desired, Reason.RECALIBRATE, false, false);
		}
		// The baseline is frozen while shifted is tracking a possible shift, so the shifted
		// windows do not pull it along.
		if (shifted.count == 0 && (stable.count < config.windows || changeDirection == 0)) {
			if (stable.count < config.windows) stable.add(throughput, queueDelay);
			else {
				double delta = throughput - stable.mean;
				stable.mean += .1 * delta;
				// Exponential smoothing of the full baseline toward the latest window.
				stable.deviation += .1 * (Math.abs(delta) - stable.deviation);
				// The target (count-1)*delta^2 makes the pooled variance in noise() move toward
				// delta^2. Example: mean 1000 and a window of 1100 give delta 100 and a new mean
				// of 1010.
				stable.m2 += .1 * ((stable.count - 1) * delta * delta - stable.m2);
				stable.latency += .1 * (queueDelay - stable.latency);
			}
		}
		if (stable.count < config.windows) return decision(desired, Reason.BASELINE, false, false);
		if (shifted.count > 0) return decision(desired, Reason.HOLD, false, false);
		// Example: an rtt of 20 ms with holdRtts 8 keeps the count for 160 ms after a change.
		if (sample.nowNs < add(lastChangeNs, hold(sample)) || sample.nowNs < nextSearchNs)
			return decision(desired, Reason.HOLD, false, false);
		// Try one thread more first, then one thread fewer.
		if (!upTried && bestThreads < sample.allowedThreads && sample.backlog > bestThreads)
			return startProbe(bestThreads + 1, sample, Reason.PROBE_UP);
		if (!downTried && bestThreads > 1)
			return startProbe(bestThreads - 1, sample, Reason.PROBE_DOWN);
		// A direction that cannot be probed counts as tried, so the search can pause instead of
		// holding on every window.
		if (!upTried && (bestThreads >= sample.allowedThreads || sample.backlog <= bestThreads)) upTried = true;
		if (bestThreads == 1) downTried = true;
		if (upTried && downTried) {
			// Both directions tried; wait searchRtts round trips before searching again.
			nextSearchNs = add(sample.nowNs, multiply(Math.max(1_000_000L, sample.rttNs), config.searchRtts));
			downTried = upTried = false;
		}
		return decision(desired, Reason.HOLD, false, false);
	}

	private void initialize(Sample sample) {
		// An epoch change keeps the accepted count as the seed. A first call, or a seed taken
		// after a pause or reset, starts from the reported actual count, or 1 if none ran.
		int seed = initialized && bestThreads > 0 ? bestThreads : sample.actualThreads == 0 ? 1 : sample.actualThreads;
		initialized = true;
		epoch = sample.epoch;
		bestThreads = sample.allowedThreads == 0 ? 0 : Math.max(1, Math.min(seed, sample.allowedThreads));
		desired = bestThreads;
		abort();
		stable.clear();
		clearWindow();
		clearChange();
		downTried = upTried = false;
		lastChangeNs = sample.nowNs;
		nextSearchNs = sample.nowNs;
		changeHoldUntil = add(sample.nowNs, hold(sample));
		// warmup is off because no count change has just been requested, so the first window
		// counts toward the baseline.
		warmup = false;
	}

	/**
	 * Marks the probed direction as tried, and sets warmup so the first window at the new count is
	 * discarded. nextSearchNs is not moved.
	 */
	private Decision startProbe(int candidate, Sample sample, Reason reason) {
		probing = true;
		desired = candidate;
		trial.clear();
		clearWindow();
		clearChange();
		warmup = true;
		lastChangeNs = sample.nowNs;
		if (candidate > bestThreads) {
			upTried = true;
			++probesUp;
		} else {
			downTried = true;
			++probesDown;
		}
		return decision(desired, reason, true, false);
	}

	private Decision finishTrial(Sample sample) {
		// Example: baseline latency 10 ms and an rtt of 5 ms allow trial latency up to 11 + 10 =
		// 21 ms.
		boolean latencyReady = trial.latency <= stable.latency * 1.10 + sample.rttNs * 2.0;
		double comparedNoise = stable.noise() + trial.noise();
		// Example: a baseline of 1,000,000 with gain .05 and combined noise 30,000 needs a trial
		// mean above 1,050,000.
		boolean faster = latencyReady && trial.mean > stable.mean + Math.max(config.gain * stable.mean, comparedNoise);
		// Only a trial with fewer threads can be kept for being about as fast. It also needs noise
		// no larger than the larger tolerance times the baseline, so an imprecise comparison is
		// not accepted.
		boolean equivalent = latencyReady && desired < bestThreads
				&& trial.mean >= stable.mean - config.equivalent * stable.mean
				&& comparedNoise <= stable.mean * Math.max(config.gain, config.equivalent);
		// When a trial is kept, its stats become the new baseline. warmup is not set because the
		// probed count stays in use.
		if (faster || equivalent) {
			bestThreads = desired;
			stable.copy(trial);
			probing = false;
			trial.clear();
			++acceptedProbes;
			downTried = upTried = false;
			lastChangeNs = sample.nowNs;
			nextSearchNs = changeHoldUntil = add(lastChangeNs, hold(sample));
			return decision(desired, faster ? Reason.KEEP_BETTER : Reason.KEEP_FEWER, false, false);
		}
		// On rollback the count changes back, so warmup discards the next window, and the baseline
		// stays as it was.
		desired = bestThreads;
		probing = false;
		trial.clear();
		clearWindow();
		warmup = true;
		++rolledBackProbes;
		lastChangeNs = sample.nowNs;
		nextSearchNs = add(lastChangeNs, hold(sample));
		clearChange();
		return decision(desired, Reason.ROLLBACK, false, true);
	}

	private boolean changedRate(double throughput, double queueDelay, Sample sample) {
		// Windows right after a change or recalibration are not taken as evidence of a shift.
		if (sample.nowNs < changeHoldUntil) {
			clearChange();
			return false;
		}
		double change = throughput - stable.mean;
		// A shift must exceed both the relative threshold and twice the baseline noise.
		double requiredShift = Math.max(stable.mean * config.substantialChange, 2 * stable.noise());
		int sign = change > requiredShift ? 1 : change < -requiredShift ? -1 : 0;
		if (sign == 0) {
			clearChange();
			return false;
		}
		// A reversal of direction starts the shifted collection over.
		if (changeDirection != sign) {
			shifted.clear();
			changeDirection = sign;
		}
		shifted.add(throughput, queueDelay);
		// The shift is confirmed only when its own noise is at most half its distance from the
		// baseline.
		return shifted.count >= config.changeWindows && shifted.noise() <= Math.abs(shifted.mean - stable.mean) / 2;
	}

	/**
	 * rtt is floored at 1 ms so a zero estimate still gives a hold.
	 */
	private long hold(Sample sample) {
		return multiply(Math.max(1_000_000L, sample.rttNs), config.holdRtts);
	}

	/**
	 * An abandoned probe counts as rolled back and returns desired to the accepted count.
	 */
	private void abort() {
		if (probing) {
			++rolledBackProbes;
			desired = bestThreads;
		}
		probing = false;
		trial.clear();
		warmup = false;
	}

	private void clearWindow() {
		windowBytes = windowNs = windowLatency = 0;
	}

	private void clearChange() {
		shifted.clear();
		changeDirection = 0;
	}

	private static Decision decision(int threads, Reason reason, boolean probe, boolean rollback) {
		return new Decision(threads, reason, probe, rollback);
	}

	/**
	 * Both multiply and add assume nonnegative operands with a positive factor, as the callers
	 * supply, and saturate at Long.MAX_VALUE instead of wrapping.
	 */
	private static long multiply(long left, long right) {
		return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
	}

	private static long add(long left, long right) {
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	int bestThreads() {
		return bestThreads;
	}

	int desiredThreads() {
		return desired;
	}

	boolean probing() {
		return probing;
	}

	/**
	 * Returns to the uninitialized state; the next sample seeds again from its actual thread
	 * count.
	 */
	void reset() {
		initialized = false;
		abort();
		stable.clear();
		clearWindow();
		clearChange();
		bestThreads = desired = 0;
		downTried = upTried = false;
	}

	@Override
	public void close() {
		if (closed) return;
		reset();
		closed = true;
	}
}
