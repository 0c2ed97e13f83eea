/*
 * Sliding-window rate limiter: each key keeps a deque of accepted timestamps, and a call is
 * admitted only while fewer than limit of them fall inside the last windowMillis. At most 65536
 * keys are tracked; once full, new keys are refused until prune frees room.
 */
package org.telegram.messenger.nearby;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

final class ReceiveBudget {
    private final LinkedHashMap windows = new LinkedHashMap();

    boolean accept(String key, long now, int limit, long windowMillis) {
        ArrayDeque window = (ArrayDeque) windows.get(key);
        if (window == null) {
            if (windows.size() >= 65536) {
                prune(now);
                if (windows.size() >= 65536) {
                    return false;
                }
            }
            window = new ArrayDeque();
            windows.put(key, window);
        }
        // Timestamps at or before now - windowMillis drop out; with a 1000 ms window at now 5000,
        // 4000 goes and 4001 stays.
        while (!window.isEmpty() && (Long) window.peekFirst() <= now - windowMillis) {
            window.removeFirst();
        }
        if (window.size() >= limit) {
            return false;
        }
        window.addLast(now);
        return true;
    }

    void prune(long now) {
        windows.values().removeIf(object -> {
            ArrayDeque window = (ArrayDeque) object;
            // Keys idle for over an hour are dropped.
            return window.isEmpty()
                    || (Long) window.peekLast() < now - 3600000L;
        });
    }
}
