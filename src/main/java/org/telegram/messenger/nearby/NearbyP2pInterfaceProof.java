/*
 * Keeps the observed interface set, which is empty or holds one name, together with an epoch
 * counter. Each query takes a new epoch, and an update counts only if it answers the latest one.
 * invalidate raises the epoch, so answers still in flight are dropped.
 */
package org.telegram.messenger.nearby;

import java.util.Collections;
import java.util.Set;

final class NearbyP2pInterfaceProof {
    private long epoch;
    private Set interfaces = Collections.emptySet();

    synchronized long query() {
        return ++epoch;
    }

    synchronized boolean update(long query, String observed) {
        if (query != epoch) {
            return false;
        }
        // A null or empty name clears the set; a change is reported only when the new set differs
        // from the old one.
        Set next = observed == null || observed.isEmpty()
                ? Collections.emptySet()
                : Collections.singleton(observed);
        boolean changed = !interfaces.equals(next);
        interfaces = next;
        return changed;
    }

    synchronized boolean invalidate() {
        ++epoch;
        boolean changed = !interfaces.isEmpty();
        interfaces = Collections.emptySet();
        return changed;
    }

    synchronized Set snapshot() {
        return interfaces;
    }
}
