/*
 * Coordinates reconnect probing for accounts grouped by server endpoint. Accounts sharing an
 * endpoint form one Group that holds a single timer or probe at a time. While online and with no
 * member connected, the group probes 10 seconds after going idle; each failed probe pauses every
 * member and retries after a growing, jittered delay. A successful probe, a member connecting or a
 * network change unpauses the group and zeroes its failures. Every cancel and schedule bumps the
 * group's generation, and callbacks carrying an older value do nothing.
 */
package org.telegram.tgnet;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public final class ServerReconnectPolicy {
    public static final class Endpoint {
        public final String host;
        public final int port;

        public Endpoint(String host, int port) {
            // The host is trimmed and lower-cased, so endpoints that differ only in case or
            // surrounding spaces share one Group.
            if (host == null || host.trim().isEmpty() || port < 1 || port > 65535) throw new IllegalArgumentException("Invalid server endpoint");
            this.host = host.trim().toLowerCase(Locale.ROOT);
            this.port = port;
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Endpoint)) return false;
            Endpoint endpoint = (Endpoint) value;
            return port == endpoint.port && host.equals(endpoint.host);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port);
        }
    }

    public interface Cancel {
        void cancel();
    }

    public interface Environment {
        void paused(int account, boolean paused);
        long now();
        long jitter(long ms);
        Cancel later(Runnable task, long delayMs);
        Cancel probe(Endpoint endpoint, Consumer<Boolean> completion);
    }

    private final Environment env;
    private final Map<Endpoint, Group> groups = new HashMap<>();
    private final Map<Integer, Member> members = new HashMap<>();
    private boolean online = true;
    private long routeGeneration;

    public ServerReconnectPolicy(Environment env) {
        this.env = env;
    }

    public void bind(int account, Endpoint endpoint) {
        Member current = members.get(account);
        // Rebinding to the same endpoint keeps the member and its state. Otherwise the account
        // leaves its old group, which is dropped once empty, or re-armed because the departing
        // member may have been the connected one.
        if (current != null && current.group.endpoint.equals(endpoint)) return;
        if (current != null) {
            members.remove(account);
            current.group.members.remove(account);
            if (current.group.members.isEmpty()) {
                cancel(current.group);
                groups.remove(current.group.endpoint);
            } else arm(current.group);
        }
        if (endpoint == null) {
            env.paused(account, false);
            return;
        }
        Group group = groups.get(endpoint);
        if (group == null) {
            group = new Group(endpoint);
            groups.put(endpoint, group);
        }
        Member member = new Member(account, group);
        members.put(account, member);
        group.members.put(account, member);
        // A joining member takes on the group's current pause state at once.
        env.paused(account, group.paused);
        arm(group);
    }

    public void connected(int account, boolean connected) {
        Member member = members.get(account);
        if (member == null) return;
        member.connected = connected;
        if (member.group.connected()) reset(member.group);
        else arm(member.group);
    }

    public void foreground(int account, boolean foreground) {
        Member member = members.get(account);
        if (member == null || member.foreground == foreground) return;
        member.foreground = foreground;
        Group group = member.group;
        if (foreground && group.paused && online && group.probe == null) {
            // Foregrounding a paused group brings its next probe forward to 2000 ms after the
            // previous probe began. With the last probe 500 ms ago the delay is 1500 ms; with no
            // probe yet it is 0. schedule replaces the pending backoff timer.
            long established = group.lastProbe == Long.MIN_VALUE ? 2000 : env.now() - group.lastProbe;
            schedule(group, Math.max(0, 2000 - established));
        }
    }

    public void network(boolean online, long generation) {
        if (this.online == online && routeGeneration == generation) return;
        this.online = online;
        routeGeneration = generation;
        for (Object candidate : new ArrayList<>(groups.values())) {
            Group group = (Group) candidate;
            // A change of route or online state makes every known connection stale, so each group
            // starts fresh. While offline, arm schedules nothing until the next change.
            for (Member member : group.members.values()) member.connected = false;
            reset(group);
            arm(group);
        }
    }

    public boolean paused(int account) {
        Member member = members.get(account);
        return member != null && member.group.paused;
    }

    private void reset(Group group) {
        cancel(group);
        group.failures = 0;
        pause(group, false);
    }

    private void pause(Group group, boolean paused) {
        if (group.paused == paused) return;
        group.paused = paused;
        for (Object candidate : new ArrayList<>(group.members.values())) {
            Member member = (Member) candidate;
            env.paused(member.account, paused);
        }
    }

    private void cancel(Group group) {
        group.generation++;
        if (group.timer != null) {
            group.timer.cancel();
            group.timer = null;
        }
        if (group.probe != null) {
            group.probe.cancel();
            group.probe = null;
        }
        group.deadline = 0;
    }

    private void arm(Group group) {
        // Only an idle group is armed: a pending timer or probe already covers it, and a connected
        // or empty group needs no probe.
        if (online && !group.connected() && group.timer == null && group.probe == null && !group.members.isEmpty()) {
            schedule(group, 10000);
        }
    }

    private void schedule(Group group, long delay) {
        if (group.timer != null) group.timer.cancel();
        long generation = ++group.generation;
        group.deadline = env.now() + delay;
        group.timer = env.later(() -> {
            // A timer from an older generation, or one firing while offline or with a member
            // connected, does nothing.
            if (group.generation != generation || !online || group.connected()) return;
            group.timer = null;
            group.deadline = 0;
            group.lastProbe = env.now();
            group.probe = env.probe(group.endpoint, result -> {
                if (group.generation != generation || !online) return;
                group.probe = null;
                // null means reachability is unknown, from a timeout, a full pool or running out
                // of time. The pause state stays as it is, and another probe follows after the
                // usual 10 seconds.
                if (result == null) {
                    arm(group);
                    return;
                }
                // After reset, arm schedules nothing if a member is connected; otherwise it
                // restarts the 10 second cycle with failures at zero.
                if (result || group.connected()) {
                    reset(group);
                    arm(group);
                    return;
                }
                pause(group, true);
                // The delay doubles from 2000 ms with each failure, limited to 64000 ms by the
                // shift cap, then to 10000 ms if any member is in the foreground or 60000 ms
                // otherwise. The fourth failure gives 2000<<3 = 16000, cut to 10000 in the
                // foreground. The jittered value is clamped to between ceiling*4/5 and ceiling,
                // here 8000 to 10000 ms.
                long ceiling = Math.min(group.ceiling(), 2000L << Math.min(group.failures++, 5));
                long minimum = ceiling * 4 / 5;
                schedule(group, Math.max(minimum, Math.min(ceiling, env.jitter(ceiling))));
            });
        }, delay);
    }

    private static final class Member {
        final int account;
        final Group group;
        boolean connected;
        boolean foreground;

        Member(int account, Group group) {
            this.account = account;
            this.group = group;
        }
    }

    static final class Group {
        final Endpoint endpoint;
        final Map<Integer, Member> members = new LinkedHashMap<>();
        /**
         * Callbacks compare this value with the one captured when they were scheduled.
         */
        long generation;
        Cancel timer;
        Cancel probe;
        long deadline;
        long lastProbe = Long.MIN_VALUE;
        int failures;
        boolean paused;

        Group(Endpoint endpoint) {
            this.endpoint = endpoint;
        }

        boolean connected() {
            for (Member member : members.values()) if (member.connected) return true;
            return false;
        }

        long ceiling() {
            for (Member member : members.values()) if (member.foreground) return 10000;
            return 60000;
        }
    }
}
