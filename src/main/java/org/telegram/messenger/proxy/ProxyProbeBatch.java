/*
 * Runs a probe over a list of proxy entries with at most four in flight, retrying a -1 result once
 * and reporting progress after each entry finishes. Each final answer frees a slot and re-enters
 * pump, which starts the next entries. Once all are done, pump sorts the results fastest first
 * with failures last and calls complete once. cancel, and completion itself, turn every later
 * callback and pump call into a no-op.
 */
package org.telegram.messenger.proxy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ProxyProbeBatch {

    public interface Probe {
        void check(ProxyCatalog.Entry entry, Callback callback);
    }

    public interface Callback {
        void result(long ping);
    }

    public interface Listener {
        void progress(int done, int total);
        void complete(List<Result> results);
    }

    public static final class Result {
        public final ProxyCatalog.Entry entry;
        public long ping = -1;
        /**
         * Each attempt is numbered, so a late answer from an attempt that a retry has replaced is
         * ignored.
         */
        int attempts;
        boolean finished;
        Result(ProxyCatalog.Entry entry) { this.entry = entry; }
    }

    private final List<Result> results = new ArrayList<>();
    private final int parallelism;
    private final Probe probe;
    private final Listener listener;
    private int next;
    private int active;
    private int done;
    /**
     * Stops a synchronous callback from re-entering pump inside run; the outer loop then fills the
     * freed slot itself.
     */
    private boolean pumping;
    private boolean cancelled;

    public ProxyProbeBatch(List<ProxyCatalog.Entry> entries, Probe probe, Listener listener, int parallelism) {
        // For example, 0 becomes 1 and 8 becomes 4.
        this.parallelism = Math.max(1, Math.min(4, parallelism));
        for (ProxyCatalog.Entry entry : entries)
            results.add(new Result(entry));
        this.probe = probe;
        this.listener = listener;
    }

    public void start() {
        pump();
    }

    public void cancel() {
        cancelled = true;
    }

    private void pump() {
        if (cancelled || pumping) return;
        pumping = true;
        while (active < parallelism && next < results.size() && !cancelled) {
            ++active;
            run(results.get(next++));
        }
        pumping = false;
        // An empty entry list completes as soon as start is called.
        if (done == results.size() && !cancelled) {
            cancelled = true;
            results.sort(Comparator.comparingLong(result -> result.ping < 0 ? Long.MAX_VALUE : result.ping));
            listener.complete(results);
        }
    }

    private void run(Result result) {
        int attempt = ++result.attempts;
        probe.check(result.entry, ping -> {
            if (cancelled || result.finished || attempt != result.attempts) return;
            // retry a failed check once
            if (ping == -1 && attempt < 2) {
                run(result);
                return;
            }
            result.ping = ping;
            result.finished = true;
            --active;
            ++done;
            listener.progress(done, results.size());
            pump();
        });
    }
}
