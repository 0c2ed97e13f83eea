/*
 * Runs flow control for one file transfer using two exclusive frontiers, requested and written,
 * plus a target window that caps the gap between them. A sender asks nextEnd how far to request,
 * reports the send with recordRequested, and reports arrivals with markWritten. markWritten times
 * one chunk at a time to smooth the round-trip time and measures throughput. It then either grows
 * the window or resets it to the estimated bandwidth-delay size. setBackedCapacity caps the window
 * from outside, and timed calls require timestamps that never go backwards.
 */
package org.telegram.messenger.nearby.nativecore.transfer;

/** Duration-based cumulative credit window for one transfer. */
public final class PortableFileWindow {
  private final long size;
  /**
   * Invariant: writtenEnd ≤ requestedEnd ≤ size, and each is a multiple of 16384 unless it equals
   * size.
   */
  private long requestedEnd;
  private long writtenEnd;
  /**
   * Starts at two chunks (32768 bytes) and is never raised above resourceCeiling.
   */
  private long targetWindow = PortableFileFrame.MAX_BLOCK_SIZE * 2L;
  private long resourceCeiling = Long.MAX_VALUE;

  private boolean cancelled;
  private long lastNow = -1;
  private long lastProgressAt = -1;
  /**
   * sampleAt of -1 means no timing sample is in flight; sampleEnd is the written frontier that
   * completes the current sample.
   */
  private long sampleAt = -1;
  private long sampleEnd;
  private double meanRtt;
  private double deviation;
  /**
   * The baseline delay used to detect queueing; minimumRttAt records when it was last reset.
   */
  private double minimumRtt;
  private long minimumRttAt;
  private long rateBytes;
  private long rateAt = -1;
  private double bytesPerMs;
  /**
   * Set when a request nearly fills the window; only samples taken in that state may resize the
   * window.
   */
  private boolean fullSample;
  private long lastGrowthAt = -1;

  public PortableFileWindow(long size, long initialEnd) {
    // The resume point must be chunk-aligned or equal to the file end; both frontiers start there,
    // so nothing is outstanding.
    if (size <= 0 || initialEnd < 0 || initialEnd > size
      || (initialEnd != size && initialEnd % PortableFileFrame.MAX_BLOCK_SIZE != 0)) {
      throw new IllegalArgumentException("file/resume bounds");
    }
    this.size = size;
    requestedEnd = initialEnd;
    writtenEnd = initialEnd;
  }

  public long writtenEnd() {
    return writtenEnd;
  }

  public long requestedEnd() {
    return requestedEnd;
  }

  public long outstandingBytes() {
    return requestedEnd - writtenEnd;
  }

  public long targetWindowBytes() {
    return targetWindow;
  }

  public double observedRttMs() {
    return meanRtt;
  }

  public boolean isComplete() {
    return writtenEnd == size;
  }

  /** Return the exclusive end of the next request, or the current requested end when no send fits. */
  public long nextEnd(long availableCredit) {
    if (availableCredit < 0) {
      throw new IllegalArgumentException("negative credit");
    }
    if (cancelled || requestedEnd == size || availableCredit == 0) {
      return requestedEnd;
    }
    // Outstanding bytes can exceed the target after the window shrinks, so room is clamped to
    // zero.
    long room = Math.max(0, targetWindow - outstandingBytes());
    long remaining = size - requestedEnd;
    long bytes = Math.min(remaining, Math.min(room, availableCredit));
    // Reaching the file end allows a final partial chunk.
    if (bytes == remaining) {
      return size;
    }
    // Otherwise the amount is rounded down to whole chunks. For example, room 32768, credit 20000
    // and remaining 100000 give 16384. If less than one chunk fits, requestedEnd is returned,
    // meaning there is nothing to send.
    bytes -= bytes % PortableFileFrame.MAX_BLOCK_SIZE;
    return bytes == 0 ? requestedEnd : requestedEnd + bytes;
  }

  public void recordRequested(long start, long end, long now) {
    // The time check runs first, even when the range itself is rejected.
    time(now);
    // Requests must continue exactly from requestedEnd and keep the total unwritten span within
    // targetWindow.
    if (cancelled || start != requestedEnd || end <= start || end > size
      || start % PortableFileFrame.MAX_BLOCK_SIZE != 0
      || (end != size && end % PortableFileFrame.MAX_BLOCK_SIZE != 0)
      || end - writtenEnd > targetWindow) {
      throw new IllegalArgumentException("requested range");
    }
    // A sample starts only when none is in flight; it completes once the first chunk of this
    // request is written.
    if (sampleAt < 0) {
      sampleAt = now;
      sampleEnd = start + Math.min((long) PortableFileFrame.MAX_BLOCK_SIZE, size - start);
    }
    if (lastProgressAt < 0) {
      lastProgressAt = now;
    }
    requestedEnd = end;
    lastNow = now;
    // With a 32768-byte target, 16384 or more outstanding bytes counts as full; max keeps the
    // threshold at least one byte.
    if (outstandingBytes() >= Math.max(1L, targetWindow - PortableFileFrame.MAX_BLOCK_SIZE)) {
      fullSample = true;
    }
  }

  /** Advance the written frontier and return the bytes newly counted. */
  public long markWritten(long end, long now) {
    time(now);
    if (end < writtenEnd || end > requestedEnd
      || (end != size && end % PortableFileFrame.MAX_BLOCK_SIZE != 0)) {
      throw new IllegalArgumentException("written frontier");
    }
    long bytes = end - writtenEnd;
    // A call that makes no progress changes nothing, including lastNow.
    if (bytes == 0) {
      return 0;
    }
    boolean sampleCompleted = sampleAt >= 0 && end >= sampleEnd;
    // The sample is floored at 1 ms so a completion at the same timestamp never yields zero.
    double rtt = sampleCompleted ? Math.max(1L, now - sampleAt) : meanRtt;
    if (sampleCompleted) {
      if (meanRtt == 0) {
        meanRtt = rtt;
        minimumRtt = rtt;
        minimumRttAt = now;
      } else {
        // The minimum expires after max(1000 ms, 16 × mean), letting it rise if the path slows;
        // for example, a mean of 100 ms gives 1600 ms.
        if (now - minimumRttAt >= Math.max(1_000L, ceil(meanRtt * 16))) {
          minimumRtt = rtt;
          minimumRttAt = now;
        } else {
          minimumRtt = Math.min(minimumRtt, rtt);
        }
        // Deviation is updated against the old mean, so it must come before the mean update; the
        // gains are 1/4 and 1/8.
        deviation += (Math.abs(meanRtt - rtt) - deviation) / 4;
        meanRtt += (rtt - meanRtt) / 8;
      }
      sampleAt = -1;
    }

    // On the first call there is no start time yet, so these bytes are dropped and the rate clock
    // starts.
    rateBytes = saturatingAdd(rateBytes, bytes);
    if (rateAt < 0) {
      rateAt = now;
      rateBytes = 0;
    } else if (now > rateAt) {
      double instantaneous = rateBytes / (double) (now - rateAt);
      bytesPerMs = bytesPerMs == 0 ? instantaneous : bytesPerMs + (instantaneous - bytesPerMs) / 4;
      rateAt = now;
      rateBytes = 0;
    }
    if (!cancelled && sampleCompleted && fullSample) {
      // A delay more than max(2 ms, 2 × deviation) above the minimum is treated as queueing. The
      // window is then set to throughput × (minimum + 2 ms), rounded up to chunks, at least 32768,
      // and capped. For example, 500 bytes/ms with a 40 ms minimum gives 21000, which becomes
      // 32768.
      if (rtt - minimumRtt > Math.max(2.0, deviation * 2) && bytesPerMs > 0) {
        long queue = ceil(bytesPerMs * (minimumRtt + 2));
        targetWindow = Math.min(resourceCeiling, Math.max((long) PortableFileFrame.MAX_BLOCK_SIZE * 2,
          roundChunks(queue)));
      } else if (lastGrowthAt < 0 || now - lastGrowthAt >= Math.max(1L, (long) Math.ceil(minimumRtt))) {
        targetWindow = Math.min(resourceCeiling, saturatingAdd(targetWindow, bytes));
        lastGrowthAt = now;
      }
      // Each full sample is consumed once.
      fullSample = false;
    }
    writtenEnd = end;
    lastNow = now;
    lastProgressAt = now;
    return bytes;
  }

  public void setBackedCapacity(long capacity) {
    if (capacity < 0) {
      throw new IllegalArgumentException("negative capacity");
    }
    long previous = resourceCeiling;
    resourceCeiling = capacity;
    // Lowering the cap shrinks the window at once; requests already outstanding are unaffected.
    targetWindow = Math.min(targetWindow, capacity);
    // Raising the cap restores at least two chunks; for example, capacity 0 followed by 1,000,000
    // gives a window of 32768.
    if (resourceCeiling > previous) {
      targetWindow = Math.max(targetWindow,
        Math.min(resourceCeiling, (long) PortableFileFrame.MAX_BLOCK_SIZE * 2));
    }
  }

  public void cancel() {
    // After this, nextEnd stops advancing and recordRequested throws; markWritten still counts
    // bytes, but the window no longer adapts.
    cancelled = true;
  }

  private void time(long now) {
    // now is checked against every stored timestamp, and negative times are rejected.
    if (now < 0 || (lastNow >= 0 && now < lastNow) || (lastProgressAt >= 0 && now < lastProgressAt)
      || (sampleAt >= 0 && now < sampleAt)) {
      throw new IllegalArgumentException("non-monotonic time");
    }
  }

  private static long ceil(double value) {
    return value >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.ceil(value);
  }

  private static long roundChunks(long bytes) {
    // Rounds up to a multiple of 16384, saturating at Long.MAX_VALUE.
    long remainder = bytes % PortableFileFrame.MAX_BLOCK_SIZE;
    return remainder == 0 ? bytes : saturatingAdd(bytes,
      PortableFileFrame.MAX_BLOCK_SIZE - remainder);
  }

  private static long saturatingAdd(long left, long right) {
    // right must be non-negative; every caller passes a non-negative amount.
    return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
  }
}
