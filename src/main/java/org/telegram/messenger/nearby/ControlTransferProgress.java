/*
 * Tracks byte progress for the one selected nonzero token: progress accepts only strictly growing
 * totals for that token.
 */
package org.telegram.messenger.nearby;

final class ControlTransferProgress {
    private long token;
    private long advanced;
    private long started;
    private long bytes;

    void begin(long selectedToken, long now) {
        token = selectedToken;
        advanced = now;
        started = now;
        bytes = 0;
    }

    boolean progress(long selectedToken, long totalBytes, long now) {
        if (selectedToken == 0 || selectedToken != token || totalBytes <= bytes)
            return false;
        bytes = totalBytes;
        advanced = Math.max(advanced, now);
        return true;
    }

    /**
     * The smaller of 15 s since the last advance and 60 s since begin, floored at 0; -1 for
     * another token.
     */
    long remaining(long selectedToken, long now) {
        if (selectedToken == 0 || selectedToken != token) return -1;
        return Math.max(0, Math.min(15_000L
                        - (now - advanced),
                60_000L - (now - started)));
    }

    void clear(long selectedToken) {
        if (token == selectedToken) token = 0;
    }
}
