/*
 * Gives file work an executor that borrows a worker from the shared NearbyAdaptiveIo pool on first
 * use and forwards execution, drain holds and metrics to it. All state is guarded by the instance
 * monitor. Recording and sampling do nothing until a worker is borrowed, and after shutdownNow
 * each borrowing call throws RejectedExecutionException.
 */
package org.telegram.messenger.nearby;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

final class NearbyFileExecutor implements NearbyAdaptiveIo.DrainOwner {
	private NearbyAdaptiveIo.Borrower borrowed;
	private boolean closed;
	private final QueueView queue = new QueueView();

	/**
	 * Borrows at most once; later calls reuse the same borrower.
	 */
	private synchronized NearbyAdaptiveIo.Borrower owner() {
		if (closed) throw new RejectedExecutionException("file executor closed");
		if (borrowed == null) borrowed = NearbyAdaptiveIo.shared().borrow();
		return borrowed;
	}

	@Override
	public void execute(Runnable task) {
		owner().execute(task);
	}

	@Override
	public NearbyAdaptiveIo.DrainHold holdDrain() {
		return owner().holdDrain();
	}

	@Override
	public long drainAdmissionBytes() {
		return owner().drainAdmissionBytes();
	}

	/**
	 * Idempotent: a second call, or a call before anything was borrowed, returns an empty list.
	 */
	synchronized List<Runnable> shutdownNow() {
		if (closed) return Collections.emptyList();
		closed = true;
		if (borrowed == null) return Collections.emptyList();
		return borrowed.shutdownNow();
	}

	QueueView getQueue() {
		return queue;
	}

	synchronized int getPoolSize() {
		var local = borrowed;
		return local == null ? 0 : local.getPoolSize();
	}

	synchronized void recordUseful(long bytes, long padding) {
		var local = borrowed;
		if (local != null) local.recordUseful(bytes, padding);
	}

	synchronized void sampleUsefulObserved(long at, long transferred, boolean complete, long writeNanos,
		long fsyncNanos, int pending) {
		var local = borrowed;
		if (local != null) local.sampleUsefulObserved(at, transferred, complete, writeNanos, fsyncNanos, pending);
	}

	synchronized String metrics() {
		var local = borrowed;
		return local == null ? "{\"state\":\"not_borrowed\"}" : local.metrics();
	}

	/**
	 * Queue-capacity view that works before a worker is borrowed and reports 0 after shutdown.
	 */
	final class QueueView {
		int remainingCapacity() {
			synchronized (NearbyFileExecutor.this) {
				if (closed) return 0;
				if (borrowed != null) return borrowed.getQueue().remainingCapacity();
				// Before borrowing, estimate capacity from the general memory budget
				var available = NearbyMemoryBudget.process().availableBytes(NearbyMemoryBudget.Category.GENERAL);
				var base = NearbyAdaptiveIo.shared().workerBytes() + 256L;
				// The estimate is (available - base) / 576 + 1, clamped to int range; for example,
				// 1152 bytes above base gives 3, exactly base gives 1, and anything below base
				// gives 0.
				return available < base ? 0 : (int)Math.min(Integer.MAX_VALUE, (available - base) / 576L + 1L);
			}
		}
	}
}
