/*
 * Turns the current mesh participant list into the calls shown as joinable nearby: live streams
 * (call ids starting with "s:" that have a valid host) and plain group calls counted by their
 * members. Self, blocked, endpoint-less and personal-only participants never create or count
 * toward a call. The TreeMaps order the result with streams first, then plain calls, each sorted
 * by call id.
 */
package org.telegram.messenger.nearby;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Predicate;

public abstract class NearbyPublicCalls {
    /**
     * `owner` is the host id for a stream and an empty string for a plain call, and `until` is 0
     * for plain calls.
     */
    public static final class Announcement {
        public final String call;
        public final String owner;
        public final String name;
        public final long until;
        public final int participants;

        private Announcement(String call, String owner, String name, long until, int participants) {
            this.call = call;
            this.owner = owner;
            this.name = name;
            this.until = until;
            this.participants = participants;
        }

        public boolean streaming() {
            return !owner.isEmpty();
        }
    }

    /**
     * A host must be reachable, must own its own stream, and must have a start time no more than
     * two minutes ahead of `now`. Its end time has to be both in the future and after the start.
     */
    public static boolean streamHost(MeshParticipant participant, long now) {
        return participant != null && !participant.personalOnly
                && !participant.endpoint.isEmpty()
                && participant.id.equals(participant.streamOwner)
                && participant.call.startsWith("s:")
                && participant.streamStarted > 0
                && participant.streamStarted <= now + 120_000
                && participant.streamUntil > now
                && participant.streamUntil > participant.streamStarted;
    }

    public static List<Announcement> available(List<MeshParticipant> participants, String self, long now, Predicate<String> blocked) {
        var hosts = new TreeMap<String, MeshParticipant>();
        var counts = new TreeMap<String, Integer>();
        for (var participant : participants) {
            if (participant.id.equals(self) || participant.personalOnly
                    || participant.endpoint.isEmpty() || blocked.test(participant.id)) {
                continue;
            }
            // When several participants claim to host the same stream call, the one with the
            // lexicographically smallest id wins.
            if (streamHost(participant, now)) {
                var current = hosts.get(participant.call);
                if (current == null || participant.id.compareTo(current.id) < 0) {
                    hosts.put(participant.call, participant);
                }
            } else if (!participant.call.isEmpty() && !participant.call.startsWith("s:") && participant.streamOwner.isEmpty()) {
                counts.put(participant.call, counts.getOrDefault(participant.call, 0) + 1);
            }
        }
        var viewers = new TreeMap<String, Integer>();
        // The second pass counts everyone attached to the chosen host, which includes the host
        // itself because its `streamOwner` is its own id.
        for (var participant : participants) {
            var host = hosts.get(participant.call);
            if (host != null && host.id.equals(participant.streamOwner) && !participant.personalOnly
                    && !participant.endpoint.isEmpty() && !participant.id.equals(self)
                    && !blocked.test(participant.id)) {
                viewers.put(participant.call, viewers.getOrDefault(participant.call, 0) + 1);
            }
        }
        var result = new ArrayList<Announcement>();
        for (var host : hosts.values()) {
            // The announcement name is the host's login, and the participant count falls back to 1
            // when no viewer was counted.
            result.add(new Announcement(host.call, host.id, host.login, host.streamUntil, viewers.getOrDefault(host.call, 1)));
        }
        for (var call : counts.keySet()) {
            result.add(new Announcement(call, "", "", 0, counts.get(call)));
        }
        return result;
    }
}
