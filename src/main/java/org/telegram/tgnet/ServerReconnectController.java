/*
 * Bridges ServerReconnectPolicy to Android. refresh reads the network state from ApplicationLoader
 * and feeds it, with the account's endpoint, connection and foreground flags, into the policy,
 * then pushes the outcome to ConnectionsManager.applyServerNetworkAvailability. The policy calls
 * back through the Environment methods: timers run on the main looper, and reachability probes run
 * as TCP connects on a small thread pool that posts each outcome back to the main thread. Pause
 * changes reach the account's manager through paused, which re-applies the cached network flags.
 */
package org.telegram.tgnet;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ThreadLocalRandom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;

final class ServerReconnectController implements ServerReconnectPolicy.Environment {
    private static final ServerReconnectController INSTANCE = new ServerReconnectController();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs at most two probes at once with 32 more queued; a further probe is rejected and
     * reported as unknown by probe. Idle threads exit after 30 seconds because the constructor
     * lets core threads time out.
     */
    private final ThreadPoolExecutor probes = new ThreadPoolExecutor(
        2,
        2,
        30,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(32),
        task -> new Thread(task, "tg-server-reachability")
    );
    final ServerReconnectPolicy policy = new ServerReconnectPolicy(this);
    private boolean online;
    private int networkType;
    private boolean slow;

    static ServerReconnectController get() {
        return INSTANCE;
    }

    private ServerReconnectController() {
        probes.allowCoreThreadTimeOut(true);
    }

    /**
     * The network state reaches the policy before bind, so a group created here is armed against
     * the current online flag. The closing apply sends the final paused state even when no pause
     * change fired the callback.
     */
    void refresh(ConnectionsManager manager, ServerReconnectPolicy.Endpoint endpoint, boolean connected, boolean foreground) {
        online = ApplicationLoader.isNetworkOnline();
        networkType = ApplicationLoader.getCurrentNetworkType();
        slow = ApplicationLoader.isConnectionSlow();
        policy.network(online, ApplicationLoader.getNetworkRouteGeneration());
        policy.bind(manager.accountForReconnect(), endpoint);
        policy.connected(manager.accountForReconnect(), connected);
        policy.foreground(manager.accountForReconnect(), foreground);
        apply(manager);
    }

    void connected(int account, boolean connected) {
        policy.connected(account, connected);
    }

    void foreground(int account, boolean foreground) {
        policy.foreground(account, foreground);
    }

    private void apply(ConnectionsManager manager) {
        manager.applyServerNetworkAvailability(online, policy.paused(manager.accountForReconnect()), networkType, slow);
    }

    @Override
    public void paused(int account, boolean paused) {
        ConnectionsManager manager = ConnectionsManager.getInstanceIfCreated(account);
        if (manager != null) {
            if (BuildVars.LOGS_ENABLED) FileLog.d("server reconnect account=" + account + " paused=" + paused);
            apply(manager);
        }
    }

    @Override
    public long now() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long jitter(long delayMs) {
        // The upper bound of nextLong is exclusive, so the result lies between four fifths of
        // delayMs and delayMs inclusive; for 10000 ms that is 8000 to 10000.
        return ThreadLocalRandom.current().nextLong((delayMs * 4L) / 5L, delayMs + 1L);
    }

    @Override
    public ServerReconnectPolicy.Cancel later(Runnable task, long delayMs) {
        main.postDelayed(task, delayMs);
        return () -> main.removeCallbacks(task);
    }

    @Override
    public ServerReconnectPolicy.Cancel probe(ServerReconnectPolicy.Endpoint endpoint, Consumer completion) {
        Probe probe = new Probe(endpoint, completion);
        // The 5000 ms main-thread timeout reports null even while the worker is still stuck in DNS
        // lookup, which the 4500 ms connect budget does not cover.
        main.postDelayed(probe.timeout, 5000);
        try {
            probes.execute(probe.task);
        } catch (RejectedExecutionException e) {
            main.post(() -> probe.finish(null));
        }
        return probe::cancel;
    }

    /**
     * finished lets the completion run at most once, whichever of worker result, timeout or
     * rejection comes first; cancel claims it without calling the completion.
     */
    private final class Probe {
        final Runnable timeout = () -> finish(null);
        final Consumer completion;
        final FutureTask task;
        final AtomicBoolean finished = new AtomicBoolean();
        volatile Socket socket;

        Probe(ServerReconnectPolicy.Endpoint endpoint, Consumer completion) {
            this.completion = completion;
            this.task = new FutureTask<>(() -> {
                Boolean result = Boolean.FALSE;
                try {
                    if (finished.get()) return null;
                    InetAddress[] addresses = InetAddress.getAllByName(endpoint.host);
                    // The 4500 ms budget is shared by all addresses and starts after resolution.
                    // Each connect waits at most 2000 ms of what is left: with 3000 ms left, one
                    // attempt may take 2000 and the next at most 1000.
                    long end = SystemClock.elapsedRealtime() + 4500;
                    for (InetAddress address : addresses) {
                        if (finished.get()) return null;
                        long remaining = end - SystemClock.elapsedRealtime();
                        if (remaining <= 0) {
                            // out of time: reachability is unknown
                            result = null;
                            break;
                        }
                        socket = new Socket();
                        // Checked again after the assignment: if cancel ran in between, its close
                        // saw the previous socket, so this new one is closed here.
                        if (finished.get()) {
                            close();
                            return null;
                        }
                        try {
                            socket.connect(new InetSocketAddress(address, endpoint.port), (int) Math.min(2000, remaining));
                            result = Boolean.TRUE;
                            break;
                        } catch (IOException ignored) {
                            result = Boolean.FALSE;
                        } finally {
                            close();
                        }
                    }
                } catch (IOException e) {
                    result = Boolean.FALSE;
                } catch (RuntimeException ignored) {
                    result = null;
                } finally {
                    close();
                }
                Boolean completed = result;
                // Posting to the main thread makes the completion run there; if the timeout or
                // cancel already claimed finished, finish drops this result.
                main.post(() -> finish(completed));
                return null;
            });
        }

        void close() {
            Socket socket = this.socket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void stop() {
            main.removeCallbacks(timeout);
            close();
            task.cancel(true);
            probes.remove(task);
        }

        void cancel() {
            if (finished.compareAndSet(false, true)) stop();
        }

        void finish(Boolean result) {
            if (!finished.compareAndSet(false, true)) return;
            stop();
            completion.accept(result);
        }
    }
}
