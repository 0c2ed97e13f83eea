/*
 * Turns per-member presence observations into debounced join and leave events for a Sink. A member
 * must stay present for JOIN_MS before tick announces a join. An announced member must stay absent
 * for LEAVE_MS before a leave is reported, while unannounced members are dropped silently. observe
 * and absent update state, tick must be called periodically to emit events, and configure or reset
 * clear all members.
 */
package org.telegram.messenger.nearby;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RoomPresenceEvents {
    public interface Sink {
        void event(String id, String name, boolean joined);
    }
    private static final long JOIN_MS = 30000L;
    private static final long LEAVE_MS = 180000L;
    private final Sink sink;
    private final Map members = new HashMap();
    private boolean enabled;
    private long baselineUntil;

    public RoomPresenceEvents(Sink sink) { this.sink = sink; }

    public boolean configure(boolean enabled, long now) {
        // An unchanged flag returns false and keeps state; a real toggle clears members and starts
        // a new baseline window.
        if (this.enabled == enabled) {
            return false;
        }
        this.enabled = enabled;
        reset(now);
        return true;
    }

    public void reset(long now) {
        members.clear();
        // Members first seen within JOIN_MS of a reset get baseline set, so tick marks them
        // announced without emitting a join.
        baselineUntil = now + JOIN_MS;
    }

    public void forget(String id) { members.remove(id); }

    public void observe(
            String id, String name, boolean reachable, boolean active, long now
    ) {
        if (!enabled) {
            return;
        }
        if (!reachable) {
            // Unreachable members are removed without a leave event, even if already announced.
            forget(id);
            return;
        }
        if (!active) {
            absent(id, now);
            return;
        }
        Member member = (Member) members.get(id);
        // A member absent for at least LEAVE_MS that reappears before tick runs still gets its
        // leave emitted, then starts over as a new member.
        if (member != null && !member.present && now - member.since >= LEAVE_MS) {
            if (member.announced) {
                sink.event(id, member.name, false);
            }
            member = null;
            members.remove(id);
        }
        if (member == null) {
            // Members seen right after a reset are treated as already present and never announced as joining.
            members.put(id, new Member(name, now, now < baselineUntil));
        } else {
            member.name = name;
            if (!member.present) {
                // Returning within LEAVE_MS cancels the pending leave; announced stays true, so no
                // second join is sent.
                member.present = true;
                member.since = now;
            }
        }
    }

    public void absent(String id, long now) {
        Member member = (Member) members.get(id);
        if (member == null || !member.present) {
            return;
        }
        // Leaving before the join was announced discards the member, so a short visit produces no
        // events at all.
        if (!member.announced) {
            members.remove(id);
        } else {
            member.present = false;
            member.since = now;
        }
    }

    public void tick(long now) {
        if (!enabled) {
            return;
        }
        Iterator<Map.Entry> iterator = members.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = iterator.next();
            Member member = (Member) entry.getValue();
            // For a member present since 1000, a tick at 31000 announces it, while one at 30999
            // does nothing.
            if (member.present && !member.announced && now - member.since >= JOIN_MS) {
                member.announced = true;
                if (!member.baseline) {
                    sink.event((String) entry.getKey(), member.name, true);
                }
            } else if (!member.present && now - member.since >= LEAVE_MS) {
                sink.event((String) entry.getKey(), member.name, false);
                iterator.remove();
            }
        }
    }

    private static final class Member {
        final boolean baseline;
        boolean present = true;
        boolean announced;
        String name;
        /**
         * Start of the current present or absent stretch, measured against JOIN_MS or LEAVE_MS
         * depending on present.
         */
        long since;

        Member(String name, long now, boolean baseline) {
            this.name = name;
            since = now;
            this.baseline = baseline;
        }
    }
}
