/*
 * Backs a partly downloaded video with a file that a producer fills at any offset while Read
 * instances stream from it. Written spans are kept in a map from start offset to exclusive end;
 * received merges spans that touch, and each span after the first holds a Funder credit that is
 * released on merge, reset, completion or producer close. Readers publish the offset they need
 * through wanted, run the wake callback, and block on this object's monitor until received,
 * resetPrefix, complete or closeProducer calls notifyAll. An epoch counter tells readers to reopen
 * the file after a reset or completion.
 */
package org.telegram.messenger.nearby;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.StreamingMedia;

/**
 * Private file that is written at arbitrary offsets and read by streaming readers.
 * Written ranges hold reservations, uncovered reads wait with a deadline, and closing the
 * producer fails pending reads.
 */
final class NearbyPlaybackFile {
	/**
	 * Returns a closeable credit for the given byte count, or null when refused; every caller here
	 * treats null as pressure and fails.
	 */
	interface Funder {
		AutoCloseable acquire(long bytes);
	}
	private final long size;
	private final Funder funder;
	private final Runnable wake;
	private final long readTimeoutNs;
	/**
	 * Span start mapped to its span; the entry at key 0 carries no credit and tracks the
	 * contiguous prefix.
	 */
	private final TreeMap<Long, Extent> ranges = new TreeMap<>();
	/**
	 * Offset the active reader is waiting on, or -1 once that reader closes.
	 */
	private long wanted = -1;
	private File file;
	private boolean complete, producerClosed;
	/**
	 * epoch moves whenever the backing file or the covered spans are replaced; seeks counts open
	 * calls.
	 */
	private long epoch, seeks;
	/**
	 * Credit held for the object's life, released by cleanup once the producer is closed and no
	 * readers remain.
	 */
	private AutoCloseable base;
	private Read wantedBy;
	private int readers;
	private IOException failure;

	NearbyPlaybackFile(File file, long size, Funder funder, Runnable wake) throws IOException {
		// The default read deadline is 60 seconds, expressed in nanoseconds.
		this(file, size, funder, wake, 60_000_000_000L);
	}
	NearbyPlaybackFile(File file, long size, Funder funder, Runnable wake, long readTimeoutNs) throws IOException {
		if (size <= 0) throw new IOException("empty video");
		if (readTimeoutNs <= 0) throw new IllegalArgumentException("read deadline");
		this.file = file;
		this.size = size;
		this.funder = funder;
		this.wake = wake;
		this.readTimeoutNs = readTimeoutNs;
		// Construction fails if the funder refuses the base credit, so a live object starts with
		// one.
		base = funder.acquire(1024L);
		if (base == null) throw new IOException("video metadata pressure");
		ranges.put(0L, new Extent(0, null));
	}

	private static void release(AutoCloseable credit) {
		try { if (credit != null) credit.close(); } catch (Exception ignore) {}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * An offset inside a span or exactly at its end needs nothing; otherwise an empty span is
	 * added with its own 256-byte credit. Returns false for out-of-range offsets or a refused
	 * credit.
	 */
	synchronized boolean reserve(long offset) {
		if (offset < 0 || offset >= size) return false;
		Map.Entry<Long, Extent> existing = ranges.floorEntry(offset);
		if (existing != null && existing.getValue().end >= offset) return true;
		AutoCloseable credit = funder.acquire(256L);
		if (credit == null) return false;
		ranges.put(offset, new Extent(offset, credit));
		return true;
	}

	/**
	 * length is an exclusive end offset, not a count. Example: with spans [0,100) and [150,300),
	 * received(100,150) extends the first span to 150, then the loop absorbs the span at 150,
	 * leaving [0,300) and releasing that span's credit.
	 */
	synchronized boolean received(long offset, long length) {
		if (offset < 0 || length < offset || length > size || producerClosed) return false;
		if (!reserve(offset)) return false;
		Map.Entry<Long, Extent> containing = ranges.floorEntry(offset);
		Long key = containing.getKey();
		Extent extent = containing.getValue();
		extent.end = Math.max(extent.end, length);
		for (Map.Entry<Long, Extent> next; (next = ranges.higherEntry(key)) != null && next.getKey() <= extent.end; ) {
			extent.end = Math.max(extent.end, next.getValue().end);
			ranges.remove(next.getKey());
			release(next.getValue().credit);
		}
		notifyAll();
		return true;
	}

	/**
	 * Returns the end of the span containing offset, or offset itself when that byte is unwritten;
	 * after completion the whole file counts as covered.
	 */
	synchronized long coveredEnd(long offset) {
		if (complete) return size;
		Map.Entry<Long, Extent> range = ranges.floorEntry(offset);
		return range != null && range.getValue().end > offset ? range.getValue().end : offset;
	}
	/**
	 * Skips empty reserved spans and returns the first later start that has written bytes, or size
	 * when there is none.
	 */
	synchronized long nextCoveredStart(long offset) {
		for (Map.Entry<Long, Extent> range = ranges.higherEntry(offset); range != null; range = ranges.higherEntry(range.getKey()))
			if (range.getValue().end > range.getKey()) return range.getKey();
		return size;
	}

	/** Prefetched future bytes are valid while playback advances through them, but never across a seek hole. */
	synchronized long prefixAfter(long requested, long current) {
		// Example: spans [0,100) and [150,300), requested 50, current 160: prefix is 100, out
		// starts at 160, the span at 150 lifts it to 300, and 300 is returned; with current 90 the
		// answer stays 100.
		long prefix = coveredEnd(0);
		if (requested > prefix || current < prefix) return prefix;
		long out = Math.max(prefix, current);
		Map.Entry<Long, Extent> containing = ranges.floorEntry(out);
		if (containing != null && containing.getValue().end > out) out = containing.getValue().end;
		for (Map.Entry<Long, Extent> range = ranges.higherEntry(prefix); range != null && range.getKey() <= out; range = ranges.higherEntry(range.getKey()))
			out = Math.max(out, range.getValue().end);
		return out;
	}

	/**
	 * Returns the first missing offset within pipelineDepth bytes of the active reader's position,
	 * or -1 if that window is covered or nobody waits. Example: size 2000, wanted 1000 and depth
	 * 4096 cap the window at 2000; coverage up to 1500 returns 1500.
	 */
	long wanted(long pipelineDepth) {
		final long end;
		final long covered;
		synchronized (this) {
			if (wanted < 0 || wantedBy == null || wantedBy.closed || complete || failure != null) return -1;
			end = wanted + Math.min(Math.max(1, pipelineDepth), size - wanted);
			covered = coveredEnd(wanted);
		}
		return covered < end ? covered : -1;
	}

	synchronized long seekEpoch() { return seeks; }
	/**
	 * Drops every span and its credit and marks the first bytes as written; the epoch bump makes
	 * each reader reopen the file.
	 */
	synchronized void resetPrefix(long bytes) {
		if (bytes < 0 || bytes > size) throw new IllegalArgumentException("video prefix");
		for (Extent extent : ranges.values()) release(extent.credit);
		ranges.clear();
		ranges.put(0L, new Extent(bytes, null));
		epoch++;
		notifyAll();
	}

	/** Switches readers to the finished file and releases the download credits. */
	synchronized void complete(File cacheFile) {
		// Clearing ranges is harmless here, because coveredEnd reports size once complete is set.
		file = cacheFile;
		complete = true;
		epoch++;
		for (Extent extent : ranges.values()) release(extent.credit);
		ranges.clear();
		notifyAll();
	}

	/**
	 * Each reader costs a 256-byte credit and counts toward readers, which keeps the base credit
	 * alive until the reader closes.
	 */
	synchronized StreamingMedia.Reader reader() {
		try {
			if (base == null || producerClosed) throw new IOException("video producer closed");
			if (failure != null) throw failure;
			AutoCloseable grant = funder.acquire(256L);
			if (grant == null) throw new IOException("video reader pressure");
			readers++;
			return new Read(grant);
		} catch (IOException error) {
			// Lets the IOException leave a method that declares no checked exceptions.
			throw NearbyPlaybackFile.<RuntimeException>sneakyThrow(error);
		}
	}

	synchronized void closeProducer() {
		if (producerClosed) return;
		producerClosed = true;
		// An unfinished download makes every blocked or later read throw this; a completed file
		// stays readable.
		if (!complete) failure = new IOException("video download retired");
		for (Extent extent : ranges.values()) release(extent.credit);
		ranges.clear();
		notifyAll();
		cleanup();
	}
	/**
	 * Called after the producer closes and after each reader closes, so whichever happens last
	 * releases the base credit.
	 */
	private void cleanup() {
		if (producerClosed && readers == 0) {
			release(base);
			base = null;
		}
	}

	/**
	 * end is exclusive and grows through merges; credit is null for the prefix span.
	 */
	private static final class Extent {
		long end;
		final AutoCloseable credit;
		Extent(long end, AutoCloseable credit) {
			this.end = end;
			this.credit = credit;
		}
	}
	private final class Read implements StreamingMedia.Reader, AutoCloseable {
		private final AutoCloseable credit;
		private long position, remaining, inputEpoch = -1;
		private RandomAccessFile input;
		private volatile boolean closed;
		Read(AutoCloseable credit) { this.credit = credit; }
		@Override public long open(long offset, long limit) throws IOException {
			if (offset < 0 || offset > size || limit < -1 || closed) throw new IOException("video range");
			position = offset;
			// A limit of -1 reads to the end. Example: size 1000, offset 200, limit 500 gives 500;
			// limit -1 gives 800.
			remaining = limit < 0 ? size - offset : Math.min(size - offset, limit);
			synchronized (NearbyPlaybackFile.this) {
				wantedBy = this;
				wanted = offset;
				seeks++;
			}
			// Runs outside the monitor to prompt the producer to fetch from the new position.
			wake.run();
			return remaining;
		}
		@Override public int read(byte[] buffer, int offset, int length) throws IOException {
			if (length == 0) return 0;
			if (remaining == 0) return -1;
			// One deadline covers the whole call, including every wait and reopen attempt.
			long deadline = System.nanoTime() + readTimeoutNs;
			for (;;) {
				final long available;
				final File fileForRead;
				final long readEpoch;
				synchronized (NearbyPlaybackFile.this) {
					if (closed) throw new IOException("video stream closed");
					if (failure != null) throw failure;
					wantedBy = this;
					wanted = position;
					// Position and file are captured under the lock so the disk read happens
					// without holding it.
					available = coveredEnd(position) - position;
					fileForRead = file;
					readEpoch = epoch;
				}
				if (available > 0) {
					// Reopens after a reset or completion so the read uses the current file.
					if (input == null || inputEpoch != readEpoch) {
						if (input != null) {
							input.close();
							input = null;
						}
						try {
							RandomAccessFile opened = new RandomAccessFile(fileForRead, "r");
							synchronized (NearbyPlaybackFile.this) {
								// A close may have run while the file was opening; the new handle
								// is closed instead of stored.
								if (closed) {
									opened.close();
									throw new IOException("video stream closed");
								}
								input = opened;
							}
							inputEpoch = readEpoch;
						} catch (FileNotFoundException ignored) {
							synchronized (NearbyPlaybackFile.this) {
								if (epoch == readEpoch && !closed && failure == null) await(deadline);
							}
							continue;
						}
					}
					// Reads no more than is written, still inside the range, and fits in the
					// buffer.
					int requested = (int) Math.min(Math.min(available, remaining), length);
					input.seek(position);
					input.readFully(buffer, offset, requested);
					position += requested;
					remaining -= requested;
					return requested;
				}
				wake.run();
				synchronized (NearbyPlaybackFile.this) {
					// Coverage is rechecked under the lock so a notify between the snapshot and
					// the wait is not missed.
					if (!closed && failure == null && coveredEnd(position) <= position) await(deadline);
				}
			}
		}
		private void await(long deadline) throws IOException {
			long delay = deadline - System.nanoTime();
			// timedWait can return early on notify, which is why callers loop and recheck.
			if (delay <= 0) throw new IOException("video buffer deadline");
			try {
				TimeUnit.NANOSECONDS.timedWait(NearbyPlaybackFile.this, delay);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before turning it into an IOException.
				Thread.currentThread().interrupt();
				throw new IOException("video interrupted", e);
			}
		}
		@Override public void close() throws IOException {
			synchronized (NearbyPlaybackFile.this) {
				// Returning early keeps readers from being decremented twice for one reader.
				if (closed) return;
				closed = true;
				readers--;
				if (wantedBy == this) {
					wantedBy = null;
					wanted = -1;
				}
				release(credit);
				// Wakes this reader's blocked read so it sees closed and throws.
				NearbyPlaybackFile.this.notifyAll();
				cleanup();
			}
			try { if (input != null) input.close(); }
			finally {
				wake.run();
			}
		}
	}
}
