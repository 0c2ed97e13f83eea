/*
 * Runs outbound TCP connection attempts on a small daemon thread pool, each keyed by a caller
 * token and charged 8192 bytes of control memory. submit registers a Task and hands it to the
 * pool. The Task opens a socket through its Request, connects, and passes the socket to
 * Request.attach if it is still live. cancel and close mark tasks cancelled and close any socket
 * they hold, and every run that does not attach ends with Request.failed.
 */
package org.telegram.messenger.nearby;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class NearbyAttachedTcp implements AutoCloseable {
    private final NearbyMemoryBudget budget;
    private final ThreadPoolExecutor workers;
    private final ConcurrentHashMap<Long, Task> tasks = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /**
     * Caller-side hooks: open makes the socket, remote is where it connects, current is polled to
     * see whether the attempt is still wanted, attach reports whether the socket was accepted, and
     * failed follows any run that did not attach.
     */
    interface Request {
        InetSocketAddress remote();
        Socket open() throws IOException;
        boolean attach(Socket socket) throws IOException;
        boolean current();
        void failed();
    }

    NearbyAttachedTcp(NearbyMemoryBudget budget) {
        this(budget, Math.max(1, Runtime.getRuntime().availableProcessors()));
    }

    NearbyAttachedTcp(NearbyMemoryBudget budget, int maxWorkers) {
        this.budget = budget;
        // Core size 0 with a SynchronousQueue means nothing is queued: threads start per task up
        // to maxWorkers and exit after 15 idle seconds, and when all are busy AbortPolicy rejects,
        // which submit turns into false.
        workers = new ThreadPoolExecutor(0, maxWorkers, 15, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "tg-nearby-physical-tcp");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    }

    boolean submit(long token, Request request) {
        if (closed) {
            return false;
        }
        NearbyMemoryBudget.Ticket memory = budget.tryAcquire(8192L, NearbyMemoryBudget.Category.CONTROL);
        if (memory == null) {
            return false;
        }
        Task task = new Task(token, request, memory);
        // A token already in flight is refused and its fresh ticket released, so one token never
        // has two concurrent attempts.
        if (tasks.putIfAbsent(token, task) != null) {
            memory.close();
            return false;
        }
        try {
            // Checked again after registering, because a close that ran before putIfAbsent may
            // have missed this task in its sweep.
            if (closed) {
                throw new RejectedExecutionException("closed attached TCP");
            }
            workers.execute(task);
            return true;
        } catch (RuntimeException | Error e) {
            // The two-argument remove drops only this task, not another one later registered under
            // the same token.
            tasks.remove(token, task);
            task.cancel();
            memory.close();
            if (e instanceof RejectedExecutionException) {
                return false;
            }
            throw e;
        }
    }

    void cancel(long token) {
        Task task = tasks.get(token);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void close() {
        closed = true;
        for (Task task : tasks.values()) {
            task.cancel();
        }
        workers.shutdownNow();
    }

    private final class Task implements Runnable {
        final long token;
        final Request request;
        final NearbyMemoryBudget.Ticket memory;
        private Socket socket;
        private boolean cancelled;

        Task(long token, Request request, NearbyMemoryBudget.Ticket memory) {
            this.token = token;
            this.request = request;
            this.memory = memory;
        }

        synchronized boolean live() {
            return !cancelled && !closed && request.current();
        }

        synchronized boolean own(Socket value) {
            if (!live()) {
                return false;
            }
            socket = value;
            return true;
        }

        /**
         * Closing a socket that run holds makes a pending connect fail with an exception, which
         * run swallows before cleaning up.
         */
        synchronized void cancel() {
            cancelled = true;
            Socket value = socket;
            if (value != null) {
                try {
                    value.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void run() {
            Socket local = null;
            boolean attached = false;
            try {
                if (!live()) {
                    return;
                }
                local = request.open();
                if (local == null || !own(local)) {
                    return;
                }
                local.connect(request.remote(), 2_500);
                // Holding the lock across the live check and attach keeps cancel from slipping in
                // between them.
                synchronized (this) {
                    if (live()) {
                        attached = request.attach(local);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            } finally {
                if (local != null) {
                    try {
                        local.close();
                    } catch (IOException ignored) {
                    }
                }
                // Runs on every exit path, so the ticket and token slot are freed even when open,
                // connect or attach throws.
                memory.close();
                tasks.remove(token, this);
                if (!attached) {
                    request.failed();
                }
            }
        }
    }
}
