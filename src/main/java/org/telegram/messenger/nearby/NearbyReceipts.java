package org.telegram.messenger.nearby;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Delivery and read receipts per scope ("room", "dm:&lt;peer&gt;", "party:&lt;p&gt;:&lt;g&gt;") and
 * message id. A state only rises: 0 not delivered, 1 delivered, 2 read.
 */
public final class NearbyReceipts {
    public static final int DELIVERED = 1, READ = 2;
    private static final int LIMIT = 20000;
    private final LinkedHashMap<String, Integer> states = new LinkedHashMap<>();
    private Snapshot snapshot = Snapshot.empty();

    /** Returns true when the recorded state rose. The oldest records go beyond the limit. */
    public synchronized boolean record(String scope, String messageId, int state) {
        String key = key(scope, messageId);
        Integer previous = states.get(key);
        if (state <= 0 || previous != null && previous >= state) return false;
        states.put(key, state);
        while (states.size() > LIMIT) states.remove(states.keySet().iterator().next());
        snapshot = null;
        return true;
    }

    /** The same immutable snapshot is returned until a record changes. */
    public synchronized Snapshot snapshot() {
        if (snapshot == null) snapshot = new Snapshot(new HashMap<>(states));
        return snapshot;
    }

    private static String key(String scope, String messageId) {
        return scope + "\n" + messageId;
    }

    public static final class Snapshot {
        private static final Snapshot EMPTY = new Snapshot(Collections.emptyMap());
        private final Map<String, Integer> states;

        private Snapshot(Map<String, Integer> states) {
            this.states = states;
        }

        public static Snapshot empty() {
            return EMPTY;
        }

        public int state(String scope, String messageId) {
            Integer value = states.get(key(scope, messageId));
            return value == null ? 0 : value;
        }
    }
}
