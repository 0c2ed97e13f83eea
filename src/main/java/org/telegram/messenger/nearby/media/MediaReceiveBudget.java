/*
 * Rate-limits each token hash with a queue of accepted timestamps, and every queued tick and every
 * per-key window holds a credit from MediaResources. accept trims old ticks and appends new ones,
 * prune drops windows that have emptied, and close releases everything. Credits are returned as
 * their ticks or windows are discarded.
 */
package org.telegram.messenger.nearby.media;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Per-key sliding-window rate limiting; every tracked tick and window holds a resource credit. */
public final class MediaReceiveBudget implements AutoCloseable {
    private final MediaResources resources;
    private final Map windows = new TreeMap();

    public MediaReceiveBudget(MediaResources resources) {
        this.resources = resources;
    }

    /**
     * Returns false when a credit is refused or the window already holds maxCount ticks. With
     * maxCount 2 and interval 1000, calls at 0 and 100 pass, the call at 500 is refused, and the
     * call at 1000 passes because the tick at 0 has then expired.
     */
    public boolean accept(String tokenHash, long now, int maxCount, long intervalMillis) {
        Window w = (Window) windows.get(tokenHash);
        // Expiry here uses the caller's interval, while prune uses the widest interval the window
        // has seen.
        if (w != null) expire(w, now - intervalMillis);
        MediaResources.Credit tick = resources.tryAcquire(64L);
        if (tick == null) return false;
        MediaResources.Credit windowCredit = null;
        boolean windowNew = false;
        // Set once the credits are owned by the window; otherwise they are released below.
        boolean retained = false;
        try {
            Tick t = new Tick(now, tick);
            if (w == null) {
                windowCredit = resources.tryAcquire(192L + tokenHash.length() * 2L);
                if (windowCredit == null) return false;
                Window created = new Window(windowCredit);
                windows.put(tokenHash, created);
                w = created;
                windowNew = true;
            }
            // The stored interval only grows, so prune keeps ticks for the largest interval any
            // caller has used.
            w.interval = Math.max(w.interval, intervalMillis);
            if (w.size >= maxCount) return false;
            if (w.tail == null) w.head = t;
            else w.tail.next = t;
            w.tail = t;
            w.size++;
            retained = true;
            return true;
        } finally {
            if (!retained) {
                tick.close();
                if (windowCredit != null) {
                    // A window created in this call is removed again, so a refused first request
                    // leaves no entry or credit behind.
                    if (windowNew) windows.remove(tokenHash, w);
                    windowCredit.close();
                }
            }
        }
    }

    private void expire(Window w, long oldest) {
        Tick t = w.head;
        // Expiry stops at the first tick that is still young, which assumes ticks were appended
        // with non-decreasing now.
        while (t != null && t.at <= oldest) {
            w.head = t.next;
            t.next = null;
            w.size--;
            t.credit.close();
            t = w.head;
        }
        if (t == null) w.tail = null;
    }

    public void prune(long now) {
        Iterator it = windows.values().iterator();
        while (it.hasNext()) {
            Window w = (Window) it.next();
            expire(w, now - w.interval);
            // An empty window returns its own credit, and a later accept creates the window and
            // charges for it again.
            if (w.head == null) {
                it.remove();
                w.owner.close();
            }
        }
    }

    public void close() {
        for (Object value : windows.values()) {
            Window w = (Window) value;
            Tick t = w.head;
            w.head = w.tail = null; w.size = 0;
            while (t != null) { Tick n = t.next; t.next = null; t.credit.close(); t = n; }
            w.owner.close();
        }
        windows.clear();
    }

    private static final class Tick {
        final long at;
        final MediaResources.Credit credit;
        Tick next;
        Tick(long at, MediaResources.Credit credit) { this.at = at; this.credit = credit; }
    }

    private static final class Window {
        final MediaResources.Credit owner;
        long interval;
        int size;
        Tick head, tail;
        Window(MediaResources.Credit owner) { this.owner = owner; }
    }
}
