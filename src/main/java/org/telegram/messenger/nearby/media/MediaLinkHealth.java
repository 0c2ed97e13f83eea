/*
 * Tracks a link's smoothed round-trip latency, a failure backoff deadline and a congestion
 * deadline, each judged against the caller's now. cost adds 1000 to the latency while backoff is
 * active.
 */
package org.telegram.messenger.nearby.media;

/** History-based scheduler state; backoff expires by time instead of consuming attempts. */
public final class MediaLinkHealth {
    private double latency = 40d;
    private int failures;
    private boolean measured;
    private long retryAfter, congestedUntil;
    public void sample(boolean success, long now) {
        if (success) { failures = 0; retryAfter = 0; }
        else {
            failures = Math.min(6, failures + 1);
            // Backoff starts at the second consecutive failure with 250, then 500, then 1000, and
            // is capped at 2000. A single failure leaves retryAfter unchanged.
            if (failures >= 2) retryAfter = now + Math.min(2_000L, 250L << failures - 2);
        }
    }

    public void sample(boolean success, long rttMillis, int completed, long now) {
        sample(success, now);
        if (success) {
            latency = measured ? latency * 0.8 + Math.max(1L, rttMillis) * 0.2 : Math.max(1L, rttMillis);
            measured = true;
        }
        boolean responsive = success && rttMillis <= 120L;
        if (!responsive) congestedUntil = now + 3_000L;
    }
    public boolean available(long now) { return now >= retryAfter; }
    public long retryAfter() { return retryAfter; }
    public double cost(long now) { return latency + (available(now) ? 0 : 1_000); }
    public boolean congested(long now) { return now < congestedUntil; }
}
