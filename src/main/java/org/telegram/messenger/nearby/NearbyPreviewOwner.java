/*
 * Generates bounded JPEG previews for source files and charges all of the work to a shared memory
 * budget. Each absolute source path maps to one task in an ordered map. A request creates or
 * relaunches that task, which claims a staging lease for its preview path and is then handed to
 * the runner, where the backend tries to publish a preview. The outcome is posted back to the
 * scheduler, and completed then files the task as ready, blocked, retained or retired. Blocked
 * tasks are woken through a lease-release subscription or a budget observer, and both of these
 * call signal, which posts wake to retry them. Retired tasks return their credits through a refund
 * stack that is drained outside the lock, and the owner's own credit is released only after close,
 * once nothing remains live.
 */
package org.telegram.messenger.nearby;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Schedules and tracks preview generation for source files under a shared
 * memory budget.
 */
final class NearbyPreviewOwner implements AutoCloseable {
    /**
     * In the code, NEW means not yet admitted and ADMITTING means claiming a lease. QUEUED means
     * handed to the runner, and RUNNING means inside run or discard. RESOURCE means waiting for
     * memory, PATH means waiting for the preview path to be released, and PAUSED means idle until
     * re-requested. READY means published, RETAINED means a native handle outlived the attempt,
     * and RETIRED means removed and due for refund.
     */
    enum State {
        NEW, ADMITTING, QUEUED, RUNNING, RESOURCE, PATH,
        PAUSED, READY, RETAINED, RETIRED
    }

    /**
     * attempt runs on the runner thread. requestTask compares revision with a READY task's
     * validatedRevision to decide whether the preview must be rebuilt.
     */
    interface Backend {
        Outcome attempt(Task task);
        long revision();
    }

    /**
     * previewClosed is checked before an attempt, inside allowCommit, and before previewReady is
     * called, so a closed host stops work at each of those points.
     */
    interface Host {
        boolean previewClosed();
        void previewReady();
    }

    /**
     * admissionBytes is added into phaseMinimum, so the memory a blocked task waits for includes
     * the cost of getting a runner slot.
     */
    interface Runner {
        long admissionBytes();
        void execute(Runnable command);
    }

    /**
     * A false return means the command was not accepted. postCompletion then completes the task
     * inline, and signal clears its posted bit.
     */
    interface Scheduler {
        boolean post(Runnable command);
    }

    /**
     * Identifies one version of a file. same is false for a null argument and true only when
     * device, inode, size and modification time all match.
     */
    static final class Stamp {
        final long device, inode, size, modified;
        Stamp(long device, long inode, long size, long modified) {
            this.device = device;
            this.inode = inode;
            this.size = size;
            this.modified = modified;
        }
        boolean same(Stamp other) {
            return other != null &&
                    device == other.device && inode == other.inode &&
                    size == other.size && modified == other.modified;
        }
    }

    /**
     * PAUSE, CANCEL and RETAIN are shared instances. Only outcomes built by ready get a revision
     * assigned, and completed copies that revision into the task.
     */
    static final class Outcome {
        private static final Outcome PAUSE =
                new Outcome(State.PAUSED, null, 0L);
        private static final Outcome CANCEL =
                new Outcome(State.RETIRED, null, 0L);
        private static final Outcome RETAIN =
                new Outcome(State.RETAINED, null, 0L);

        final State state;
        final Stamp cache;
        final long minimum;
        long revision;
        Outcome(State state, Stamp cache, long minimum) {
            this.state = state;
            this.cache = cache;
            this.minimum = minimum;
        }
        static Outcome ready(Stamp cache) {
            return new Outcome(State.READY, cache, 0L);
        }
        /**
         * A non-positive minimum gives PAUSED instead of RESOURCE, because refreshObserverOwned
         * only registers an observer for blocked tasks whose minimum is above zero.
         */
        static Outcome resource(long minimum) {
            return new Outcome(minimum > 0L ? State.RESOURCE : State.PAUSED,
                    null, minimum);
        }
        static Outcome paused() {
            return PAUSE;
        }
        static Outcome cancelled() {
            return CANCEL;
        }
        static Outcome retained() {
            return RETAIN;
        }
    }

    /**
     * One task per source key. It is the Runnable given to the runner and the sink that the native
     * renderer fills with sinkBitmap. State and list links are guarded by the owner monitor.
     * handle is guarded by pointerLock, and commitLock orders cancellation against commit
     * acceptance.
     */
    static final class Task implements Runnable, NearbyPreviewNative.OutputSink {
        final NearbyPreviewOwner owner;
        final File sourceFile;
        final String key;
        final NearbyMemoryBudget.Ticket credit;
        final File target;
        final AtomicBoolean cancelled = new AtomicBoolean();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Filled by the native render. Index 0 must lie between the metadata size and the grant,
         * and index 2 is the requirement read when render returns 1. Indices 3 and 4 must be
         * positive, and 5 must be a right-angle rotation. Indices 6 and 7 must equal the bitmap
         * size, and a nonzero index 1 makes destroy refuse.
         */
        final long[] metrics = new long[12];
        /**
         * A one-element out-parameter handed to commitPreview. On a successful commit, publish
         * copies element 0 into validatedRevision.
         */
        final long[] publicationRevision = new long[1];
        final Object pointerLock = new Object();
        final Object commitLock = new Object();
        State state = State.NEW;
        NearbyMemoryBudget.Ticket nativeCredit;
        Bitmap sinkBitmap;
        long handle;
        Outcome outcome;
        Stamp source, cache;
        long minimum, nativeMinimum, lastGrant, validatedRevision;
        NearbyStagingLease.Lease lease;
        NearbyStagingLease.Subscription subscription;
        /**
         * A pin count. A retired task is queued for refund only when users reaches zero, so wake,
         * drainCancellations and close can keep working on a node outside the lock without its
         * credit being returned underneath them.
         */
        int users;
        /**
         * ready and blocked record list membership, so linking and unlinking can be repeated
         * safely. refundQueued and creditReturned make the refund happen at most once, and
         * cancelQueued stops the task being pushed onto the cancel stack twice.
         */
        boolean ready, blocked, refundQueued, creditReturned,
                cancelSent, cancelQueued, commitAccepted;
        Task readyNext, readyPrevious, blockedNext, blockedPrevious,
                cancelNext, refundNext, closeNext, retainedNext;
        /**
         * Built once so that every completion post reuses the same Runnable bound to this task.
         */
        final Runnable completion;

        Task(NearbyPreviewOwner owner, File sourceFile, String key,
             NearbyMemoryBudget.Ticket credit) {
            this.owner = owner;
            this.sourceFile = sourceFile;
            this.key = key;
            this.credit = credit;
            target = NearbyNativeMedia.previewPath(sourceFile);
            completion = () -> owner.completed(this);
        }

        @Override
        public void run() {
            synchronized (owner) {
                // run and discard both move QUEUED to RUNNING under the owner lock, so only one of
                // them proceeds for a given queue entry.
                if (state != State.QUEUED) return;
                state = State.RUNNING;
            }
            Outcome result = Outcome.cancelled();
            Throwable failure = null;
            try {
                // A cancelled task, a closed owner or a closed host skips the backend and yields a
                // cancelled outcome, which completed turns into retirement.
                result = cancelled.get() || owner.closed || owner.host.previewClosed() ?
                        Outcome.cancelled() : owner.backend.attempt(this);
            } catch (Throwable error) {
                // A backend exception leaves the task paused, unless a native handle is still
                // alive, in which case the task is retained because its native credit is still
                // held. Only an Error is rethrown once cleanup has run.
                result = handle != 0 ? Outcome.retained() : Outcome.paused();
                // Only errors propagate; backend exceptions pause the task.
                if (error instanceof Error) failure = error;
            } finally {
                // A live handle overrides any result, even READY, so completed moves the task to
                // the retained stack.
                outcome = handle != 0 ? Outcome.retained() : result;
                NearbyStagingLease.Lease held;
                // The lease is detached under the owner lock and closed afterwards, so the close
                // runs outside the owner monitor.
                synchronized (owner) {
                    held = lease;
                    lease = null;
                }
                if (held != null) {
                    try { held.close(); } catch (Throwable error) {
                        if (failure != null) failure.addSuppressed(error);
                        else if (error instanceof Error) failure = (Error) error;
                    }
                }
                // done is released before the completion is posted, so waiters are freed even when
                // posting fails or throws.
                done.countDown();
                postCompletion();
            }
            if (failure instanceof Error) throw (Error) failure;
        }

        /**
         * When the scheduler refuses the completion or throws, the task is completed inline on
         * this thread. A READY outcome is downgraded to paused first, so an inline completion
         * never reaches the previewReady notification.
         */
        private void postCompletion() {
            boolean posted;
            try {
                posted = owner.scheduler.post(completion);
            } catch (Throwable error) {
                if (outcome != null && outcome.state == State.READY)
                    outcome = Outcome.paused();
                owner.completed(this);
                throw error;
            }
            if (!posted) {
                if (outcome != null && outcome.state == State.READY)
                    outcome = Outcome.paused();
                owner.completed(this);
            }
        }

        /**
         * Used when the runner will not run the task. The same QUEUED guard as in run means a task
         * the runner has already started is not completed twice. cancel chooses between a
         * cancelled and a paused outcome.
         */
        void discard(boolean cancel) {
            NearbyStagingLease.Lease held;
            synchronized (owner) {
                if (state != State.QUEUED) return;
                state = State.RUNNING;
                held = lease;
                lease = null;
            }
            try {
                if (held != null) held.close();
            } finally {
                outcome = cancel ? Outcome.cancelled() : Outcome.paused();
                done.countDown();
                postCompletion();
            }
        }

        void cancel() {
            // cancelled is set under commitLock, so once cancel returns, no later allowCommit can
            // return true.
            synchronized (commitLock) {
                cancelled.set(true);
            }
            synchronized (pointerLock) {
                // cancelSent limits native cancellation to one call per installed handle.
                if (handle != 0 && !cancelSent) {
                    cancelSent = true;
                    NearbyPreviewNative.cancel(handle);
                }
            }
        }

        /**
         * Passed to commitPreview as the commit gate. It refuses after cancellation or any close,
         * and commitAccepted records that a commit was let through.
         */
        boolean allowCommit() {
            synchronized (commitLock) {
                if (cancelled.get() || owner.closed || owner.host.previewClosed())
                    return false;
                commitAccepted = true;
                return true;
            }
        }

        /**
         * Creating the handle and re-checking cancelled under pointerLock closes a gap. If cancel
         * ran while handle was still 0, it skipped the native call, so install sends the cancel
         * itself.
         */
        long install(long limit) {
            synchronized (pointerLock) {
                handle = NearbyPreviewNative.create(limit);
                cancelSent = false;
                if (handle != 0 && cancelled.get()) {
                    cancelSent = true;
                    NearbyPreviewNative.cancel(handle);
                }
                return handle;
            }
        }

        boolean destroy() {
            synchronized (pointerLock) {
                if (handle == 0) return true;
                // The handle is kept while metrics[1] is nonzero or native destroy refuses. The
                // false result makes the caller retain the task along with its native credit.
                if (metrics[1] != 0 || !NearbyPreviewNative.destroy(handle))
                    return false;
                handle = 0L;
                return true;
            }
        }

        Outcome blocked(long minimum) {
            // nativeMinimum only grows, so repeated blocks keep the largest native requirement
            // seen. phaseMinimum then adds the fixed per-attempt allocations to it.
            nativeMinimum = Math.max(nativeMinimum, minimum);
            return Outcome.resource(owner.phaseMinimum(this, nativeMinimum));
        }
    }

    private static final class FileRunner implements Runner {
        final NearbyFileExecutor files;
        FileRunner(NearbyFileExecutor files) {
            this.files = files;
        }
        @Override
        public void execute(Runnable command) {
            files.execute(command);
        }
        /**
         * Example: with no pool threads the result is the worker's bytes plus 1280. Once the pool
         * has a thread, it is 576.
         */
        @Override
        public long admissionBytes() {
            // An idle pool must also admit the worker it will start.
            return (files.getPoolSize() == 0 ?
                    NearbyAdaptiveIo.shared().workerBytes() + 704L : 0L) + 576L;
        }
    }

    private static final class AndroidBackend implements Backend {
        final MeshMedia media;
        AndroidBackend(MeshMedia media) {
            this.media = media;
        }

        @Override
        public long revision() {
            return MeshMedia.previewRevision();
        }

        public Stamp stamp(File file) throws ErrnoException, IOException {
            // A path that differs from its canonical form, such as one through a symlink, yields
            // null, and attempt treats that as paused.
            if (!file.equals(file.getCanonicalFile())) return null;
            return fromStat(Os.stat(file.getPath()));
        }

        /**
         * Only regular files with a positive size get a stamp; everything else is null.
         */
        private static Stamp fromStat(StructStat value) {
            return OsConstants.S_ISREG(value.st_mode) && value.st_size > 0L ?
                    new Stamp(value.st_dev, value.st_ino, value.st_size,
                            value.st_mtime) : null;
        }

        /**
         * Any failure to stat counts as a changed source, which makes commitPreview's validity
         * check fail.
         */
        private boolean current(Task task) {
            try {
                return task.source.same(stamp(task.sourceFile));
            } catch (Exception error) {
                return false;
            }
        }

        /**
         * current is the freshness check and allowCommit is the gate given to the commit. The
         * published revision is recorded only when the commit succeeds.
         */
        private boolean publish(Task task, File source) throws IOException {
            boolean ok = MeshMedia.commitPreview(task.sourceFile, source,
                    task.target, () -> current(task),
                    task::allowCommit, task.publicationRevision);
            if (ok) task.validatedRevision = task.publicationRevision[0];
            return ok;
        }

        /**
         * Steps run in this order: budget health, frame and scratch tickets, media identity, stamp
         * and open, a candidate reuse scan, then decode through BitmapFactory, the platform
         * retriever or the native renderer. After that come the output ticket, a temporary file,
         * the JPEG encode and publication. Every early return passes through the finally block.
         */
        @Override
        public Outcome attempt(Task task) {
            NearbyMemoryBudget.Ticket frameTicket = null;
            NearbyMemoryBudget.Ticket scratchTicket = null;
            NearbyMemoryBudget.Ticket outputTicket = null;
            ParcelFileDescriptor source = null;
            Bitmap target = null;
            MeshMedia.PreviewReservation reservation = null;
            File temporary = null;
            boolean retained = false;
            Throwable failure = null;
            try {
                NearbyMemoryBudget budget = task.owner.budget;
                // A missing budget or ticket returns RESOURCE with the full phase minimum, so the
                // task waits for enough memory to retry the whole attempt.
                if (!budget.optionalWorkHealthy())
                    return task.blocked(task.nativeMinimum);
                frameTicket = budget.tryAcquire(1017856L,
                        NearbyMemoryBudget.Category.GENERAL);
                if (frameTicket == null)
                    return task.blocked(task.nativeMinimum);
                scratchTicket = budget.tryAcquire(262144L,
                        NearbyMemoryBudget.Category.GENERAL);
                if (scratchTicket == null) return task.blocked(task.nativeMinimum);
                // The media index must map the file name back to this exact file, otherwise the
                // task pauses.
                if (media != null &&
                        !media.file(task.sourceFile.getName()).equals(task.sourceFile))
                    return Outcome.paused();
                task.source = stamp(task.sourceFile);
                if (task.source == null) return Outcome.paused();
                source = ParcelFileDescriptor.open(task.sourceFile,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                // The stat of the opened descriptor must match the stamp, and a fresh path stat
                // must match too. This ties the open descriptor to the same file version that was
                // stamped.
                if (!task.source.same(fromStat(Os.fstat(source.getFileDescriptor())))
                        || !current(task)) return Outcome.paused();
                // An existing valid candidate is published as is.
                for (File candidate : NearbyNativeMedia.previewCandidates(task.sourceFile)) {
                    if (task.cancelled.get()) return Outcome.cancelled();
                    Bitmap candidateBitmap = validatedJpeg(candidate);
                    if (candidateBitmap == null) continue;
                    candidateBitmap.recycle();
                    if (!publish(task, candidate)) return Outcome.cancelled();
                    // The stamp of the published target becomes the task's cache, and the revision
                    // travels through the outcome into completed.
                    Outcome result = Outcome.ready(stamp(task.target));
                    result.revision = task.validatedRevision;
                    return result;
                }
                if (task.cancelled.get()) return Outcome.cancelled();

                // inJustDecodeBounds reads only the dimensions, without allocating pixels.
                // Non-positive dimensions send the file to the fallback decoders.
                final BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(source.getFileDescriptor(),
                        null, bounds);
                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                    final BitmapFactory.Options options =
                            new BitmapFactory.Options();
                    options.inSampleSize = sample(bounds.outWidth, bounds.outHeight);
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    target = BitmapFactory.decodeFileDescriptor(source.getFileDescriptor(),
                            null, options);
                    if (!bounded(target)) return Outcome.paused();
                } else {
                    // Not an image BitmapFactory understands: try the platform
                    // retriever, then the native renderer.
                    target = platform(task, source);
                    if (target == null) {
                        // The native grant is the largest of the metadata size, nativeMinimum and
                        // half the available bytes. Example: with 8 MiB available, a 64 KiB
                        // metadata size and nativeMinimum 0, the grant is 4 MiB. With 100 KiB
                        // available and nativeMinimum 200 KiB, the limit of 200 KiB exceeds what
                        // is available, so the task blocks on 200 KiB.
                        int metadataBytes = NearbyPreviewNative.metadataBytes();
                        if (metadataBytes <= 0) return Outcome.paused();
                        long budgetLimit = budget.availableBytes(
                                NearbyMemoryBudget.Category.GENERAL);
                        long metadata = metadataBytes;
                        long limit = Math.max(Math.max(metadata, task.nativeMinimum),
                                budgetLimit / 2L);
                        if (limit > budgetLimit)
                            return task.blocked(Math.max(metadata,
                                    task.nativeMinimum));
                        task.nativeCredit = budget.tryAcquire(limit,
                                NearbyMemoryBudget.Category.GENERAL);
                        if (task.nativeCredit == null)
                            return task.blocked(Math.max(metadata,
                                    task.nativeMinimum));
                        task.lastGrant = limit;
                        long handle = task.install(limit);
                        // A zero handle means the renderer could not be created, and the task
                        // pauses without blocking.
                        if (handle == 0L) return Outcome.paused();
                        int nativeResult = NearbyPreviewNative.render(handle,
                                source.getFd(), task.source.size, task,
                                task.metrics);
                        target = task.sinkBitmap;
                        // The handle is destroyed before the grant is released. If destroy
                        // refuses, retained keeps nativeCredit held because the finally block
                        // skips it.
                        if (!task.destroy()) {
                            // The native handle is still alive; its credit stays held.
                            retained = true;
                            return Outcome.retained();
                        }
                        NearbyMemoryBudget.Ticket nativeCredit = task.nativeCredit;
                        task.nativeCredit = null;
                        nativeCredit.close();
                        // Render result 1 reports a requirement in metrics[2]. If that is larger
                        // than the grant, the task blocks on it and raises nativeMinimum;
                        // otherwise it pauses.
                        if (nativeResult == 1) {
                            long required = task.metrics[2];
                            return required > limit ? task.blocked(required)
                                    : Outcome.paused();
                        }
                        if (nativeResult == 2) return Outcome.cancelled();
                        long rotation = task.metrics[5];
                        // Any nonzero result, an oversized bitmap, a usage outside the range from
                        // metadata to limit, non-positive metrics, an odd rotation or a size
                        // mismatch with the bitmap rejects the native output.
                        if (nativeResult != 0 || !bounded(target) ||
                                task.metrics[0] > limit ||
                                task.metrics[0] < metadata ||
                                task.metrics[3] <= 0 || task.metrics[4] <= 0 ||
                                (rotation != 0 && rotation != 90 &&
                                        rotation != 180 && rotation != 270) ||
                                task.metrics[6] != target.getWidth() ||
                                task.metrics[7] != target.getHeight()) {
                            return Outcome.paused();
                        }
                    }
                }
                if (task.cancelled.get()) return Outcome.cancelled();

                // Scratch is returned before the output ticket is taken, so the two charges are
                // never held together.
                NearbyMemoryBudget.Ticket scratch = scratchTicket;
                scratchTicket = null;
                scratch.close();
                outputTicket = budget.tryAcquire(1048576L,
                        NearbyMemoryBudget.Category.GENERAL);
                if (outputTicket == null) return task.blocked(task.nativeMinimum);
                reservation = MeshMedia.reservePreview(task.target.getParentFile(),
                        1048576L);
                // The temporary file sits beside the target and is attached to the reservation.
                // The finally block deletes it if it still exists after publication or failure.
                temporary = File.createTempFile("nearby-preview-", ".jpg",
                        task.target.getParentFile());
                reservation.attach(temporary);
                try (OutputStream out = reservation.output(temporary)) {
                    // A failed encode at quality 80 pauses the task.
                    if (!target.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                        return Outcome.paused();
                    }
                }
                if (task.cancelled.get()) return Outcome.cancelled();
                if (!publish(task, temporary)) return Outcome.cancelled();
                Outcome result = Outcome.ready(stamp(task.target));
                result.revision = task.validatedRevision;
                return result;
            } catch (Throwable error) {
                // The primary failure is rethrown unchanged, and any errors from the cleanup below
                // are attached to it as suppressed.
                failure = error;
                throw rethrow(error);
            } finally {
                // Cleanup order: destroy any handle left, return the native credit unless
                // retained, recycle the bitmap and drop sinkBitmap. Then close the descriptor,
                // delete the temporary file, and close the reservation and tickets in reverse
                // order of acquisition. A cleanup failure is thrown only when there is no primary
                // failure.
                Throwable cleanup = null;
                if (task.handle != 0 && !retained) {
                    try { retained = !task.destroy(); }
                    catch (Throwable error) { cleanup = error; retained = true; }
                }
                NearbyMemoryBudget.Ticket nativeCredit = task.nativeCredit;
                if (nativeCredit != null && !retained) {
                    task.nativeCredit = null;
                    cleanup = close(cleanup, nativeCredit);
                }
                if (retained)
                    task.outcome = Outcome.retained();
                try { if (target == null) target = task.sinkBitmap;
                    if (target != null) target.recycle(); }
                catch (Throwable error) { cleanup = append(cleanup, error); }
                finally { task.sinkBitmap = null; }
                cleanup = close(cleanup, source);
                if (temporary != null) try {
                    if (temporary.exists() && !temporary.delete())
                        throw new IOException("preview temp cleanup");
                } catch (Throwable error) { cleanup = append(cleanup, error); }
                cleanup = close(cleanup, reservation);
                cleanup = close(cleanup, outputTicket);
                cleanup = close(cleanup, scratchTicket);
                cleanup = close(cleanup, frameTicket);
                if (cleanup != null) {
                    if (failure != null) {
                        failure.addSuppressed(cleanup);
                    } else if (cleanup instanceof Error || cleanup instanceof Exception) {
                        throw rethrow(cleanup);
                    } else {
                        throw new RuntimeException(cleanup);
                    }
                }
            }
        }

        /**
         * Skips self-suppression, because Throwable.addSuppressed rejects a throwable being added
         * to itself.
         */
        private static Throwable append(Throwable head, Throwable tail) {
            if (head == null) return tail;
            if (head != tail) head.addSuppressed(tail);
            return head;
        }

        /**
         * Runs close while collecting any failure, so one failing resource does not stop later
         * ones from being closed. A null resource is skipped.
         */
        private static Throwable close(Throwable head, AutoCloseable closeable) {
            if (closeable != null) try { closeable.close(); }
                catch (Throwable error) { head = append(head, error); }
            return head;
        }

        /**
         * Accepts a regular file of at least four bytes at its canonical path. It must start with
         * the JPEG start-of-image marker and end with the end-of-image marker, have decoded bounds
         * from 1 to 480 with an image/jpeg type, and decode to a bitmap that passes bounded. The
         * caller owns and recycles the bitmap it returns.
         */
        private static Bitmap validatedJpeg(File candidate) throws ErrnoException, IOException {
            if (!candidate.isFile() || candidate.length() < 4L ||
                    !candidate.equals(candidate.getCanonicalFile())) return null;
            try (ParcelFileDescriptor output = ParcelFileDescriptor.open(
                    candidate, ParcelFileDescriptor.MODE_READ_ONLY)) {
                // The size comes from the opened descriptor, so the read for the end marker uses
                // the size of the file actually open.
                long size = Os.fstat(output.getFileDescriptor()).st_size;
                byte[] marker = new byte[2];
                if (size < 4L || Os.pread(output.getFileDescriptor(), marker, 0, 2, 0) != 2 ||
                        (marker[0] & 0xff) != 0xff || (marker[1] & 0xff) != 0xd8 ||
                        Os.pread(output.getFileDescriptor(), marker, 0, 2, size - 2L) != 2 ||
                        (marker[0] & 0xff) != 0xff || (marker[1] & 0xff) != 0xd9) return null;
                final BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(output.getFileDescriptor(), null, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                        bounds.outWidth > 480 || bounds.outHeight > 480 ||
                        !"image/jpeg".equals(bounds.outMimeType)) return null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(
                        output.getFileDescriptor(), null, options);
                if (bounded(bitmap)) return bitmap;
                if (bitmap != null) bitmap.recycle();
                return null;
            }
        }

        /**
         * Example: 1920 by 1080 gives 4 times 2073600, plus 1080 times 64, plus 65536, which is
         * 8429056. Non-positive sizes or overflow give Long.MAX_VALUE, and platform treats that as
         * giving up.
         */
        private static long frameEstimate(int width, int height) {
            if (width <= 0 || height <= 0) return Long.MAX_VALUE;
            try {
                return Math.addExact(Math.multiplyExact(4L,
                                Math.multiplyExact((long) width, (long) height)),
                        Math.addExact((long) height * 64L, 65536L));
            } catch (ArithmeticException overflow) {
                return Long.MAX_VALUE;
            }
        }

        /**
         * Returns null on any Exception, so attempt falls back to the native renderer. Errors are
         * rethrown with cleanup failures suppressed onto them.
         */
        private Bitmap platform(Task task, ParcelFileDescriptor source) {
            Bitmap target = null;
            boolean keep = false;
            NearbyMemoryBudget.Ticket ticket = null;
            Throwable failure = null;
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(source.getFileDescriptor());
                // Missing metadata reaches parseInt as null, throws NumberFormatException and ends
                // up as a null result.
                int width = Integer.parseInt(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                if (width <= 0 || height <= 0) return null;
                // Example: 1920 by 1080 gives a scale of 0.25, so the output is 480 by 270. Images
                // already within 480 keep a scale of 1.
                double rawOutputScale = Math.min(1.0,
                        480.0 / Math.max(width, height));
                int outputWidth = Math.max(1, (int) (width * rawOutputScale));
                int outputHeight = Math.max(1, (int) (height * rawOutputScale));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // Scales while extracting, so no full-size frame is allocated.
                    target = retriever.getScaledFrameAtTime(0L,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            outputWidth, outputHeight);
                } else {
                    // Before API 27 a full-size frame is decoded, so its estimated size is charged
                    // first. A frame larger than the estimate is rejected, and the ticket is
                    // returned in the finally block.
                    long frame = frameEstimate(width, height);
                    if (frame == Long.MAX_VALUE) return null;
                    ticket = task.owner.budget.tryAcquire(frame,
                            NearbyMemoryBudget.Category.GENERAL);
                    if (ticket == null) return null;
                    target = retriever.getFrameAtTime(0L);
                    if (target != null) {
                        if (target.getAllocationByteCount() > frame) return null;
                        double scale = Math.min(1.0,
                                480.0 / Math.max(target.getWidth(), target.getHeight()));
                        if (scale < 1.0) {
                            Bitmap scaled = Bitmap.createScaledBitmap(target,
                                    Math.max(1, (int) (target.getWidth() * scale)),
                                    Math.max(1, (int) (target.getHeight() * scale)),
                                    true);
                            // createScaledBitmap can return the same instance, so the original is
                            // recycled only when a distinct copy was made.
                            if (scaled != target) {
                                Bitmap full = target;
                                target = scaled;
                                full.recycle();
                            }
                        }
                    }
                }
                // The same bounds check covers both the scaled-extraction path and the
                // manual-scaling path.
                if (!bounded(target)) return null;
                keep = true;
                return target;
            } catch (Exception error) {
                failure = error;
                return null;
            } catch (Error error) {
                failure = error;
                throw error;
            } finally {
                Throwable cleanup = null;
                if (!keep && target != null) try { target.recycle(); }
                    catch (Throwable closeFailure) { cleanup = append(cleanup, closeFailure); }
                if (retriever != null) try { retriever.release(); }
                    catch (Throwable closeFailure) { cleanup = append(cleanup, closeFailure); }
                cleanup = close(cleanup, ticket);
                // If cleanup failed after the bitmap was accepted, it is recycled too, and the
                // thrown failure replaces the return.
                if (keep && cleanup != null) try { target.recycle(); }
                    catch (Throwable closeFailure) { cleanup = append(cleanup, closeFailure); }
                if (cleanup != null) {
                    if (failure != null) {
                        failure.addSuppressed(cleanup);
                        throw rethrow(failure);
                    }
                    if (cleanup instanceof Error || cleanup instanceof Exception)
                        throw rethrow(cleanup);
                    throw new RuntimeException(cleanup);
                }
            }
        }
    }

    private final NearbyMemoryBudget budget;
    /**
     * A CONTROL-category charge held for the owner's lifetime. It is also passed to onAvailable,
     * and finishOwner closes it once.
     */
    private final NearbyMemoryBudget.Ticket ownerCredit;
    private final Host host;
    private final Scheduler scheduler;
    private final Runner runner;
    private final Backend backend;
    /**
     * When set, blocked tasks pause instead of waiting, no observer is registered, and every
     * completion retires the task.
     */
    private final boolean oneShot;
    /**
     * Keyed by absolute source path in sourceOrder, with at most one task per key. requestTask
     * re-checks for duplicates before inserting.
     */
    private final TreeMap<String, Task> entries;
    private final Object observerGate = new Object();
    /**
     * Bit 1 marks closed, 2 a posted wake, 4 a running wake, and 8 a released owner credit.
     */
    private final AtomicInteger wakeState = new AtomicInteger();
    /**
     * Counts stored tasks whose credit has not yet been refunded. finishOwner waits for it to
     * reach zero.
     */
    private final AtomicInteger liveNodes = new AtomicInteger();
    /**
     * Counts observers that are installed or still being registered, so finishOwner cannot release
     * the owner credit while one is in progress.
     */
    private final AtomicInteger observerOwners = new AtomicInteger();
    private final Runnable wake = this::wake;
    private final Runnable available = this::signal;
    private NearbyMemoryBudget.Observer observer;
    /**
     * The ready list is doubly linked with a tail, oldest touched at the head. The blocked list is
     * doubly linked. The refund, cancel and retained lists are singly linked stacks.
     */
    private Task readyHead, readyTail, blockedHead, refundHead, cancelHead;
    private Task retainedHead;
    /**
     * observerMinimum is the threshold of the current observer. observerGeneration invalidates a
     * registration that is still in flight when a newer refresh or close happens.
     */
    private long observerMinimum;
    private int observerGeneration;
    /**
     * Volatile because run, wake and allowCommit read it without the owner lock.
     */
    private volatile boolean closed;

    NearbyPreviewOwner(NearbyMemoryBudget budget,
                       NearbyMemoryBudget.Ticket ownerCredit,
                       Host host, Scheduler scheduler,
                       Runner runner, Backend backend,
                       boolean oneShot,
                       Comparator<String> sourceOrder) {
        this.budget = budget;
        this.ownerCredit = ownerCredit;
        this.host = host;
        this.scheduler = scheduler;
        this.runner = runner;
        this.backend = backend;
        this.oneShot = oneShot;
        this.entries = new TreeMap<>(sourceOrder);
    }

    /** Creates the Android preview owner; completions are posted to the handler. */
    static NearbyPreviewOwner create(MeshMedia media, NearbyFileExecutor files,
                                     Handler handler, Host host) {
        // The owner's control credit is taken first; if the budget refuses it, no owner is built
        // and the caller gets null.
        NearbyMemoryBudget budget = NearbyMemoryBudget.process();
        NearbyMemoryBudget.Ticket credit = budget.tryAcquire(
                4096L,
                NearbyMemoryBudget.Category.CONTROL);
        if (credit == null) return null;
        // If construction throws, the control credit is returned before the failure propagates.
        try {
            Objects.requireNonNull(handler);
            return new NearbyPreviewOwner(budget, credit, host,
                    task -> handler.post(task), new FileRunner(files),
                    new AndroidBackend(media), false,
                    (first, second) -> first.compareTo(second));
        } catch (RuntimeException | Error setup) {
            credit.close();
            throw setup;
        }
    }

    /** Registers the source for preview generation and returns its preview path. */
    File request(File source) {
        // The preview path comes straight from the source, so it is returned even when no task
        // could be created.
        requestTask(source, false);
        return NearbyNativeMedia.previewPath(source);
    }

    /**
     * For an existing entry: a cancelled task still in flight is returned, while any other
     * cancelled task is retired and replaced. A READY task with the current revision and no
     * constraint change is touched in the ready list. Other non-READY tasks are returned as they
     * are, unless a constraint changed while PAUSED. A stale READY task, or one paused before a
     * constraint change, is reset to NEW and relaunched as the same node.
     */
    private Task requestTask(File source, boolean constraintChanged) {
        final String key = source.getAbsolutePath();
        // The revision is read before taking the lock, so the backend is not called under the
        // owner monitor.
        final long revision = backend.revision();
        Task relaunch = null;
        synchronized (this) {
            if (closed) return null;
            Task current = entries.get(key);
            if (current != null) {
                if (current.cancelled.get()) {
                    if (current.state == State.RUNNING ||
                            current.state == State.QUEUED ||
                            current.state == State.ADMITTING) return current;
                    retireLocked(current);
                } else {
                    if (current.state == State.READY && !constraintChanged &&
                            current.validatedRevision == revision) {
                        touchReady(current);
                        return current;
                    }
                    if (current.state != State.READY &&
                            (!constraintChanged || current.state != State.PAUSED)) {
                        return current;
                    }
                    unlinkReady(current);
                    unlinkBlocked(current);
                    current.state = State.NEW;
                    current.cache = null;
                    relaunch = current;
                }
            }
        }
        // Returns, outside the lock, the credit of any task retired above.
        drainRefunds();
        if (relaunch != null) {
            launch(relaunch);
            return relaunch;
        }

        // Example: a 60-character key charges 3072 plus 240, which is 3312.
        long pairEstimate = saturated(3072L, key.length() * 4L);
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(pairEstimate,
                NearbyMemoryBudget.Category.GENERAL);
        if (ticket == null) {
            // When the budget refuses, every ready task is retired and refunded, and the
            // acquisition is retried once.
            shedReady();
            ticket = budget.tryAcquire(pairEstimate,
                    NearbyMemoryBudget.Category.GENERAL);
        }
        if (ticket == null) return null;
        Task fresh;
        try {
            fresh = new Task(this, source, key, ticket);
        } catch (RuntimeException | Error creationGap) {
            ticket.close();
            throw creationGap;
        }
        final boolean stored;
        try {
            synchronized (this) {
                // The lock was released while the task was built, so a racing request for the same
                // key, or a close, wins here and this ticket is returned.
                if (closed || entries.containsKey(key)) {
                    stored = false;
                } else {
                    entries.put(key, fresh);
                    liveNodes.incrementAndGet();
                    stored = true;
                }
            }
        } catch (RuntimeException | Error storeGap) {
            ticket.close();
            throw storeGap;
        }
        if (!stored) {
            ticket.close();
            return null;
        }
        launch(fresh);
        return fresh;
    }

    /**
     * If launching throws, a task still admitting or blocked is retired and done is released
     * before the failure is rethrown, so waiters are not left hanging.
     */
    private void launch(Task task) {
        try {
            launchOwned(task);
        } catch (RuntimeException | Error failure) {
            synchronized (this) {
                if (task.state == State.ADMITTING ||
                        task.state == State.PATH ||
                        task.state == State.RESOURCE) retireLocked(task);
            }
            task.done.countDown();
            try {
                drainRefunds();
            } catch (RuntimeException | Error cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }

    private void launchOwned(Task task) {
        NearbyStagingLease.Subscription previous = null;
        NearbyStagingLease.Subscription next = null;
        boolean subscriptionInstalled = false;
        boolean skip = false;
        synchronized (this) {
            if (closed || task.cancelled.get()) {
                retireLocked(task);
                skip = true;
            } else {
                // Tasks already admitted, queued, running, paused or finished are left alone.
                if (task.state != State.NEW && task.state != State.PATH &&
                        task.state != State.RESOURCE) return;
                unlinkBlocked(task);
                previous = task.subscription;
                task.subscription = null;
                task.state = State.ADMITTING;
            }
        }
        if (skip) {
            task.done.countDown();
            drainRefunds();
            return;
        }
        // The old subscription is closed outside the lock, after it has been detached.
        if (previous != null) previous.close();

        // Staging identity comes before runner admission; a conflict stays
        // blocked instead of occupying a runner slot.
        NearbyStagingLease.Lease claim = NearbyStagingLease.tryAcquire(
                task.target.getAbsolutePath(), budget);
        if (claim == null) {
            boolean conflict = NearbyStagingLease.occupied(
                    task.target.getAbsolutePath());
            // A path conflict waits on the lease release rather than on memory, so its minimum is
            // 0 and the observer skips it.
            long minimum = conflict ? 0L : phaseMinimum(task, task.nativeMinimum);
            boolean cancelled = false;
            synchronized (this) {
                if (closed || task.cancelled.get()) {
                    cancelled = true;
                    retireLocked(task);
                } else {
                    task.state = conflict ? State.PATH : State.RESOURCE;
                    task.minimum = minimum;
                    linkBlocked(task);
                }
            }
            if (cancelled) {
                task.done.countDown();
                drainRefunds();
                return;
            }
            if (oneShot) {
                synchronized (this) {
                    unlinkBlocked(task);
                    task.state = State.PAUSED;
                }
                task.done.countDown();
                return;
            }
            if (conflict) {
                // Wakes when the holder of this preview path releases it;
                // without a subscription the task waits for memory instead.
                next = NearbyStagingLease.whenReleased(task.target.getAbsolutePath(),
                        budget, available);
                // With no release subscription, the task falls back to RESOURCE and waits for the
                // phase minimum of memory.
                if (next == null) minimum = phaseMinimum(task, task.nativeMinimum);
                synchronized (this) {
                    // The subscription is installed only if the task is still in PATH and the
                    // owner is open. Otherwise it is closed below.
                    if (!closed && task.state == State.PATH) {
                        subscriptionInstalled = true;
                        task.subscription = next;
                        if (next == null) {
                            task.state = State.RESOURCE;
                            task.minimum = minimum;
                        }
                    }
                }
                if (!subscriptionInstalled && next != null) next.close();
            }
            refreshObserver();
            return;
        }

        boolean dropped = false;
        // The lease is attached and the task marked QUEUED under the lock. If close or cancel won
        // the race, the lease is released here instead.
        synchronized (this) {
            if (closed || task.cancelled.get()) {
                retireLocked(task);
                dropped = true;
            } else {
                task.lease = claim;
                task.state = State.QUEUED;
            }
        }
        if (dropped) {
            claim.close();
            task.done.countDown();
            drainRefunds();
            return;
        }

        try {
            // A rejected execution ends as a paused completion through discard. Any other failure
            // also discards the task and is then rethrown.
            runner.execute(task);
        } catch (RejectedExecutionException reject) {
            task.discard(false);
        } catch (RuntimeException | Error failure) {
            task.discard(false);
            throw failure;
        }
        refreshObserver();
    }

    /**
     * Adds the frame charge, the larger of scratch plus native need and the output charge, a fixed
     * 320, and the runner's admission bytes plus a charge sized by the path. Example: with native
     * need 0, admission 576 and a 50-character path, the result is 2068552.
     */
    private long phaseMinimum(Task task, long nativeRequirement) {
        long finalAllocations = saturated(1017856L,
                Math.max(saturated(262144L, nativeRequirement), 1048576L));
        finalAllocations = saturated(finalAllocations, 320L);
        return saturated(finalAllocations, saturated(runner.admissionBytes(),
                task.target.getAbsolutePath().length() * 4L + 1024L));
    }

    /**
     * Posts at most one wake at a time, and nothing once closed or finished, which bits 1, 2 and 8
     * control. If posting fails, bit 2 is cleared and finishOwner is retried, because a closed
     * owner may have been waiting on that bit.
     */
    private void signal() {
        while (true) {
            int current = wakeState.get();
            if ((current & 11) != 0) return;
            if (!wakeState.compareAndSet(current, current | 2)) continue;
            boolean scheduled = false;
            Throwable failure = null;
            try {
                scheduled = scheduler.post(wake);
            } catch (RuntimeException | Error error) {
                failure = error;
                throw error;
            } finally {
                if (!scheduled) {
                    changeWake(2, 0);
                    try { finishOwner(); }
                    catch (RuntimeException | Error cleanup) {
                        if (failure == null) throw cleanup;
                        if (failure != cleanup) failure.addSuppressed(cleanup);
                    }
                }
            }
            return;
        }
    }

    /**
     * A compare-and-set loop that clears some bits and sets others in a single atomic update.
     */
    private void changeWake(int clear, int set) {
        while (true) {
            int current = wakeState.get();
            if (wakeState.compareAndSet(current, (current & ~clear) | set))
                return;
        }
    }

    private void wake() {
        // The posted bit is cleared before work begins, so a signal arriving during this pass
        // posts another wake instead of being lost.
        changeWake(2, 4);
        try {
            drainCancellations();
            Task next;
            synchronized (this) {
                next = blockedHead;
                // Each blocked node is pinned before it is visited, so it stays valid while the
                // lock is released, even if it is retired or unlinked meanwhile.
                if (next != null) next.users++;
            }
            while (next != null) {
                final Task current = next;
                final boolean allowed;
                final NearbyStagingLease.Subscription subscription;
                final State phase;
                final long required;
                synchronized (this) {
                    next = current.blockedNext;
                    if (next != null) next.users++;
                    subscription = current.subscription;
                    phase = current.state;
                    required = current.minimum;
                }
                // Computed outside the lock. A PATH task needs its release subscription to be
                // done. A RESOURCE task needs a healthy budget and at least its minimum available.
                allowed = !closed && !current.cancelled.get() &&
                        (phase == State.PATH ?
                                subscription != null && subscription.isDone() :
                                phase == State.RESOURCE &&
                                        budget.optionalWorkHealthy() &&
                                        budget.availableBytes(
                                                NearbyMemoryBudget.Category.GENERAL)
                                                >= required);
                synchronized (this) {
                    if (current.cancelled.get() || closed) {
                        retireLocked(current);
                    }
                }
                if (allowed) launch(current);
                synchronized (this) {
                    // Unpins the node; if it was retired while pinned, its refund is queued now.
                    if (--current.users == 0 && current.state == State.RETIRED) {
                        queueRefundLocked(current);
                    }
                }
                drainRefunds();
            }
            refreshObserver();
        } finally {
            // Clearing the running bit lets a pending close finish the owner.
            changeWake(4, 0);
            finishOwner();
        }
    }

    private void refreshObserver() {
        // observerGate serializes refreshes, so only one replacement registration is in flight at
        // a time.
        synchronized (observerGate) {
            refreshObserverOwned();
        }
    }

    private void refreshObserverOwned() {
        // Finds the smallest positive minimum among RESOURCE tasks. It is left at Long.MAX_VALUE
        // when closed, one-shot or nothing is waiting, and that value means no observer is wanted.
        long minimum = Long.MAX_VALUE;
        final NearbyMemoryBudget.Observer old;
        NearbyMemoryBudget.Observer replacement = null;
        boolean wanted;
        int generation;
        boolean installed = false;
        synchronized (this) {
            if (!closed && !oneShot) {
                Task task = blockedHead;
                while (task != null) {
                    if (task.state == State.RESOURCE && task.minimum > 0L) {
                        minimum = Math.min(minimum, task.minimum);
                    }
                    task = task.blockedNext;
                }
            }
            // Nothing changes while an observer already covers the same threshold.
            if (minimum == observerMinimum && observer != null) return;
            old = observer;
            observer = null;
            observerMinimum = minimum;
            generation = ++observerGeneration;
            wanted = minimum != Long.MAX_VALUE;
            if (wanted) {
                // The owner count is raised before registering outside the lock, so finishOwner
                // cannot release the owner credit mid-registration.
                observerOwners.incrementAndGet();
            }
        }

        if (old != null) {
            old.close();
            observerOwners.decrementAndGet();
        }
        if (!wanted) {
            finishOwner();
            return;
        }

        try {
            replacement = budget.onAvailable(NearbyMemoryBudget.Category.GENERAL,
                    minimum, available, ownerCredit);
            synchronized (this) {
                // The registration is kept only if no close or newer refresh bumped the generation
                // and the slot is still empty. Otherwise it is closed and the count undone.
                installed = !closed && observer == null && observerGeneration == generation;
                if (installed) {
                    observer = replacement;
                }
            }
        } finally {
            if (!installed || replacement == null) {
                if (replacement != null) replacement.close();
                observerOwners.decrementAndGet();
            }
            finishOwner();
        }
    }

    private void completed(Task task) {
        boolean notify = false;
        synchronized (this) {
            // A task already retired, for example by close or pruning, ignores its late
            // completion.
            if (task.state == State.RETIRED) return;
            Outcome result = task.outcome != null ? task.outcome : Outcome.paused();
            // Retained tasks leave the map and lists and are pushed onto the retained stack. They
            // are not queued for refund here.
            if (result.state == State.RETAINED) {
                removeLocked(task);
                task.state = State.RETAINED;
                task.retainedNext = retainedHead;
                retainedHead = task;
            } else if (closed || task.cancelled.get() || oneShot ||
                    result.state == State.RETIRED) {
                retireLocked(task);
            } else {
                task.state = result.state;
                task.cache = result.cache;
                task.minimum = result.minimum;
                task.validatedRevision = result.revision;
                if (result.state == State.READY) {
                    touchReady(task);
                    notify = true;
                } else if (result.state == State.RESOURCE) {
                    linkBlocked(task);
                }
            }
        }
        // previewReady is called outside the lock, and only for a READY result while the owner,
        // the task and the host are all still open.
        if (notify && !closed && !task.cancelled.get() && !host.previewClosed()) {
            host.previewReady();
        }
        drainRefunds();
        refreshObserver();
        finishOwner();
    }

    /**
     * Marks the task cancelled. A task in flight is pinned and pushed onto the cancel stack. Any
     * other task is moved from the ready list to the blocked list, where the next wake sees the
     * cancellation and retires it.
     */
    void sourcePruned(File source) {
        synchronized (this) {
            if (closed) return;
            final Task task = entries.get(source.getAbsolutePath());
            if (task != null) {
                task.cancelled.set(true);
                if (task.state == State.RUNNING ||
                        task.state == State.QUEUED ||
                        task.state == State.ADMITTING) {
                    if (!task.cancelQueued) {
                        task.cancelQueued = true;
                        task.users++;
                        task.cancelNext = cancelHead;
                        cancelHead = task;
                    }
                } else {
                    unlinkReady(task);
                    linkBlocked(task);
                }
            }
        }
        // Native cancellation runs from the posted wake, outside this lock.
        signal();
    }

    /**
     * Pops each task under the lock, cancels it outside the lock, then unpins it and queues its
     * refund if it was retired meanwhile.
     */
    private void drainCancellations() {
        while (true) {
            final Task task;
            synchronized (this) {
                task = cancelHead;
                if (task == null) break;
                cancelHead = task.cancelNext;
                task.cancelNext = null;
                task.cancelQueued = false;
            }
            try {
                task.cancel();
            } finally {
                synchronized (this) {
                    if (--task.users == 0 && task.state == State.RETIRED) {
                        queueRefundLocked(task);
                    }
                }
            }
        }
        drainRefunds();
    }

    private void shedReady() {
        // Retires every ready task, starting at the head, which is the least recently touched one.
        synchronized (this) {
            while (readyHead != null) retireLocked(readyHead);
        }
        drainRefunds();
    }

    private void removeLocked(Task task) {
        // The map entry is removed only if it still points at this task, so a newer task under the
        // same key survives.
        if (entries.get(task.key) == task) entries.remove(task.key);
        unlinkReady(task);
        unlinkBlocked(task);
    }

    private void retireLocked(Task task) {
        removeLocked(task);
        task.state = State.RETIRED;
        // While the task is pinned, its refund is left to whoever drops the last pin.
        if (task.users == 0) queueRefundLocked(task);
    }

    private void queueRefundLocked(Task task) {
        // creditReturned and refundQueued make sure each task's credit is pushed for refund at
        // most once.
        if (!task.creditReturned && !task.refundQueued) {
            task.refundQueued = true;
            task.refundNext = refundHead;
            refundHead = task;
        }
    }

    /**
     * Each task's credit is closed, and liveNodes decremented, inside finally blocks, so both
     * happen even if closing the subscription throws.
     */
    private void drainRefunds() {
        while (true) {
            final Task task;
            final NearbyStagingLease.Subscription subscription;
            synchronized (this) {
                task = refundHead;
                if (task == null) break;
                refundHead = task.refundNext;
                task.refundNext = null;
                task.creditReturned = true;
                subscription = task.subscription;
                task.subscription = null;
            }
            if (subscription != null) {
                try { subscription.close(); }
                finally {
                    try { task.credit.close(); }
                    finally { liveNodes.decrementAndGet(); }
                }
            } else {
                try { task.credit.close(); }
                finally { liveNodes.decrementAndGet(); }
            }
        }
        finishOwner();
    }

    /**
     * Pushes the task onto the front of the blocked list; a task already linked is left as is.
     */
    private void linkBlocked(Task task) {
        if (task.blocked) return;
        task.blocked = true;
        task.blockedNext = blockedHead;
        task.blockedPrevious = null;
        if (blockedHead != null) blockedHead.blockedPrevious = task;
        blockedHead = task;
    }

    private void unlinkBlocked(Task task) {
        if (!task.blocked) return;
        final Task previous = task.blockedPrevious, next = task.blockedNext;
        if (previous == null) blockedHead = next;
        else previous.blockedNext = next;
        if (task.blockedNext != null) task.blockedNext.blockedPrevious = previous;
        task.blockedNext = task.blockedPrevious = null;
        task.blocked = false;
    }

    private void unlinkReady(Task task) {
        if (!task.ready) return;
        final Task previous = task.readyPrevious, next = task.readyNext;
        if (previous == null) readyHead = next;
        else previous.readyNext = next;
        if (next == null) readyTail = previous;
        else next.readyPrevious = previous;
        task.readyNext = task.readyPrevious = null;
        task.ready = false;
    }

    /**
     * Moves the task to the tail, so the head stays the least recently touched entry.
     */
    private void touchReady(Task task) {
        unlinkReady(task);
        task.ready = true;
        task.readyPrevious = readyTail;
        if (readyTail == null) readyHead = task;
        else readyTail.readyNext = task;
        readyTail = task;
    }

    /** Idempotent; cancels all tasks and returns their charges. */
    @Override
    public void close() {
        // First, under the lock, sets the closed flag and bit 1, detaches the observer and pins
        // every task. Then each task is cancelled and its subscription closed. Tasks not in flight
        // are retired and released here, while in-flight ones are retired by their own completion.
        // Finally, pending cancellations and refunds are drained.
        NearbyMemoryBudget.Observer old;
        Task pending = null;
        synchronized (this) {
            if (closed) return;
            closed = true;
            changeWake(0, 1);
            old = observer;
            observer = null;
            observerGeneration++;
            for (Task task : entries.values()) {
                task.users++;
                task.closeNext = pending;
                pending = task;
            }
        }
        if (old != null) {
            old.close();
            observerOwners.decrementAndGet();
        }
        while (pending != null) {
            final Task task = pending;
            pending = task.closeNext;
            task.closeNext = null;
            task.cancel();
            final NearbyStagingLease.Subscription subscription;
            boolean completeNow = false;
            synchronized (this) {
                subscription = task.subscription;
                task.subscription = null;
                // Running, queued and admitting tasks are retired by their own completion.
                if (task.state != State.RUNNING && task.state != State.QUEUED &&
                        task.state != State.ADMITTING) {
                    retireLocked(task);
                }
                if (--task.users == 0 && task.state == State.RETIRED) {
                    queueRefundLocked(task);
                }
            }
            if (subscription != null) subscription.close();
            synchronized (this) {
                if (task.state != State.RUNNING && task.state != State.QUEUED &&
                        task.state != State.ADMITTING) {
                    completeNow = true;
                }
            }
            if (completeNow) task.done.countDown();
        }
        drainCancellations();
        drainRefunds();
        finishOwner();
    }

    private void finishOwner() {
        // Releases the owner credit once, only when no tasks or observers remain, the owner is
        // closed, no wake is posted or running, and it has not already been released. The
        // compare-and-set on bit 8 lets only one caller through.
        if (liveNodes.get() != 0 || observerOwners.get() != 0) return;
        while (true) {
            int current = wakeState.get();
            if ((current & 1) == 0 || (current & 14) != 0) return;
            if (wakeState.compareAndSet(current, current | 8)) break;
        }
        ownerCredit.close();
    }

    /**
     * Returns the smallest power of two that brings the rounded-up width and height to 480 or
     * less. Example: 1000 by 600 gives 500 by 300 at 2, which is still too wide, then 250 by 150
     * at 4, so the result is 4.
     */
    static int sample(int width, int height) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("preview bounds");
        int candidate = 1;
        while ((long) width / candidate + ((width % candidate != 0) ? 1L : 0L) >
                480L ||
                (long) height / candidate + ((height % candidate != 0) ? 1L : 0L) >
                        480L) {
            if (candidate > Integer.MAX_VALUE / 2)
                throw new IllegalArgumentException("preview sample");
            candidate *= 2;
        }
        return candidate;
    }

    /**
     * Checks the pixel size, the allocation and the row stride together, so every preview bitmap
     * fits the frame ticket that attempt acquires first.
     */
    static boolean bounded(Bitmap bitmap) {
        return bitmap != null &&
                bitmap.getWidth() >= 1 && bitmap.getHeight() >= 1 &&
                bitmap.getWidth() <= 480 &&
                bitmap.getHeight() <= 480 &&
                bitmap.getAllocationByteCount() <= 1017856L &&
                bitmap.getRowBytes() <= 1984;
    }

    static long saturated(long left, long right) {
        // Negative inputs or overflow give Long.MAX_VALUE. Example: Long.MAX_VALUE minus 1, plus
        // 2, saturates, while 3072 plus 240 gives 3312.
        if (left < 0L || right < 0L || left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /** Throws the given throwable unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter erases to Throwable, so checked exceptions pass through
        // undeclared. The RuntimeException return type lets callers write throw rethrow(error).
        throw (T) thrown;
    }
}
