/*
 * Lazily opens a backend channel, asks it which interface it observed, and keeps the answer in a
 * NearbyP2pInterfaceProof, running the change listener whenever the published set changes. refresh
 * opens a channel when none exists, guarded by the initializing flag and a generation counter,
 * then sends a numbered query whose callback goes to received. A reply counts only while the same
 * channel is still current and its query number is still the latest. A backend disconnect or close
 * raises the generation, drops the channel and empties the set, so late initialize results and
 * callbacks are discarded. Backend callbacks hold this object only weakly.
 */
package org.telegram.messenger.nearby;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.function.Consumer;

final class NearbyP2pChannelProof implements AutoCloseable {
    private final NearbyP2pInterfaceProof proof = new NearbyP2pInterfaceProof();
    private final Backend backend;
    /**
     * Defaults to a no-op so callers can run it without a null check; volatile because it is read
     * outside the lock.
     */
    private volatile Runnable changed = () -> {
    };
    private Object channel;
    private boolean initializing;
    /**
     * Raised by disconnected and close; an initialize that began under an older value is treated
     * as stale and its channel is closed.
     */
    private long initializationGeneration;
    private boolean closed;

    NearbyP2pChannelProof(Backend backend) {
        this.backend = backend;
    }

    void setChangedListener(Runnable changed) {
        this.changed = changed == null ? () -> {
        } : changed;
    }

    Set snapshot() {
        return proof.snapshot();
    }

    void refresh() {
        Object current;
        long generation;
        synchronized (this) {
            // A refresh that arrives while another is still opening the channel returns at once
            // instead of opening a second one.
            if (closed || initializing) {
                return;
            }
            current = channel;
            if (current == null) {
                initializing = true;
                generation = initializationGeneration;
            } else {
                // Only read when a channel is being opened; assigned here so the variable is
                // definitely assigned.
                generation = 0L;
            }
        }
        if (current == null) {
            WeakReference<NearbyP2pChannelProof> weak = new WeakReference<>(this);
            Object opened = null;
            try {
                // Runs outside the lock. A throwing initialize leaves opened null. The disconnect
                // callback carries the generation seen at start, so a disconnect from an older
                // channel is ignored.
                opened = backend.initialize(() -> {
                    NearbyP2pChannelProof owner = weak.get();
                    if (owner != null) {
                        owner.disconnected(generation);
                    }
                });
            } catch (RuntimeException ignored) {
            }
            boolean stale;
            synchronized (this) {
                initializing = false;
                // Stale when close or a disconnect ran while initialize was in progress, because
                // either one changes the generation.
                stale = closed || generation != initializationGeneration;
                if (!stale) {
                    channel = opened;
                    current = opened;
                }
            }
            if (stale) {
                if (opened != null) {
                    backend.close(opened);
                }
                return;
            }
            // Initialize failed or returned null, so any interface published earlier is withdrawn.
            if (current == null) {
                revoke();
                return;
            }
        }
        long query;
        synchronized (this) {
            // Rechecked because the channel may have been dropped or replaced between the two
            // locked blocks.
            if (closed || channel != current) {
                return;
            }
            query = proof.query();
        }
        WeakReference<NearbyP2pChannelProof> weak = new WeakReference<>(this);
        Object request = current;
        try {
            backend.request(request, observedInterface -> {
                NearbyP2pChannelProof owner = weak.get();
                if (owner != null) {
                    owner.received(request, query, (String) observedInterface);
                }
            });
        } catch (RuntimeException failure) {
            // A throwing request is handled like a reply with no interface, which empties the set
            // if this query is still the latest.
            received(current, query, null);
        }
    }

    /**
     * Ignores replies for a channel that is no longer current; proof.update also rejects an
     * outdated query number, and the listener runs outside the lock.
     */
    private void received(Object request, long query, String observedInterface) {
        boolean broadcast;
        synchronized (this) {
            if (closed || channel != request) {
                return;
            }
            broadcast = proof.update(query, observedInterface);
        }
        if (broadcast) {
            changed.run();
        }
    }

    /**
     * Acts only when the generation matches the one the channel was opened under. Raising it makes
     * any refresh still initializing discard its result.
     */
    private void disconnected(long generation) {
        synchronized (this) {
            if (closed || generation != initializationGeneration) {
                return;
            }
            channel = null;
            ++initializationGeneration;
        }
        revoke();
    }

    /**
     * Empties the set without touching the channel; raising the epoch also makes any reply still
     * pending be ignored.
     */
    void revoke() {
        if (proof.invalidate()) {
            changed.run();
        }
    }

    /**
     * Idempotent. The listener is replaced under the lock so nothing is reported after close, and
     * the backend channel is closed outside the lock.
     */
    @Override
    public void close() {
        Object current;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            ++initializationGeneration;
            current = channel;
            channel = null;
            proof.invalidate();
            changed = () -> {
            };
        }
        if (current != null) {
            backend.close(current);
        }
    }

    interface Backend {
        Object initialize(Runnable disconnected);

        void request(Object channel, Consumer callback);

        void close(Object channel);
    }
}
