/*
 * Resolves a per-account server host name to an IPv4 address off the main thread and hands the
 * result to an install callback, notifying the ConnectionsManager whenever readiness changes.
 * State is kept per account in a map. configure, lookup results and retry timers run on the main
 * looper, while DNS runs on a two-thread pool. configure starts or reuses a State, and refresh
 * reacts to network and route changes. resolve launches a lookup guarded by a generation counter
 * and a 5 s timeout, and complete installs the address or schedules a doubling retry.
 */
package org.telegram.owpengram;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.tgnet.ConnectionsManager;

public abstract class ServerAddressResolver {

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two fixed threads and a 64-slot queue; extra tasks throw RejectedExecutionException, which
     * resolve turns into a failed attempt.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), task -> new Thread(task, "tg-server-dns"));
    private static final HashMap<Integer, State> states = new HashMap<>();

    static {
        // Lets idle threads exit after 30 s so the pool holds no threads between lookups.
        worker.allowCoreThreadTimeOut(true);
    }

    public static void configure(int currentAccount, String identity, String host, boolean dnsResolverEnabled, boolean force, BiConsumer<String, Boolean> install) {
        onMain(() -> {
            var state = states.get(currentAccount);
            // Same identity, already ready and not forced: the current address is kept and only
            // the refresh timing is rechecked.
            if (state != null && state.ready && !force && state.identity.equals(identity)) {
                refresh(currentAccount, ApplicationLoader.isNetworkOnline(), ApplicationLoader.getNetworkRouteGeneration(), ConnectionsManager.native_getConnectionState(currentAccount) == 3);
                return;
            }
            states.remove(currentAccount);
            if (state != null && state.retry != null) {
                main.removeCallbacks(state.retry);
            }
            // Keys are reset when forced, or when the previous state for the same identity never
            // got to pass its pending reset to install.
            var reset = force || state != null && state.identity.equals(identity) && state.resetKeys;
            // Disabled resolver or an IPv4 literal: the state exists only while install runs, so
            // isReady reports false, then true once the state is removed.
            if (!dnsResolverEnabled || isIpv4(host)) {
                state = new State(currentAccount, identity, host, reset, install);
                states.put(currentAccount, state);
                notifyManager(currentAccount);
                install.accept(host, reset);
                states.remove(currentAccount);
                notifyManager(currentAccount);
                return;
            }
            state = new State(currentAccount, identity, host, reset, install);
            states.put(currentAccount, state);
            notifyManager(currentAccount);
            resolve(state);
        });
    }

    public static void refresh(int currentAccount, boolean networkAvailable, long routeGeneration, boolean force) {
        var state = states.get(currentAccount);
        if (state == null) return;
        // Offline, or forced while ready, cancels any pending retry. Processing then continues
        // only when online and the route generation has changed.
        if (!networkAvailable || force && state.ready) {
            if (state.retry != null) {
                main.removeCallbacks(state.retry);
                state.retry = null;
            }
            if (!networkAvailable || routeGeneration == state.route) return;
        }
        // A new route bumps the generation so any in-flight lookup or timeout is ignored by
        // complete. Clearing resolving lets the fresh lookup start.
        if (routeGeneration != state.route) {
            state.route = routeGeneration;
            state.generation++;
            state.resolving = false;
            if (state.retry != null) {
                main.removeCallbacks(state.retry);
                state.retry = null;
            }
            resolve(state);
            return;
        }
        if (state.resolving || state.retry != null) return;
        // A lookup runs now if the state is not ready, or if an unforced result is at least 60 s
        // old. Otherwise a lookup is scheduled for the 60 s mark; for example, a result from 45 s
        // ago gets a 15 000 ms delay.
        if (!state.ready || !force && SystemClock.elapsedRealtime() - state.resolvedAt >= 60_000) {
            resolve(state);
        } else if (!force) {
            state.retry = () -> {
                state.retry = null;
                resolve(state);
            };
            main.postDelayed(state.retry, Math.max(1, 60_000 - (SystemClock.elapsedRealtime() - state.resolvedAt)));
        }
    }

    public static boolean isReady(int currentAccount) {
        var state = states.get(currentAccount);
        // No state means no lookup is pending for the account, so it counts as ready.
        return state == null || state.ready;
    }

    private static void resolve(State state) {
        // Going offline here schedules nothing; a later refresh or configure has to restart the
        // lookup.
        if (state.resolving || !ApplicationLoader.isNetworkOnline()) return;
        state.resolving = true;
        int generation = ++state.generation;
        // If the worker has not answered within 5 s, the attempt fails with null. A late answer is
        // then dropped because resolving is already false.
        Runnable timeout = () -> complete(state, generation, null);
        main.postDelayed(timeout, 5_000);
        try {
            worker.execute(() -> {
                String resolved = null;
                try {
                    // Takes the first IPv4 address only. A lookup error, or a result with no IPv4
                    // address, leaves null and counts as a failure.
                    for (var address : InetAddress.getAllByName(state.host)) {
                        if (address instanceof Inet4Address) {
                            resolved = address.getHostAddress();
                            break;
                        }
                    }
                } catch (Exception ignore) {
                }
                var result = resolved;
                main.post(() -> {
                    main.removeCallbacks(timeout);
                    complete(state, generation, result);
                });
            });
        } catch (RejectedExecutionException e) {
            main.removeCallbacks(timeout);
            complete(state, generation, null);
        }
    }

    private static void complete(State state, int generation, String address) {
        // Drops stale callbacks: the state was replaced in the map, the generation moved on, or
        // this attempt already completed.
        if (states.get(state.account) != state || generation != state.generation || !state.resolving) return;
        state.resolving = false;
        if (address == null) {
            state.retry = () -> {
                state.retry = null;
                resolve(state);
            };
            // Failures back off as 1 s, 2 s, 4 s and so on, capped at 60 s. A success resets the
            // delay to 1 s.
            main.postDelayed(state.retry, state.retryDelay);
            state.retryDelay = Math.min(60_000, state.retryDelay * 2);
            return;
        }
        state.resolvedAt = SystemClock.elapsedRealtime();
        state.retryDelay = 1_000;
        // The address is installed only on the first success or when it changes, and the manager
        // sees not-ready around the install. resetKeys is passed once and then cleared. An
        // unchanged address only updates resolvedAt.
        if (!state.ready || !address.equals(state.address)) {
            state.ready = false;
            notifyManager(state.account);
            state.install.accept(address, state.resetKeys);
            state.resetKeys = false;
            state.address = address;
        }
        state.ready = true;
        notifyManager(state.account);
    }

    private static void notifyManager(int currentAccount) {
        var manager = ConnectionsManager.getInstanceIfCreated(currentAccount);
        if (manager != null) manager.onServerAddressStateChanged();
    }

    private static boolean isIpv4(String value) {
        if (value == null) return false;
        // The -1 limit keeps empty segments, so "1.2.3." splits into four parts and fails on the
        // empty one.
        var segments = value.split("\\.", -1);
        if (segments.length != 4) return false;
        for (var segment : segments) {
            // Each part must be 1 to 3 digits and at most 255; "256" fails, while "010" passes.
            if (!segment.matches("[0-9]{1,3}") || Integer.parseInt(segment) > 255) return false;
        }
        return true;
    }

    private static void onMain(Runnable action) {
        // Runs inline when already on the main thread, so configure applies synchronously there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            main.post(action);
        }
    }

    private static final class State {
        final int account;
        final String identity;
        final String host;
        final BiConsumer<String, Boolean> install;
        boolean resetKeys;
        boolean resolving;
        boolean ready;
        String address;
        long route;
        long resolvedAt;
        long retryDelay = 1_000;
        int generation;
        Runnable retry;

        State(int account, String identity, String host, boolean resetKeys, BiConsumer<String, Boolean> install) {
            this.account = account;
            this.identity = identity;
            this.host = host;
            this.resetKeys = resetKeys;
            this.install = install;
            // Captures the route at creation, so a refresh with the same route generation does not
            // restart the lookup.
            route = ApplicationLoader.getNetworkRouteGeneration();
        }
    }
}
