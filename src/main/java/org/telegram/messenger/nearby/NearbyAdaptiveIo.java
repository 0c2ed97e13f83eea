/*
 * Runs bulk I/O tasks for many owners on one process-wide pool of daemon threads, whose size is
 * capped by a memory budget and steered by an adaptive concurrency controller. Each owner gets a
 * Borrower, an Executor whose tasks enter one FIFO queue shared by all owners. Workers take jobs
 * from the head of that queue, and every job, worker, borrower and drain hold is charged to a
 * budget ticket. Owners report useful bytes and periodic samples: sampleUseful folds them into
 * windows, observeUseful asks the controller for a target, and apply retires or starts workers
 * toward it. A drain hold keeps one worker, the drain keeper, alive for drain tasks. All mutable
 * state is guarded by one lock object, and budget notifications run after that lock is released.
 */
package org.telegram.messenger.nearby;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.IntSupplier;

import org.telegram.messenger.nearby.NearbyMemoryBudget.Ticket;

/** Process-shared adaptive worker pool for Nearby bulk I/O. */
public final class NearbyAdaptiveIo {
    /**
     * Handle that borrow() gives to one owner. Its counts of active jobs, queued jobs and drain
     * holds decide when its metadata ticket can be returned after shutdownNow. Its profile and
     * context fields feed the per-window comparison in sampleUseful. Instances stay in the pool's
     * borrower list, newest first, until they are closed and idle.
     */
    public final class Borrower implements DrainOwner {
        private Borrower next;
        /**
         * Borrower metadata ticket. It is set to null once detached, so later detach attempts
         * return null and the ticket is closed only once.
         */
        private NearbyMemoryBudget.Ticket credit;
        private boolean closed;
        private int activeJobs;
        private int queuedJobs;
        private int holds;
        /**
         * Useful bytes credited since the last closed window; a nonzero value makes the borrower a
         * contributor.
         */
        private long pendingUsefulBytes;
        /**
         * Epoch last reported by recordUseful or by a sample. A different epoch arriving while
         * bytes are pending sets profileChanged, which confounds the window.
         */
        private long profileEpoch;
        private boolean profileKnown;
        private boolean profileChanged;
        /**
         * Context from this borrower's latest sample. When telemetry is tagged, it is merged with
         * the contexts of the other active borrowers.
         */
        private long contextEpoch;
        private boolean contextKnown;
        private boolean contextCallHealthy;
        private boolean contextNetworkLimited;
        private long contextRttNs;
        private long contextBdp;
        private int contextAllowance;
        /**
         * Activity and epoch seen at the previous tagged sample; a difference now counts as a
         * membership change and restarts the comparison.
         */
        private long comparedEpoch;
        private boolean comparedActive;

        private Borrower(NearbyMemoryBudget.Ticket credit) {
            this.credit = credit;
        }

        /**
         * Rejects with RejectedExecutionException when the borrower is closed or when job credit
         * or a worker cannot be obtained.
         */
        @Override
        public void execute(Runnable task) {
            enqueue(this, task);
        }

        /**
         * Marks the borrower closed and returns its still-queued tasks in queue order; a second
         * call returns an empty list.
         */
        public List shutdownNow() {
            return releaseBorrower(this);
        }

        @Override
        public DrainHold holdDrain() {
            return acquireDrain(this);
        }

        /**
         * With the shared instance's sizes, only 192 bytes are needed while a live worker exists.
         * With none, 192 + 1,573,888 + 64 = 1,574,144 bytes are needed, which also covers starting
         * a keeper.
         */
        @Override
        public long drainAdmissionBytes() {
            synchronized (lock) {
                return findDrain() != null ? DRAIN_HOLD_BYTES
                        : add(DRAIN_HOLD_BYTES, workerBytes + WORKER_RECORD_OVERHEAD_BYTES);
            }
        }

        /**
         * Returns the single pool-wide view, so the reported capacity is shared by every borrower
         * rather than kept per owner.
         */
        public QueueView getQueue() {
            return queueView;
        }

        public int getPoolSize() {
            return NearbyAdaptiveIo.this.getPoolSize();
        }

        public String metrics() {
            return NearbyAdaptiveIo.this.metrics();
        }

        /** Credits useful bytes to this borrower under the given profile epoch. */
        void recordUseful(long usefulBytes, long profileEpoch) {
            NearbyAdaptiveIo.this.recordUseful(this, usefulBytes, profileEpoch);
        }

        /** Samples the pool using the backlog and waits observed since the previous window. */
        AdaptiveBulkConcurrency.Decision sampleUsefulObserved(long contextEpoch, long nanos,
                boolean callHealthy, long flowRttNs, long flowBdp, int allowedThreads) {
            // networkLimited is passed as false because the last argument, capturePriorHold, makes
            // sampleUseful recompute it from the window's busy time and backlog.
            return NearbyAdaptiveIo.this.sampleUseful(this, contextEpoch, nanos, callHealthy, false,
                    flowRttNs, flowBdp, allowedThreads, true);
        }
    }

    /**
     * Executor that can reserve a drain worker; a DrainTask is accepted only while its owner holds
     * at least one DrainHold.
     */
    public interface DrainOwner extends Executor {
        /** Bytes needed to admit a drain hold, including a worker when none is available. */
        long drainAdmissionBytes();

        /** Keeps a drain worker available until the returned hold is closed. */
        DrainHold holdDrain();
    }

    /**
     * Task that can be queued only under an open drain hold; its job credit comes from the
     * EXECUTION category instead of GENERAL.
     */
    public interface DrainTask extends Runnable {
        /** Called outside the scheduler lock when shutdownNow reclaims a queued task without running it. */
        void discardedBeforeRun();
    }

    public final class QueueView {
        /**
         * Estimates how many more jobs fit. It takes GENERAL headroom, subtracts one worker charge
         * when no worker exists to run them, and divides by 576 bytes per job. Example: 1,000,000
         * available bytes with a live worker gives 1,736.
         */
        public int remainingCapacity() {
            synchronized (lock) {
                long available = budget.availableBytes(NearbyMemoryBudget.Category.GENERAL);
                if (findDrain() == null) {
                    available = Math.max(0, available - workerBytes - WORKER_RECORD_OVERHEAD_BYTES);
                }
                return (int) Math.min(Integer.MAX_VALUE, available / QUEUED_JOB_BYTES);
            }
        }
    }

    /**
     * Reservation returned by holdDrain. While any hold is open, the drain keeper ignores the idle
     * timeout and the owning borrower cannot be detached.
     */
    public final class DrainHold implements AutoCloseable {
        private final Borrower owner;
        private NearbyMemoryBudget.Ticket credit;

        private DrainHold(Borrower owner, NearbyMemoryBudget.Ticket credit) {
            this.owner = owner;
            this.credit = credit;
        }

        @Override
        public void close() {
            boolean changed;
            synchronized (lock) {
                // A null credit means the hold was already closed, so a repeated close changes
                // nothing.
                if (credit == null) return;
                credit.close();
                credit = null;
                owner.holds--;
                drainHolds--;
                // When the last hold closes, the keeper's drain startup admission is handed back
                // to the budget so the keeper no longer counts as an execution drain.
                if (drainHolds == 0 && drainKeeper != null && drainKeeper.executionDrain) {
                    if (budget.tryReturnDrainStartup(drainKeeper.credit)) {
                        drainKeeper.executionDrain = false;
                        changed = true;
                    } else {
                        // The startup credit could not be returned; let the worker retire instead.
                        drainKeeper.retiring = true;
                        changed = false;
                    }
                } else {
                    changed = false;
                }
                // Closing may have removed the last thing keeping a closed owner or an empty pool
                // alive, so both are detached here and their tickets closed.
                Ticket detached = detachClosedBorrower(owner);
                if (detached != null) detached.close();
                detached = detachIdlePool();
                if (detached != null) detached.close();
                // Wakes the keeper, which may be in an untimed wait while holds were open, so it
                // can re-check whether to retire.
                lock.notifyAll();
            }
            // The budget is told about the change only after the scheduler lock is released.
            if (changed) budget.notifyDrainStartupChanged();
        }
    }

    /**
     * The holder class is initialised on the first call, so the JVM's class initialisation rules
     * create the shared pool lazily and exactly once.
     */
    public static NearbyAdaptiveIo shared() {
        return Shared.INSTANCE;
    }

    private static abstract class Shared {
        /**
         * Shared sizing: a CPU allowance of twice the available processors (at least 2), 1 MiB
         * worker stacks, 512 KiB transition overhead and a 30 second idle timeout. That gives
         * 1,573,888 bytes per worker before the 64 byte record.
         */
        static final NearbyAdaptiveIo INSTANCE = new NearbyAdaptiveIo(NearbyMemoryBudget.process(),
                () -> (int) Math.min(Integer.MAX_VALUE,
                        Math.max(1, Runtime.getRuntime().availableProcessors()) * 2L),
                1 << 20, 512 << 10, 30_000_000_000L);
    }

    /**
     * JOB_OVERHEAD_BYTES is charged per queued job. QUEUED_JOB_BYTES only sizes remainingCapacity
     * and the metrics estimate. HOLD_RECORD_BYTES also appears only in metrics, while a hold
     * itself charges DRAIN_HOLD_BYTES.
     */
    private static final long JOB_OVERHEAD_BYTES = 512;
    private static final long QUEUED_JOB_BYTES = 576;
    private static final long BORROWER_OVERHEAD_BYTES = 384;
    private static final long POOL_OVERHEAD_BYTES = 1152;
    private static final long WORKER_OVERHEAD_BYTES = 1024;
    private static final long DRAIN_HOLD_BYTES = 192;
    private static final long HOLD_RECORD_BYTES = 256;
    private static final long WORKER_RECORD_OVERHEAD_BYTES = 64;

    private final NearbyMemoryBudget budget;
    /**
     * Read on every allowedWorkers call, so a change takes effect at the next worker start or
     * observation; a negative value counts as zero.
     */
    private final IntSupplier cpuAllowance;
    private final long stackBytes;
    /**
     * Charge per worker ticket: stack plus transition overhead plus WORKER_OVERHEAD_BYTES.
     * allowedWorkers adds the 64 byte record on top when dividing.
     */
    private final long workerBytes;
    /**
     * How long an idle worker waits for a job before leaving, unless it is the keeper with open
     * holds.
     */
    private final long idleNs;
    private final WorkerFactory workerFactory;
    /**
     * Guards every mutable field below and is also the monitor that idle workers wait on.
     */
    private final Object lock = new Object();
    /**
     * One controller serves all borrowers; releaseBorrower resets it when the last one closes.
     */
    private final AdaptiveBulkConcurrency controller = new AdaptiveBulkConcurrency();
    private final QueueView queueView = new QueueView();

    /**
     * CONTROL ticket held while the pool has any borrower, worker or queued job. The first borrow
     * takes it and detachIdlePool releases it.
     */
    private NearbyMemoryBudget.Ticket poolCredit;
    /**
     * Singly linked, newest first; closed borrowers stay linked until they have no active jobs or
     * holds.
     */
    private Borrower borrowers;
    /**
     * Counts only open borrowers, so it can reach zero while closed ones are still linked.
     */
    private int borrowerCount;
    /**
     * Newest first. workerCount includes leaving workers until their run loop unlinks them.
     */
    private Worker workers;
    private int workerCount;
    /**
     * FIFO of jobs from all borrowers, doubly linked so releaseBorrower can unlink entries from
     * the middle.
     */
    private Job first;
    private Job last;
    private int queued;
    private int active;
    private long sequence;
    /**
     * Target worker count. It drops to zero only after the last borrower closes and is raised back
     * to one by borrow or by ordinary work.
     */
    private int configured = 1;
    /**
     * Affordable worker count computed at the last observation; apply never configures more than
     * this.
     */
    private int lastAllowed;
    private boolean pendingUntyped;
    /**
     * Set by the first recordUseful. From then on, samples merge per-borrower contexts until the
     * last borrower closes.
     */
    private boolean taggedTelemetry;
    private int comparedContributors;
    /**
     * Epoch handed to the controller when telemetry is tagged. It is bumped whenever contributors
     * or their profiles change, so the controller sees a new epoch for the following windows.
     */
    private long comparisonGeneration = 1L;
    /**
     * Counts windows with a profile change and coalesced samples answered with HOLD, for metrics.
     */
    private long confoundedWindows;
    private long coalescedSamples;
    private AdaptiveBulkConcurrency.Reason reason = AdaptiveBulkConcurrency.Reason.BASELINE;
    private long lastSampleNs;
    private boolean sampleStarted;
    private long pendingUsefulBytes;
    private long usefulBytes;
    private int drainHolds;
    /**
     * Worker kept alive for drain holds; findDrain picks a replacement whenever it leaves.
     */
    private Worker drainKeeper;
    /**
     * Start of the current busy period, or -1 while no job is active.
     */
    private long busyStartedNs = -1L;
    /**
     * Per-window values, reset when a sample closes the window; the last* fields keep the closed
     * window's values for metrics.
     */
    private long intervalBusyNs;
    private long intervalQueueWaitMax;
    private long intervalSojournMax;
    private long intervalBacklogPeak;
    private long lastObservedBusyNs;
    private long lastObservedBacklog;
    private long lastQueueWaitMax;
    private long lastSojournMax;
    private long profileMembershipResets;
    private long submitted;
    private long completed;
    private long cancelled;
    private long failed;
    private long startRefused;

    /**
     * Uses plain threads created with the requested stack size.
     */
    NearbyAdaptiveIo(NearbyMemoryBudget budget, IntSupplier cpuAllowance, long workerStackBytes,
            long transitionOverheadBytes, long idleNs) {
        this(budget, cpuAllowance, workerStackBytes, transitionOverheadBytes, idleNs,
                (task, name, stack) -> new Thread(null, task, name, stack));
    }

    interface WorkerFactory {
        Thread create(Runnable task, String name, long stackBytes);
    }

    /**
     * Rejects missing collaborators, non-positive sizes or timeouts, and sizes whose sum with the
     * fixed overheads could overflow a long, so workerBytes and workerBytes() stay exact.
     */
    NearbyAdaptiveIo(NearbyMemoryBudget budget, IntSupplier cpuAllowance, long workerStackBytes,
            long transitionOverheadBytes, long idleNs, WorkerFactory workerFactory) {
        if (budget == null || cpuAllowance == null || workerFactory == null ||
                workerStackBytes <= 0 || transitionOverheadBytes < 0 || idleNs <= 0 ||
                transitionOverheadBytes > Long.MAX_VALUE - WORKER_OVERHEAD_BYTES - WORKER_RECORD_OVERHEAD_BYTES ||
                workerStackBytes > Long.MAX_VALUE - WORKER_OVERHEAD_BYTES - WORKER_RECORD_OVERHEAD_BYTES
                        - transitionOverheadBytes) {
            throw new IllegalArgumentException("bulk executor resources");
        }
        this.budget = budget;
        this.cpuAllowance = cpuAllowance;
        this.stackBytes = workerStackBytes;
        this.workerFactory = workerFactory;
        this.workerBytes = workerStackBytes + transitionOverheadBytes + WORKER_OVERHEAD_BYTES;
        this.idleNs = idleNs;
    }

    /**
     * Takes the pool ticket on first use and one borrower ticket per call; if either is refused,
     * RejectedExecutionException is thrown. poolCreated is cleared only on success, and record
     * only once the Borrower owns it. So the finally block returns a pool ticket taken by this
     * call if the borrower ticket fails, and never closes a ticket still in use.
     */
    public Borrower borrow() {
        synchronized (lock) {
            boolean poolCreated = false;
            Ticket record = null;
            try {
                if (poolCredit == null) {
                    poolCredit = budget.tryAcquire(POOL_OVERHEAD_BYTES,
                            NearbyMemoryBudget.Category.CONTROL);
                    if (poolCredit == null) throw rejected("bulk owner metadata");
                    poolCreated = true;
                }
                record = budget.tryAcquire(BORROWER_OVERHEAD_BYTES,
                        NearbyMemoryBudget.Category.CONTROL);
                if (record == null) throw rejected("bulk borrower metadata");
                Borrower borrower = new Borrower(record);
                record = null;
                borrower.next = borrowers;
                borrowers = borrower;
                borrowerCount++;
                // A pool left without owners has target zero until a new owner appears.
                if (configured == 0) configured = 1;
                poolCreated = false;
                return borrower;
            } finally {
                if (record != null) record.close();
                if (poolCreated) {
                    Ticket unused = poolCredit;
                    poolCredit = null;
                    unused.close();
                }
            }
        }
    }

    /**
     * Takes a 192 byte GENERAL ticket and makes sure a drain keeper exists, starting a worker if
     * none is available. The budget may refuse to admit the keeper as an execution drain, and the
     * hold is still returned. credit is nulled once the hold owns it, so the finally block closes
     * it only when an exception left it unowned.
     */
    private DrainHold acquireDrain(Borrower owner) {
        boolean changed = false;
        Ticket credit = null;
        try {
            synchronized (lock) {
                if (owner.closed) throw rejected("bulk borrower closed");
                credit = budget.tryAcquire(DRAIN_HOLD_BYTES, NearbyMemoryBudget.Category.GENERAL);
                if (credit == null) throw rejected("bulk drain hold resource credit");
                drainKeeper = findDrain();
                // When findDrain returns null, startWorker installs the new worker as drainKeeper,
                // so drainKeeper is non-null past this check.
                if (drainKeeper == null && !startWorker()) {
                    throw rejected("bulk drain worker resource credit");
                }
                DrainHold hold = new DrainHold(owner, credit);
                owner.holds++;
                drainHolds++;
                if (!drainKeeper.executionDrain) {
                    if (budget.tryAdmitDrainStartup(drainKeeper.credit)) {
                        drainKeeper.executionDrain = true;
                        changed = true;
                    }
                }
                credit = null;
                return hold;
            }
        } finally {
            if (credit != null) credit.close();
            if (changed) budget.notifyDrainStartupChanged();
        }
    }

    /**
     * Steps run in a fixed order: checks, job ticket, drain keeper, return of a stale
     * execution-drain admission, worker start-up, and only then linking the job. A rejection at
     * any step therefore leaves the queue unchanged, and the finally block returns the job ticket.
     */
    private void enqueue(Borrower owner, Runnable task) {
        Ticket jobCredit = null;
        boolean changed = false;
        if (task == null) throw new NullPointerException("bulk task");
        try {
            synchronized (lock) {
                if (owner.closed) throw rejected("bulk borrower closed");
                boolean drain = task instanceof DrainTask;
                if (drain && owner.holds == 0) {
                    throw rejected("bulk drain task without admitted owner hold");
                }
                jobCredit = budget.tryAcquire(JOB_OVERHEAD_BYTES,
                        drain ? NearbyMemoryBudget.Category.EXECUTION :
                                NearbyMemoryBudget.Category.GENERAL);
                if (jobCredit == null) throw rejected("bulk queue resource credit");
                drainKeeper = findDrain();
                if (drainKeeper == null && !startWorker()) {
                    throw rejected("bulk drain worker resource credit");
                }
                // A keeper still admitted as an execution drain after all holds closed gives that
                // admission back before ordinary work is queued; if the budget refuses, the task
                // is rejected.
                if (drainKeeper.executionDrain && drainHolds == 0) {
                    if (!budget.tryReturnDrainStartup(drainKeeper.credit)) {
                        throw rejected("bulk drain worker returning");
                    }
                    drainKeeper.executionDrain = false;
                    changed = true;
                }
                // Ordinary work brings a pool with a zero target back to one worker.
                if (configured < 1 && !drain) configured = 1;
                // Clearing the keeper's retiring flag stops it from leaving the next time the
                // queue empties.
                if (configured > 0 && !drainKeeper.leaving) drainKeeper.retiring = false;
                // Start workers up to the configured target before the job becomes visible.
                int affordable = allowedWorkers(Integer.MAX_VALUE);
                // The loop can stop early when startWorker is refused; the job is still queued for
                // the existing workers.
                while (nonleavingCount() < configured && nonleavingCount() < affordable &&
                        startWorker()) {
                }
                Job job = new Job(owner, task, jobCredit, System.nanoTime());
                jobCredit = null;
                job.previous = last;
                if (last == null) first = job; else last.next = job;
                last = job;
                queued++;
                owner.queuedJobs++;
                // The peak counts queued plus running jobs; for example, 3 queued and 2 active
                // after this append gives 5.
                intervalBacklogPeak = Math.max(intervalBacklogPeak, queued + (long) active);
                submitted = add(submitted, 1);
                lock.notifyAll();
            }
        } finally {
            if (jobCredit != null) jobCredit.close();
            if (changed) budget.notifyDrainStartupChanged();
        }
    }

    /**
     * Runs with the lock held. It refuses when the worker count, including leaving workers,
     * already reaches the affordable total, or when the GENERAL ticket is refused; each refusal is
     * counted in startRefused.
     */
    private boolean startWorker() {
        if (workerCount >= allowedWorkers(Integer.MAX_VALUE)) {
            startRefused = add(startRefused, 1);
            return false;
        }
        Ticket credit = budget.tryAcquire(workerBytes, NearbyMemoryBudget.Category.GENERAL);
        if (credit == null) {
            startRefused = add(startRefused, 1);
            return false;
        }
        Worker worker = null;
        try {
            // The worker is linked before its thread starts. If start throws, it is unlinked, the
            // keeper role is reassigned and the ticket closed; if construction throws, only the
            // ticket is closed.
            worker = new Worker(credit);
            worker.next = workers;
            workers = worker;
            workerCount++;
            if (drainKeeper == null) drainKeeper = worker;
            worker.thread.start();
            return true;
        } catch (RuntimeException | Error e) {
            if (worker != null) {
                removeWorker(worker);
                if (drainKeeper == worker) drainKeeper = findDrain();
            }
            credit.close();
            startRefused = add(startRefused, 1);
            return false;
        }
    }

    /**
     * Unlinks target and decrements workerCount; does nothing when target is not in the list.
     */
    private void removeWorker(Worker target) {
        Worker previous = null;
        for (Worker worker = workers; worker != null;) {
            if (worker == target) {
                Worker next = worker.next;
                if (previous == null) workers = next; else previous.next = next;
                worker.next = null;
                workerCount--;
                return;
            }
            previous = worker;
            worker = worker.next;
        }
    }

    /**
     * Prefers a non-leaving worker already admitted as an execution drain, so that admission stays
     * with its keeper. Otherwise it returns the newest non-leaving worker, or null when there is
     * none.
     */
    private Worker findDrain() {
        for (Worker worker = workers; worker != null; worker = worker.next) {
            if (!worker.leaving && worker.executionDrain) return worker;
        }
        for (Worker worker = workers; worker != null; worker = worker.next) {
            if (!worker.leaving) return worker;
        }
        return null;
    }

    /**
     * Retiring workers still count until they actually leave.
     */
    private int nonleavingCount() {
        int count = 0;
        for (Worker worker = workers; worker != null; worker = worker.next) {
            if (!worker.leaving) count++;
        }
        return count;
    }

    /**
     * Queue entry. Its credit is released when the job finishes or is cancelled, and queuedNs is
     * the start point for both queue wait and sojourn.
     */
    private static final class Job {
        final Borrower owner;
        final Runnable original;
        final Ticket credit;
        final long queuedNs;
        Job previous;
        Job next;

        Job(Borrower owner, Runnable original, Ticket credit, long queuedNs) {
            this.owner = owner;
            this.original = original;
            this.credit = credit;
            this.queuedNs = queuedNs;
        }
    }

    /**
     * retiring asks the worker to exit at its next check. leaving means it has committed to exit,
     * so findDrain and nonleavingCount ignore it. executionDrain means its ticket holds the
     * budget's drain startup admission.
     */
    private final class Worker implements Runnable {
        private final Ticket credit;
        private final Thread thread;
        private Worker next;
        private boolean retiring;
        private boolean leaving;
        private boolean executionDrain;

        /**
         * Runs under the lock from startWorker, which guards sequence; daemon threads do not keep
         * the JVM alive.
         */
        Worker(Ticket credit) {
            this.credit = credit;
            this.thread = workerFactory.create(this,
                    "nearby-bulk-io-" + ++sequence, stackBytes);
            if (thread == null) throw new IllegalStateException("null bulk worker");
            thread.setDaemon(true);
        }

        /**
         * Runs with the lock held and hands the keeper role to another worker before this one
         * exits.
         */
        private void leave() {
            leaving = true;
            if (drainKeeper == this) drainKeeper = findDrain();
            lock.notifyAll();
        }

        /**
         * Each pass waits for work and takes the head job under the lock, runs it outside the
         * lock, then records statistics under the lock again.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    Job job;
                    synchronized (lock) {
                        // loopStart is taken once per pass, so wakeups that find no work do not
                        // extend the idle timeout.
                        long loopStart = System.nanoTime();
                        while (first == null) {
                            // With nothing queued, a retiring worker, or any worker once no
                            // borrowers remain, exits at once unless it is the keeper with open
                            // holds.
                            if ((retiring || borrowerCount == 0) &&
                                    (this != drainKeeper || drainHolds <= 0)) {
                                leave();
                                return;
                            }
                            long elapsed = System.nanoTime() - loopStart;
                            long left = idleNs - elapsed;
                            if (left <= 0) {
                                if (this == drainKeeper && drainHolds > 0) {
                                    try {
                                        // The drain keeper stays alive while drain holds are open.
                                        lock.wait();
                                    } catch (InterruptedException ignored) {
                                    }
                                    continue;
                                }
                                leave();
                                return;
                            }
                            try {
                                // Rounds the remaining nanoseconds up to whole milliseconds, at
                                // least 1: 1,500,000 ns left waits 2 ms, and 1 ns waits 1 ms.
                                lock.wait(Math.max(1L,
                                        Math.min(Integer.MAX_VALUE, (left - 1) / 1_000_000 + 1)));
                            } catch (InterruptedException ignored) {
                            }
                        }
                        // A retiring worker other than the keeper leaves instead of taking the
                        // job, leaving it to the remaining workers.
                        if (retiring && this != drainKeeper) {
                            leave();
                            return;
                        }
                        job = first;
                        unlink(job);
                        intervalQueueWaitMax = Math.max(intervalQueueWaitMax,
                                Math.max(0L, System.nanoTime() - job.queuedNs));
                        // Busy time accrues per busy period, from the first active job until the
                        // last one finishes, not per job.
                        if (active++ == 0) busyStartedNs = System.nanoTime();
                        job.owner.activeJobs++;
                    }
                    try {
                        job.original.run();
                    } catch (Throwable e) {
                        synchronized (lock) {
                            failed = add(failed, 1);
                        }
                        System.err.println("Nearby bulk task failed: " + e.getClass().getSimpleName());
                    } finally {
                        synchronized (lock) {
                            intervalSojournMax = Math.max(intervalSojournMax,
                                    Math.max(0L, System.nanoTime() - job.queuedNs));
                            job.credit.close();
                            if (--active == 0) {
                                intervalBusyNs = add(intervalBusyNs,
                                        Math.max(0L, System.nanoTime() - busyStartedNs));
                                busyStartedNs = -1L;
                            }
                            completed = add(completed, 1);
                            job.owner.activeJobs--;
                            // The owner may have been closed while its job ran, in which case this
                            // finishes detaching it.
                            Ticket detached = detachClosedBorrower(job.owner);
                            if (detached != null) detached.close();
                            lock.notifyAll();
                        }
                    }
                }
            } finally {
                // Runs on every exit path, including an error escaping the loop, so the worker's
                // ticket is returned, and the pool ticket too when nothing else remains.
                synchronized (lock) {
                    leaving = true;
                    if (drainKeeper == this) drainKeeper = findDrain();
                    credit.close();
                    removeWorker(this);
                    Ticket detached = detachIdlePool();
                    if (detached != null) detached.close();
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Runs with the lock held; removes the job in constant time and keeps the global and per-owner
     * queued counts in step.
     */
    private void unlink(Job job) {
        Job previous = job.previous;
        Job next = job.next;
        if (previous == null) first = next; else previous.next = next;
        if (next == null) last = previous; else next.previous = previous;
        job.previous = null;
        job.next = null;
        queued--;
        job.owner.queuedJobs--;
    }

    /** Cancels this borrower's queued jobs and returns them; running jobs are left to finish. */
    private List releaseBorrower(Borrower owner) {
        ArrayList list = new ArrayList();
        synchronized (lock) {
            // An already closed borrower returns an empty list, so repeated calls cancel nothing
            // twice.
            if (owner.closed) return list;
            owner.closed = true;
            borrowerCount--;
            for (Job job = first; job != null;) {
                Job next = job.next;
                if (job.owner == owner) {
                    list.add(job.original);
                    job.credit.close();
                    unlink(job);
                    cancelled = add(cancelled, 1);
                }
                job = next;
            }
            // The borrower ticket is returned now only if none of its jobs is running and no hold
            // is open; otherwise the last finishing job or closing hold returns it.
            Ticket detached = detachClosedBorrower(owner);
            if (detached != null) detached.close();
            if (borrowerCount == 0) {
                configured = 0;
                // No owners remain: retire every worker and reset the sampling state.
                for (Worker worker = workers; worker != null; worker = worker.next) worker.retiring = true;
                controller.reset();
                sampleStarted = false;
                pendingUsefulBytes = 0;
                lastSampleNs = 0;
                pendingUntyped = false;
                taggedTelemetry = false;
                comparedContributors = 0;
                reason = AdaptiveBulkConcurrency.Reason.IDLE;
            }
            // With workers still present, the pool ticket stays until the last retiring worker
            // exits and detaches it.
            detached = detachIdlePool();
            if (detached != null) detached.close();
            lock.notifyAll();
        }
        // Callbacks run outside the lock. A RuntimeException is counted as a failure and does not
        // stop the remaining callbacks, while an Error propagates.
        for (Object item : list) {
            Runnable task = (Runnable) item;
            if (task instanceof DrainTask) {
                try {
                    ((DrainTask) task).discardedBeforeRun();
                } catch (RuntimeException ignored) {
                    synchronized (lock) {
                        failed = add(failed, 1);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the ticket for the caller to close, or null while the borrower is open, has running
     * jobs, holds a drain or is already detached.
     */
    private Ticket detachClosedBorrower(Borrower owner) {
        if (!owner.closed || owner.activeJobs != 0 || owner.holds != 0 ||
                owner.credit == null) return null;
        Borrower previous = null;
        Borrower current = borrowers;
        while (current != null) {
            if (current == owner) {
                if (previous == null) borrowers = current.next;
                else previous.next = current.next;
                current.next = null;
                break;
            }
            previous = current;
            current = current.next;
        }
        Ticket credit = owner.credit;
        owner.credit = null;
        return credit;
    }

    /**
     * Returns null if any borrower, worker or queued job remains, or if the ticket was already
     * detached.
     */
    private Ticket detachIdlePool() {
        if (borrowers != null || workerCount != 0 || queued != 0) return null;
        Ticket credit = poolCredit;
        poolCredit = null;
        return credit;
    }

    /**
     * Counts the tickets of current workers as spendable, so the result is the total affordable
     * count, not the number of extra workers. Example with the shared sizes: worker tickets
     * reporting 3,000,000 bytes, 2,000,000 of headroom and 500,000 of debt leave 4,500,000, and
     * 4,500,000 / 1,573,952 gives 2. That is then limited by the CPU allowance and by requested.
     */
    private int allowedWorkers(int requested) {
        if (requested <= 0) return 0;
        long workerReserved = 0;
        // Credit already charged by live workers counts toward the affordable total.
        for (Worker worker = workers; worker != null; worker = worker.next) {
            workerReserved = add(workerReserved, worker.credit.chargedBytes());
        }
        NearbyMemoryBudget.Snapshot snapshot = budget.snapshot();
        // Outstanding debt is subtracted before dividing by the per-worker charge.
        long debt = Math.max(snapshot.debtBytes, snapshot.producerDebtBytes);
        long globalHeadroom = budget.availableBytes(NearbyMemoryBudget.Category.GENERAL);
        long available = add(workerReserved, globalHeadroom);
        available = Math.max(0, available - Math.min(available, debt));
        long byMemory = available / (workerBytes + WORKER_RECORD_OVERHEAD_BYTES);
        return (int) Math.max(0, Math.min(requested, Math.min(
                Math.max(0, cpuAllowance.getAsInt()), Math.min(Integer.MAX_VALUE, byMemory))));
    }

    /**
     * Clamps the target to lastAllowed, then walks workers newest first: the first non-leaving
     * ones that fit the target keep running and the rest are marked retiring. A worker still
     * admitted as an execution drain without holds is marked retiring. Example: target 2 with an
     * active keeper leaves one slot, so of two other workers the newer stays and the older
     * retires. Missing workers are then started, and all workers are woken so idle retiring ones
     * can exit.
     */
    private void apply(int desired) {
        configured = Math.max(0, Math.min(desired, lastAllowed));
        int remaining = configured;
        drainKeeper = findDrain();
        // An active drain keeper takes one slot of the target.
        if (drainKeeper != null && drainKeeper.executionDrain && drainHolds > 0) {
            // With a target of zero the keeper is marked retiring, but it still stays while holds
            // are open.
            drainKeeper.retiring = remaining <= 0;
            if (remaining > 0) remaining--;
        }
        for (Worker worker = workers; worker != null; worker = worker.next) {
            if (worker.leaving || (worker == drainKeeper && worker.executionDrain && drainHolds > 0)) continue;
            boolean execution = worker.executionDrain && drainHolds == 0;
            worker.retiring = remaining <= 0 || execution;
            remaining--;
        }
        while (nonleavingCount() < configured && startWorker()) {
        }
        lock.notifyAll();
    }

    /**
     * Called directly or from sampleUseful with the lock already held, which Java monitors allow.
     * It replaces the sample's thread count and allowance with the pool's applied and affordable
     * counts and takes the larger of the reported and actual backlog and queue age. It then
     * applies the controller's target.
     */
    AdaptiveBulkConcurrency.Decision observeUseful(AdaptiveBulkConcurrency.Sample sample) {
        if (sample == null) throw new IllegalArgumentException("sample");
        synchronized (lock) {
            lastAllowed = allowedWorkers(sample.allowedThreads);
            long oldestWaitAge = first == null ? 0L :
                    Math.max(0L, System.nanoTime() - first.queuedNs);
            AdaptiveBulkConcurrency.Sample observed = new AdaptiveBulkConcurrency.Sample(
                    sample.epoch, appliedCount(), lastAllowed, sample.usefulBytes, sample.durationNs,
                    Math.max(sample.backlog, queued + (long) active),
                    Math.max(sample.queueAgeNs, oldestWaitAge), sample.latencyBoundNs,
                    sample.callHealthy, sample.networkLimited,
                    sample.rttNs, sample.bdpBytes, sample.nowNs);
            AdaptiveBulkConcurrency.Decision decision = controller.onSample(observed);
            reason = decision.reason;
            apply(decision.desiredThreads);
            return decision;
        }
    }

    /**
     * Uses saturating adds for the per-borrower, lifetime and pool-wide totals; the first call
     * switches sampling to tagged telemetry.
     */
    private void recordUseful(Borrower owner, long bytes, long epoch) {
        if (bytes < 0) throw new IllegalArgumentException("useful bytes");
        synchronized (lock) {
            taggedTelemetry = true;
            if (owner.pendingUsefulBytes > 0 && owner.profileKnown && owner.profileEpoch != epoch) {
                owner.profileChanged = true;
            }
            owner.profileKnown = true;
            owner.profileEpoch = epoch;
            owner.pendingUsefulBytes = add(owner.pendingUsefulBytes, bytes);
            usefulBytes = add(usefulBytes, bytes);
            pendingUsefulBytes = add(pendingUsefulBytes, bytes);
        }
    }

    /**
     * Merges the caller's context with the pool's own observations for the window since the last
     * closed sample, then gets a target through observeUseful. Windows shorter than a second are
     * coalesced, and a profile or membership change bumps the comparison generation. Closing a
     * window resets the per-window maxima and pending byte counts.
     */
    private AdaptiveBulkConcurrency.Decision sampleUseful(Borrower caller, long epoch, long nanos,
            boolean callHealthy, boolean networkLimited, long rttNs, long bdpBytes, int allowed,
            boolean capturePriorHold) {
        synchronized (lock) {
            if (nanos < 0 || rttNs < 0 || bdpBytes < 0 || allowed < 0) {
                throw new IllegalArgumentException("sample resources/clock");
            }
            // A clock reading earlier than the last window returns INVALID_WINDOW with the current
            // target and leaves all state unchanged.
            if (sampleStarted && lastSampleNs > nanos) {
                reason = AdaptiveBulkConcurrency.Reason.INVALID_WINDOW;
                return new AdaptiveBulkConcurrency.Decision(configured, reason,
                        controller.probing(), false);
            }
            // The first sample only opens a window, so it reports zero duration and zero bytes.
            long duration = sampleStarted ? nanos - lastSampleNs : 0;
            long durationBytes = sampleStarted ? pendingUsefulBytes : 0;
            long currentTime = System.nanoTime();
            long currentBusy = intervalBusyNs;
            // Adds the still-running busy period so busy time is current at the moment of
            // sampling.
            if (active > 0) {
                currentBusy = add(currentBusy, Math.max(0L, currentTime - busyStartedNs));
            }
            long observedBacklog = capturePriorHold
                    ? Math.max(intervalBacklogPeak, queued + (long) active)
                    : queued + (long) active;
            long observedQueueWait = capturePriorHold ? intervalQueueWaitMax : 0L;
            long observedSojourn = capturePriorHold ? intervalSojournMax : 0L;
            // With capturePriorHold, the window counts as network limited when the pool did no
            // work or had no backlog, overriding the argument.
            if (capturePriorHold) networkLimited = currentBusy == 0 || observedBacklog == 0;
            // Stores the caller's context for the merge below; pending bytes under another epoch
            // mark its profile as changed.
            if (caller != null) {
                if (caller.pendingUsefulBytes > 0 && caller.profileKnown &&
                        caller.profileEpoch != epoch) caller.profileChanged = true;
                caller.contextKnown = true;
                caller.profileKnown = true;
                caller.contextCallHealthy = callHealthy;
                caller.contextNetworkLimited = networkLimited;
                caller.contextRttNs = rttNs;
                caller.contextBdp = bdpBytes;
                caller.contextAllowance = allowed;
                caller.contextEpoch = epoch;
                caller.profileEpoch = epoch;
            }
            // Samples less than a second after the previous window are coalesced into it.
            boolean coalesced = capturePriorHold && sampleStarted && duration < 1_000_000_000L;
            boolean contextHealthy = callHealthy;
            // A healthy coalesced sample whose allowance is not below the target returns HOLD
            // without touching any window state.
            if (coalesced && contextHealthy && allowed >= configured) {
                coalescedSamples = add(coalescedSamples, 1);
                return new AdaptiveBulkConcurrency.Decision(configured,
                        AdaptiveBulkConcurrency.Reason.HOLD, controller.probing(), false);
            }
            // A window closes on the first sample or when time has moved forward; equal timestamps
            // without coalescing neither close nor reset it.
            boolean close = !coalesced && (!sampleStarted || duration > 0);
            if (taggedTelemetry) {
                boolean profileChanged = pendingUntyped;
                int contributors = 0;
                boolean comparableMembership = false;
                boolean contextNetwork = true;
                long contextRtt = 0;
                long contextBdp = 0;
                // A borrower is active if it has pending bytes, running or queued jobs, or open
                // holds.
                for (Borrower other = borrowers; other != null; other = other.next) {
                    boolean currentlyActive = other.pendingUsefulBytes > 0 || other.activeJobs > 0 ||
                            other.queuedJobs > 0 || other.holds > 0;
                    if (other.comparedActive != currentlyActive ||
                            (currentlyActive && other.comparedEpoch != other.profileEpoch)) {
                        comparableMembership = true;
                    }
                    other.comparedActive = currentlyActive;
                    other.comparedEpoch = other.profileEpoch;
                    if (currentlyActive) {
                        contributors++;
                        // An active owner without a fresh context for its current profile confounds the window.
                        if (!other.profileKnown || !other.contextKnown ||
                                other.contextEpoch != other.profileEpoch || other.profileChanged) {
                            profileChanged = true;
                        }
                        // Only borrowers with a stored context narrow the combined view: health is
                        // ANDed, the allowance takes the minimum, RTT the maximum and BDP the sum.
                        if (other.contextKnown) {
                            contextHealthy &= other.contextCallHealthy;
                            // The window counts as network limited only if every known owner reports it.
                            contextNetwork &= other.contextNetworkLimited;
                            allowed = Math.min(allowed, other.contextAllowance);
                            contextRtt = Math.max(contextRtt, other.contextRttNs);
                            contextBdp = add(contextBdp, other.contextBdp);
                        }
                    }
                    if (close) {
                        other.pendingUsefulBytes = 0;
                        other.profileChanged = false;
                    }
                }
                // The net effect is an OR: the flag ends true when a borrower's activity or epoch
                // changed, or when the contributor count differs.
                if (comparableMembership != (comparedContributors != contributors)) {
                    // A change in the number of contributors also resets the comparison.
                    comparableMembership = true;
                }
                comparedContributors = contributors;
                if (comparableMembership) {
                    comparisonGeneration = add(comparisonGeneration, 1);
                    profileMembershipResets = add(profileMembershipResets, 1);
                }
                if (profileChanged) {
                    comparisonGeneration = add(comparisonGeneration, 1);
                    confoundedWindows = add(confoundedWindows, 1);
                }
                // The controller receives comparisonGeneration instead of the caller's epoch, so
                // every bump presents it with a new epoch.
                epoch = comparisonGeneration;
                // With no borrower context known, contextNetwork stays true, so the window counts
                // as network limited.
                networkLimited = networkLimited || profileChanged || contributors == 0 || contextNetwork;
                rttNs = Math.max(rttNs, contextRtt);
                bdpBytes = Math.max(bdpBytes, contextBdp);
            }
            // Closing saves the window's observations for metrics and starts the next window from
            // the current backlog. If jobs are running, busy time restarts from now.
            if (close) {
                pendingUsefulBytes = 0;
                pendingUntyped = false;
                lastSampleNs = nanos;
                sampleStarted = true;
                // Without tagged telemetry the borrower loop above did not run, so per-borrower
                // pending bytes are cleared here.
                if (!taggedTelemetry) {
                    for (Borrower other = borrowers; other != null; other = other.next) {
                        other.pendingUsefulBytes = 0;
                        other.profileChanged = false;
                    }
                }
                lastObservedBusyNs = currentBusy;
                lastObservedBacklog = observedBacklog;
                lastQueueWaitMax = observedQueueWait;
                lastSojournMax = observedSojourn;
                intervalSojournMax = 0;
                intervalQueueWaitMax = 0;
                intervalBacklogPeak = queued + (long) active;
                intervalBusyNs = 0;
                if (active > 0) busyStartedNs = currentTime;
            }
            // Coalesced samples carry zero bytes and zero duration. The window's maximum sojourn
            // goes in the position that observeUseful passes on as the latency bound.
            AdaptiveBulkConcurrency.Sample adaptiveSample =
                    new AdaptiveBulkConcurrency.Sample(epoch, appliedCount(), allowed,
                            coalesced ? 0 : durationBytes,
                            coalesced ? 0 : duration, observedBacklog, observedQueueWait,
                            observedSojourn, contextHealthy, networkLimited,
                            rttNs, bdpBytes, nanos);
            AdaptiveBulkConcurrency.Decision first = observeUseful(adaptiveSample);
            // Only a coalesced sample that came back PROFILE_CHANGED and is unhealthy, or whose
            // allowance is below the target, is observed a second time with the same values.
            if (!coalesced || first.reason != AdaptiveBulkConcurrency.Reason.PROFILE_CHANGED ||
                    (contextHealthy && allowed >= configured)) return first;

            // A profile change seen on a coalesced sample is observed once more.
            return observeUseful(adaptiveSample);
        }
    }

    /**
     * Includes workers that are leaving but have not yet unlinked themselves.
     */
    public int getPoolSize() {
        synchronized (lock) {
            return workerCount;
        }
    }

    /**
     * Counts workers that are marked retiring or already leaving.
     */
    private int retiringCount() {
        int count = 0;
        for (Worker worker = workers; worker != null; worker = worker.next) {
            if (worker.retiring || worker.leaving) {
                count++;
            }
        }
        return count;
    }

    /**
     * Example: configured 3 with 3 workers, none retiring, gives 3; if one is retiring, or a
     * fourth is still leaving, it gives 0.
     */
    private int appliedCount() {
        // The target counts as applied only once exactly that many workers remain and none is retiring.
        return retiringCount() == 0 && workerCount == configured ? configured : 0;
    }

    /**
     * Builds a JSON object by hand. metadata_bytes adds the pool and borrower tickets to estimates
     * of 576 bytes per queued or running job and 256 per open hold. borrowers counts only open
     * owners, while closed_owners counts closed ones not yet detached.
     */
    public String metrics() {
        synchronized (lock) {
            long queueBytes = poolCredit == null ? 0 : poolCredit.chargedBytes();
            long oldestWaitAge = first == null ? 0L :
                    Math.max(0L, System.nanoTime() - first.queuedNs);
            long workerBytesTotal = 0;
            for (Worker worker = workers; worker != null; worker = worker.next) {
                workerBytesTotal = add(workerBytesTotal, worker.credit.chargedBytes());
            }
            long borrowerBytes = 0;
            int closedOwners = 0;
            for (Borrower owner = borrowers; owner != null; owner = owner.next) {
                if (owner.credit != null) {
                    borrowerBytes = add(borrowerBytes, owner.credit.chargedBytes());
                }
                if (owner.closed) closedOwners++;
            }
            long jobBytes = multiply(queued + (long) active, QUEUED_JOB_BYTES);
            long drainBytes = multiply(drainHolds, HOLD_RECORD_BYTES);
            queueBytes = add(add(queueBytes, borrowerBytes), add(jobBytes, drainBytes));
            int actual = workerCount;
            int appliedActual = appliedCount();
            int retiring = retiringCount();
            return "{\"actual\":" + actual + ",\"applied\":" + appliedActual +
                    ",\"retiring\":" + retiring + ",\"configured\":" +
                    configured + ",\"allowed\":" + lastAllowed +
                    ",\"best\":" + controller.bestThreads() + ",\"desired\":" +
                    controller.desiredThreads() + ",\"reason\":\"" + reason +
                    "\",\"probes\":" + add(controller.probesUp, controller.probesDown) +
                    ",\"probes_up\":" + controller.probesUp +
                    ",\"probes_down\":" + controller.probesDown +
                    ",\"recalibrations\":" + controller.recalibrations +
                    ",\"worker_owned_bytes\":" + workerBytesTotal +
                    ",\"queue\":" + queued +
                    ",\"active\":" + active +
                    ",\"drain_holds\":" + drainHolds +
                    ",\"queue_age_ns\":" + oldestWaitAge +
                    ",\"metadata_bytes\":" + queueBytes +
                    ",\"borrowers\":" + borrowerCount +
                    ",\"closed_owners\":" + closedOwners +
                    ",\"borrower_owned_bytes\":" + borrowerBytes +
                    ",\"queue_owned_bytes\":" + jobBytes +
                    ",\"hold_owned_bytes\":" + drainBytes +
                    ",\"tasks\":" + submitted +
                    ",\"completed\":" + completed +
                    ",\"cancelled\":" + cancelled +
                    ",\"failed\":" + failed +
                    ",\"start_refused\":" + startRefused +
                    ",\"useful_bytes\":" + usefulBytes +
                    ",\"profile_contributors\":" + comparedContributors +
                    ",\"profile_membership_resets\":" + profileMembershipResets +
                    ",\"confounded_windows\":" + confoundedWindows +
                    ",\"observed_backlog_peak\":" + lastObservedBacklog +
                    ",\"observed_busy_ns\":" + lastObservedBusyNs +
                    ",\"coalesced_samples\":" + coalescedSamples +
                    ",\"queue_wait_max_ns\":" + lastQueueWaitMax +
                    ",\"job_sojourn_max_ns\":" + lastSojournMax +
                    ",\"latency_measure\":\"maximum_enqueue_to_job_terminal\"}";
        }
    }

    /** Per-worker charge including the worker record. */
    long workerBytes() {
        // With the shared sizes this is 1,573,952 bytes, the same divisor allowedWorkers uses.
        return add(workerBytes, WORKER_RECORD_OVERHEAD_BYTES);
    }

    /**
     * Saturates at Long.MAX_VALUE for non-negative left and positive right; the callers here pass
     * 576 or 256 as right.
     */
    private static long multiply(long left, long right) {
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    /**
     * Saturating add for non-negative right, used for counters and byte totals so they stop at
     * Long.MAX_VALUE instead of wrapping.
     */
    private static long add(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Every admission failure surfaces as RejectedExecutionException, the exception Executor
     * callers expect.
     */
    private static RejectedExecutionException rejected(String message) {
        return new RejectedExecutionException(message);
    }
}
