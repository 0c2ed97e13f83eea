/*
 * Schedules update checks: delay gives the wait until the next check, 0 once due or before any
 * completion, and completed sets that time from the outcome.
 */
package org.telegram.messenger;

final class UpdateCheckPolicy {
    static final long NORMAL_INTERVAL = 6L * 60L * 60L * 1000L;
    static final long FIRST_RETRY = 15L * 60L * 1000L;

    private long nextCheck;
    private int failures;

    long delay(long now) {
        return Math.max(0, nextCheck - now);
    }

    // Failed checks back off exponentially from FIRST_RETRY, capped at NORMAL_INTERVAL.
    void completed(long now, boolean successful) {
        // Failure counts are capped at 6, giving retries after 15, 30, 60, 120 and 240 minutes,
        // then 480 clamped to 360.
        failures = successful ? 0 : Math.min(6, failures + 1);
        nextCheck = now + (successful ? NORMAL_INTERVAL : Math.min(NORMAL_INTERVAL, FIRST_RETRY << (failures - 1)));
    }
}
