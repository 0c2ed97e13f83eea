/*
 * Stores media under SHA-256 hex names in the app's no-backup directory, with chunk indexes in a
 * sibling directory. Every write is first reserved. A static per-filesystem map of promised bytes
 * is updated under DISK_LOCK, and a reservation only succeeds when the promised total still fits
 * in usable space minus a headroom guard. Bytes are consumed from that map once they are on disk.
 * copy streams unknown input into a temp file, while commitPrivate and commit verify a file
 * already staged under the root. All three write the index and rename the payload into its hash
 * slot while holding DISK_LOCK. Preview reservations charge the same map, and prune deletes stale
 * unreferenced entries along with their companions.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.net.Uri;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** Content-addressed media staging/commit store with disk-space reservations. */
public final class MeshMedia {
	/**
	 * Result of a successful import or commit: the hex digest, the byte length, the file in the
	 * hash slot, and the chunk index read back from its canonical path.
	 */
	public static final class Item {
		public final String hash;
		public final long size;
		public final File file;

		final MeshChunkIndex chunks;

		Item(String hash, long size, File file, MeshChunkIndex c) {
			this.hash = hash;
			this.size = size;
			this.file = file;
			chunks = c;
		}
	}

	/**
	 * Holds bytes in the shared outstanding map for one write until they are consumed or the
	 * reservation is closed; it uses the enclosing store's disk key and DiskSpace. remaining is
	 * what this reservation still holds, capacity is the highest end offset write accepts,
	 * allocated is the highest materialized size seen for staging, and payloadRemaining is the
	 * part of remaining set aside for payload block growth.
	 */
	public final class Reservation implements AutoCloseable {
		private long remaining;
		private File staging;
		private long capacity;
		private long allocated;
		private long payloadRemaining;
		private volatile boolean closed;

		/**
		 * Reserves at construction, so a constructor that throws has added nothing to the map.
		 */
		private Reservation(long bytes) throws IOException {
			extend(bytes);
		}

		public void extend(long bytes) throws IOException {
			synchronized (DISK_LOCK) {
				if (closed || bytes < 0) throw new IOException(
						"reservation state"
				);
				final long next;
				// Both sums are checked for overflow before anything is mutated, so a failure
				// leaves the map and remaining untouched; the second addExact only checks
				// remaining and its result is not needed.
				try {
					next = Math.addExact(
							outstanding.getOrDefault(diskKey, 0L),
							bytes
					);
					Math.addExact(remaining, bytes);
				} catch (ArithmeticException e) {
					throw new IOException("reservation overflow", e);
				}
				// fits compares the new bytes against the current outstanding total before it is
				// raised.
				if (!fits(bytes)) throw new IOException(
						"media disk headroom"
				);
				outstanding.put(diskKey, next);
				remaining += bytes;
			}
		}

		/**
		 * Converts exact bytes reserved for a future inode into one that has become materialized
		 * and must no longer participate in the conservative future-account headroom.
		 */
		public void consume(long bytes) throws IOException {
			synchronized (DISK_LOCK) {
				// Consuming removes bytes from both remaining and the shared map, because they are
				// now counted by the filesystem's free space instead.
				if (closed || bytes < 0 || bytes > remaining) throw new IOException("reservation consume");
				remaining -= bytes;
				release(bytes);
			}
		}

		public boolean isClosed() {
			return closed;
		}

		/**
		 * Runs caller I/O under this reservation's monitor, so it cannot interleave with write,
		 * accountMaterialized or close, and it is refused once the reservation is closed.
		 */
		public synchronized Object runIo(Callable<?> work) throws Exception {
			if (closed) throw new IOException("closed reservation");
			return work.call();
		}

		public synchronized void write(long offset, byte[] bytes) throws IOException {
			final long end;
			try {
				end = Math.addExact(offset, bytes.length);
			} catch (ArithmeticException e) {
				throw new IOException("write offset", e);
			}
			// end must not pass capacity; with capacity 100, writing 20 bytes at offset 90 gives
			// end 110 and is rejected.
			if (closed || staging == null || offset < 0
					|| end > capacity) throw new IOException(
					"reservation write"
			);
			try (RandomAccessFile f = new RandomAccessFile(staging, "rw")) {
				f.seek(offset);
				f.write(bytes);
			}
			// Positional writes can fill holes in a sparse file, so the charge comes from
			// allocated blocks, not from the byte count.
			accountMaterialized();
		}

		/**
		 * Charges blocks newly allocated to the staging file against this reservation. Block
		 * accounting is necessary for sparse files: copying up to capacity bytes does not imply
		 * enough actual free space.
		 */
		public synchronized void accountMaterialized() throws IOException {
			if (closed || staging == null) throw new IOException(
					"reservation staging"
			);
			final long now = space.materialized(staging);
			if (now < 0) throw new IOException("staging allocation");
			// Only growth past the high-water mark is charged; if the file shrinks, nothing is
			// refunded.
			final long increase = Math.max(0L, now - allocated);
			synchronized (DISK_LOCK) {
				// When growth exceeds the payload budget, the shortfall is reserved first. For
				// example, with payloadRemaining 4096 and an increase of 8192, extend adds 4096,
				// then both counters drop by 8192. extend re-enters DISK_LOCK, which Java monitors
				// allow.
				if (increase > payloadRemaining) {
					final long extra = increase - payloadRemaining;
					extend(extra);
					payloadRemaining += extra;
				}
				if (increase > remaining) throw new IOException("reservation consume");
				allocated = Math.max(allocated, now);
				payloadRemaining -= increase;
				remaining -= increase;
				release(increase);
			}
		}

		/**
		 * Callers hold DISK_LOCK; the key is dropped at zero so the map keeps no empty entries.
		 */
		private void release(long bytes) {
			final long left = outstanding.getOrDefault(diskKey, 0L) - bytes;
			if (left == 0) outstanding.remove(diskKey);
			else outstanding.put(diskKey, left);
		}

		@Override
		public synchronized void close() {
			synchronized (DISK_LOCK) {
				// Idempotent: a second close returns early instead of releasing remaining again.
				if (closed) return;
				release(remaining);
				remaining = 0;
				closed = true;
			}
		}
	}

	/**
	 * Static, so every store instance and every preview reservation in the process shares one lock
	 * and one outstanding total per filesystem key.
	 */
	private static final Object DISK_LOCK = new Object();
	private static final Map<String, Long> outstanding = new HashMap<>();
	/**
	 * Counts changes to preview sources and published previews. Every increment in this class runs
	 * under DISK_LOCK; volatile lets readers see it without the lock.
	 */
	private static volatile long previewRevision;

	static long previewRevision() {
		return previewRevision;
	}

	private void previewSourceChanged(File source) {
		previewRevision++;
		final NearbyPreviewOwner o = previewOwner;
		if (o != null) o.sourcePruned(source);
	}

	/**
	 * The filesystem queries used for accounting; the package-private constructor accepts another
	 * implementation.
	 */
	interface DiskSpace {
		long available(File directory);

		long headroom(File directory);

		/** Stable identity for the backing block device/filesystem accounting domain. */
		String key(File directory) throws IOException;

		/** Allocated payload bytes of a file, where sparse/preallocated holes are distinct. */
		long materialized(File file) throws IOException;

		/** Allocation granularity used to cumulatively bound many tiny files. */
		long allocationUnit(File directory) throws IOException;
	}

	private static final DiskSpace SYSTEM_SPACE = new DiskSpace() {
		public long available(File directory) {
			return directory.getUsableSpace();
		}

		public long headroom(File directory) {
			// The guard is 8 MiB or 5% of usable space, whichever is larger; 1 GiB usable gives
			// about 51 MiB, while 100 MiB usable gives 5 MiB and so the 8 MiB floor applies.
			return Math.max(8L * 1024 * 1024, directory.getUsableSpace() / 20);
		}

		public String key(File directory) throws IOException {
			try {
				// Files on the same device share one outstanding total.
				return "device:" + Os.stat(directory.getPath()).st_dev;
			} catch (Exception e) {
				throw new IOException("media filesystem", e);
			}
		}

		public long materialized(File file) throws IOException {
			try {
				// st_blocks is counted in 512-byte units, and the product is overflow-checked.
				return Math.multiplyExact(Os.stat(file.getPath()).st_blocks, 512L);
			} catch (Exception e) {
				throw new IOException("staging allocation", e);
			}
		}

		public long allocationUnit(File directory) throws IOException {
			try {
				// The fragment size from statvfs serves as the per-file rounding unit.
				return Os.statvfs(directory.getPath()).f_frsize;
			} catch (Exception e) {
				throw new IOException("filesystem allocation unit", e);
			}
		}
	};

	private final Context context;
	private final File directory;
	private final File indexDirectory;
	private final File root;
	private final DiskSpace space;
	private final String diskKey;
	private final long allocationUnit;
	private final String suppliedRootPath;
	private final String rootPath;

	private volatile NearbyPreviewOwner previewOwner;

	public MeshMedia(Context context) {
		this(context, SYSTEM_SPACE);
	}

	MeshMedia(Context context, DiskSpace diskSpace) {
		this.context = context;
		space = java.util.Objects.requireNonNull(diskSpace);
		// suppliedRootPath keeps the absolute, non-canonical root so privateStage can map caller
		// paths that were built from it.
		File base = context.getNoBackupFilesDir().getAbsoluteFile();
		suppliedRootPath = base.getPath();
		try {
			root = base.getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalStateException("media storage", e);
		}
		directory = new File(root, "nearby-media");
		indexDirectory = new File(root, "nearby-media-index");
		if ((!directory.isDirectory() && !directory.mkdirs())
				|| (!indexDirectory.isDirectory() && !indexDirectory.mkdirs())) throw new IllegalStateException(
				"media storage"
		);
		try {
			// A directory that differs from its canonical form, such as a symlink, makes
			// construction fail.
			if (!directory.equals(directory.getCanonicalFile())
					|| !indexDirectory.equals(indexDirectory.getCanonicalFile())) throw new IOException(
					"symlink media directory"
			);
		} catch (IOException e) {
			throw new IllegalStateException("media storage", e);
		}
		try {
			rootPath = root.getCanonicalPath();
			diskKey = diskSpace.key(root);
			allocationUnit = diskSpace.allocationUnit(directory);
			// A zero or negative unit would break the division in storageBytes.
			if (allocationUnit <= 0) throw new IOException(
					"filesystem allocation unit"
			);
		} catch (IOException e) {
			throw new IllegalStateException("media storage", e);
		}
	}

	public static boolean validSize(long size) {
		try {
			// The size must be positive and larger than twice the index size MeshChunkIndex
			// reports for it; overflow or an argument rejected by fileBytes gives false rather
			// than an exception.
			return size > 0
					&& Math.subtractExact(
							size,
							Math.multiplyExact(
									2L,
									MeshChunkIndex.fileBytes(size)
							)
					) > 0;
		} catch (ArithmeticException|IllegalArgumentException e) {
			return false;
		}
	}

	private File location(File parent, String hash) {
		// Only 64 lowercase hex characters are accepted, so the name cannot contain path
		// separators. The entry must also equal its canonical form, which rejects a symlink placed
		// in the slot.
		if (hash == null || !hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("hash");
		final File candidate = new File(parent, hash);
		try {
			if (!candidate.equals(candidate.getCanonicalFile())) throw new IOException(
					"symlink media entry"
			);
			return candidate;
		} catch (IOException e) {
			throw new IllegalArgumentException("media path", e);
		}
	}

	public File file(String hash) {
		return location(directory, hash);
	}

	File indexFile(String hash) {
		return location(indexDirectory, hash);
	}

	MeshChunkIndex index(String hash) throws IOException, NoSuchAlgorithmException {
		return MeshChunkIndex.read(indexFile(hash));
	}

	boolean verify(String hash, long size) throws IOException, NoSuchAlgorithmException {
		final File file = file(hash);
		// Returns false on any mismatch instead of throwing. The length is checked before and
		// after reading, so a file that changes during the read fails.
		if (!validSize(size) || !file.isFile() || file.length() != size) return false;
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		long total = 0;
		try (InputStream input = new FileInputStream(file)) {
			final byte[] buffer = new byte[32 * 1024];
			for (int read; (read = input.read(buffer)) != -1;) if (read == 0) continue;
			else {
				total = Math.addExact(total, read);
				if (total > size) return false;
				digest.update(buffer, 0, read);
			}
		}
		return total == size && file.length() == size && MeshMessage.hex(digest.digest()).equals(hash);
	}

	public Item importUri(Uri uri) throws IOException, NoSuchAlgorithmException {
		try (InputStream input = context.getContentResolver().openInputStream(uri)) {
			if (input == null) throw new IOException("media unavailable");
			// The length is unknown (-1) and no hash is expected, so the stored name is whatever
			// digest the content has.
			return copy(input, null, -1);
		}
	}

	/**
	 * Callers hold DISK_LOCK. With 100 MiB available, an 8 MiB guard and 50 MiB outstanding, 42
	 * MiB is left, so 40 MiB fits and 43 MiB does not. The subtraction form avoids overflowing
	 * outstanding plus required.
	 */
	private boolean fits(long required) {
		final long available = space.available(directory);
		final long headroom = space.headroom(directory);
		final long outstandingBytes = outstanding.getOrDefault(diskKey, 0L);
		if (required < 0 || available < headroom) return false;
		final long usable = available - headroom;
		return outstandingBytes <= usable && required <= usable - outstandingBytes;
	}

	/** Exact bytes reserved by a future file, including the per-file filesystem allocation unit. */
	long storageBytes(long size) {
		if (size < 0) throw new IllegalArgumentException(
				"file size"
		);
		// The unit count is rounded up and one extra unit is added. With a unit of 4096 and a size
		// of 5000, that is 2 blocks, so 8192 + 4096 = 12288.
		if (size == 0) return 0;
		final long blocks = (size - 1) / allocationUnit + 1;
		return Math.addExact(
				Math.multiplyExact(blocks, allocationUnit),
				allocationUnit
		);
	}

	long indexStorageBytes(long size) {
		return storageBytes(MeshChunkIndex.fileBytes(size));
	}

	/** Additional materialized bytes a sparse staging file can still require before commit. */
	long futureFileBytes(long size, long allocated) throws IOException {
		// The result is clamped at zero, so a staging file already past the estimate needs nothing
		// more. For example, 12288 estimated with 8192 allocated leaves 4096.
		if (allocated < 0) throw new IOException("staging allocation");
		return Math.max(0L, storageBytes(size) - allocated);
	}

	long futureFileBytes(long size, File staging) throws IOException {
		return futureFileBytes(
				size,
				staging == null || !staging.isFile() ? 0L : space.materialized(staging)
		);
	}

	public Reservation reserve(long size, File supplied) throws IOException {
		if (!validSize(size)) throw new IOException(
				"media size"
		);
		final File staging;
		final long allocated;
		if (supplied == null) {
			staging = null;
			allocated = 0;
		} else {
			// Any existing staging file must be inside the root and no longer than size, and its
			// allocated blocks reduce the payload reservation.
			staging = privateStage(supplied);
			if (staging.length() > size) throw new IOException(
					"staged size"
			);
			allocated = space.materialized(staging);
			if (allocated < 0) throw new IOException(
					"staging allocation"
			);
		}
		final long payloadFuture = Math.max(
				0L,
				storageBytes(size) - allocated
		);
		// The reservation covers the remaining payload plus the index's storage counted twice.
		final Reservation reservation = new Reservation(Math.addExact(
				payloadFuture,
				Math.multiplyExact(2L, indexStorageBytes(size))
		));
		// These fields are set after the bytes are already counted, so the reservation is live
		// even before a staging file is attached.
		reservation.staging = staging;
		reservation.allocated = allocated;
		reservation.payloadRemaining = payloadFuture;
		reservation.capacity = size;
		return reservation;
	}

	private File privateStage(File supplied) throws IOException {
		// If the caller's path starts with the non-canonical root, it is rebased onto the
		// canonical root; with a supplied root /a/nb whose canonical form is /b/nb, /a/nb/x.part
		// becomes /b/nb/x.part. The canonical file must then equal that path, its parent must lie
		// within the root, and it must be a regular file.
		final File staging = supplied.getCanonicalFile();
		final File parent = staging.getParentFile();
		final String parentPath = parent == null ? "" : parent.getPath();
		File absoluteSupplied = supplied.getAbsoluteFile();
		if (!suppliedRootPath.equals(rootPath)
				&& absoluteSupplied.getPath().startsWith(suppliedRootPath + File.separator)) absoluteSupplied = new File(
				root,
				absoluteSupplied.getPath().substring(suppliedRootPath.length() + 1)
		);
		if (!staging.equals(absoluteSupplied) || (!parentPath.equals(rootPath)
				&& !parentPath.startsWith(rootPath + File.separator)) || !supplied.isFile()) throw new IOException(
				"private staging file"
		);
		return absoluteSupplied;
	}

	public Item copy(InputStream input, String hash, final long expected)
			throws IOException, NoSuchAlgorithmException {
		// An expected value of -1 means the length is unknown; 0 or anything below -1 is rejected,
		// and hash may be null to accept any content.
		if (expected == 0 || expected < -1 || (hash != null && !hash.matches("[a-f0-9]{64}"))) throw new IOException(
				"media descriptor"
		);
		// The temporary file is created in the media directory itself, so publish only renames it
		// within that directory.
		final File temporary = File.createTempFile("incoming-", ".part", directory);
		// A known size is reserved entirely up front; an unknown size starts at zero and grows per
		// buffer. Resources close in reverse order, so the index builder closes before the
		// reservation returns what is left.
		try (Reservation r = expected > 0 ? new Reservation(Math.addExact(
				storageBytes(expected),
				Math.multiplyExact(2L, indexStorageBytes(expected))
		)) : new Reservation(0); MeshChunkIndex.Builder index = new MeshChunkIndex.Builder(indexDirectory)) {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			long total = 0;
			long allocatedPayload = 0;
			long allocatedIndex = 0;
			try (FileOutputStream output = new FileOutputStream(temporary)) {
				final byte[] buffer = new byte[32 * 1024];
				for (int read; (read = input.read(buffer)) != -1;) {
					if (read == 0) continue;
					try {
						total = Math.addExact(total, read);
					} catch (ArithmeticException e) {
						throw new IOException("media size overflow", e);
					}
					if (expected >= 0 && total > expected) throw new IOException(
							"media size"
					);
					// For unknown input, each buffer extends the reservation by the difference
					// between the new estimates for total and what was already requested. After a
					// first read of 32768 with a 4096 unit, the payload estimate is 36864.
					if (expected < 0) {
						final long indexFuture = Math.multiplyExact(
								2L,
								indexStorageBytes(total)
						);
						final long payloadFuture = storageBytes(total);
						r.extend(Math.addExact(
								payloadFuture - allocatedPayload,
								indexFuture - allocatedIndex
						));
						allocatedPayload = payloadFuture;
						allocatedIndex = indexFuture;
					}
					output.write(buffer, 0, read);
					// The written bytes now occupy disk space; drop them from the outstanding reservation.
					r.consume(read);
					digest.update(buffer, 0, read);
					index.add(buffer, 0, read);
				}
				// The file is synced before it is validated and published, so the bytes reach
				// storage before they can be renamed into place.
				output.getFD().sync();
			}
			final String actual = MeshMessage.hex(digest.digest());
			if (!validSize(total) || (expected >= 0 && total != expected) || (hash != null && !actual.equals(hash)))
				throw new IOException(
						"media hash/size mismatch"
				);
			final MeshChunkIndex chunks = index.finish();
			// The first of the two index charges is consumed here; publish consumes the second
			// after writing the index.
			r.consume(indexStorageBytes(total));
			publish(temporary, actual, total, chunks, r);
			return new Item(actual, total, file(actual), index(actual));
		} finally {
			// Runs whether the call succeeded or failed; after a successful publish the temporary
			// name has been renamed away.
			temporary.delete();
		}
	}

	public Item commitPrivate(File source, String hash, long expected, BooleanSupplier live)
			throws IOException, NoSuchAlgorithmException {
		// Called only to reject a malformed hash before any I/O.
		file(hash);
		final File staging = privateStage(source);
		if (!validSize(expected) || staging.length() != expected) throw new IOException(
				"staged size"
		);
		// The payload is already on disk, so only the two index charges are reserved.
		try (Reservation r = new Reservation(Math.multiplyExact(
				2L,
				indexStorageBytes(expected)
		)); MeshChunkIndex.Builder index = new MeshChunkIndex.Builder(indexDirectory)) {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			long total = 0;
			try (InputStream input = new FileInputStream(staging)) {
				final byte[] buffer = new byte[32 * 1024];
				for (int read; (read = input.read(buffer)) != -1;) {
					// live is polled on every buffer, so revocation stops the hash pass early.
					if (!live.getAsBoolean()) throw new IOException(
							"media revoked"
					);
					if (read == 0) continue;
					total = Math.addExact(total, read);
					if (total > expected) throw new IOException(
							"staged size"
					);
					digest.update(buffer, 0, read);
					index.add(buffer, 0, read);
				}
			}
			if (total != expected || !MeshMessage.hex(digest.digest()).equals(hash)) throw new IOException(
					"file hash"
			);
			final MeshChunkIndex chunks = index.finish();
			r.consume(indexStorageBytes(expected));
			publish(staging, hash, expected, chunks, r, live);
			return new Item(hash, expected, file(hash), index(hash));
		}
	}

	/**
	 * Publishes with a liveness check that is always true.
	 */
	private void publish(File source, String hash, long size, MeshChunkIndex chunks, Reservation r)
			throws IOException, NoSuchAlgorithmException {
		publish(source, hash, size, chunks, r, () -> true);
	}

	private void publish(
			File source,
			String hash,
			long size,
			MeshChunkIndex chunks,
			Reservation r,
			BooleanSupplier live
	) throws IOException, NoSuchAlgorithmException {
		// DISK_LOCK keeps accounting, other publishes and prune from interleaving with the index
		// write and rename.
		synchronized (DISK_LOCK) {
			if (!live.getAsBoolean()) throw new IOException(
					"media revoked"
			);
			if (source.length() != size) throw new IOException(
					"staged size"
			);
			// A zero-byte fits check fails if the outstanding total no longer fits within the
			// guarded free space.
			if (!fits(0)) throw new IOException(
					"media disk headroom"
			);
			// The index is written before the payload is renamed, so the hash slot is filled only
			// after its index is in place.
			chunks.write(indexFile(hash));
			r.consume(indexStorageBytes(size));
			if (!live.getAsBoolean()) throw new IOException(
					"media revoked"
			);
			final File published = file(hash);
			if (!source.equals(published) && !source.renameTo(published)) throw new IOException(
					"media commit"
			);
			if (!published.isFile() || published.length() != size) throw new IOException(
					"media commit size"
			);
			if (!source.equals(published)) source.delete();
			// Refreshing the modification time keeps prune's cutoff from treating a fresh commit
			// as old.
			published.setLastModified(System.currentTimeMillis());
			previewSourceChanged(published);
		}
	}

	/**
	 * Verifies staged bytes against the expected hash, writes the supplied chunk index, runs the
	 * adopt callback and moves the staged file into its content-addressed slot.
	 */
	void commit(
			File source,
			String hash,
			long size,
			MeshChunkIndex chunks,
			Runnable adopt,
			BooleanSupplier live
	) throws IOException, NoSuchAlgorithmException {
		// Called only to validate the hash before reading the staged file.
		file(hash);
		final File staging = privateStage(source);
		// The supplied index must describe the same length as the staged payload, because only the
		// payload digest is checked below.
		if (!validSize(size) || staging.length() != size || chunks.size != size) throw new IOException(
				"staged size"
		);
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		long total = 0;
		try (InputStream input = new FileInputStream(staging)) {
			final byte[] buffer = new byte[32 * 1024];
			for (int read; (read = input.read(buffer)) != -1;) {
				if (!live.getAsBoolean()) throw new IOException(
						"media revoked"
				);
				if (read == 0) continue;
				total = Math.addExact(total, read);
				if (total > size) throw new IOException(
						"staged size"
				);
				digest.update(buffer, 0, read);
			}
		}
		if (total != size || !MeshMessage.hex(digest.digest()).equals(hash)) throw new IOException(
				"file hash"
		);
		final File canonical = indexFile(hash);
		// When the supplied index already sits at the canonical path, it is re-read and must still
		// match in size and root. In that case nothing extra is reserved, and a zero-byte
		// reservation is allowed.
		final boolean complete = chunks.isAt(canonical);
		if (complete) {
			final MeshChunkIndex canonicalChunks = MeshChunkIndex.read(canonical);
			if (canonicalChunks.size != size || !canonicalChunks.root.equals(chunks.root)) throw new IOException(
					"canonical index changed"
			);
		}
		final long indexBytes = complete ? 0 : indexStorageBytes(size);
		try (Reservation r = new Reservation(indexBytes)) {
			synchronized (DISK_LOCK) {
				if (!live.getAsBoolean()) throw new IOException(
						"media revoked"
				);
				if (!fits(0)) throw new IOException(
						"media disk headroom"
				);
				chunks.write(canonical);
				r.consume(indexBytes);
				if (!live.getAsBoolean()) throw new IOException(
						"media revoked"
				);
				// adopt runs under DISK_LOCK after the index is written and before the rename, and
				// live is checked on both sides of it.
				adopt.run();
				if (!live.getAsBoolean()) throw new IOException(
						"media revoked"
				);
				final File published = file(hash);
				if (!staging.equals(published) && !staging.renameTo(published)) throw new IOException(
						"media commit"
				);
				if (!published.isFile() || published.length() != size) throw new IOException(
						"media commit size"
				);
				published.setLastModified(System.currentTimeMillis());
				previewSourceChanged(published);
			}
		}
	}

	/** Generated previews are an accounting subdomain of the same physical filesystem. */
	static final class PreviewReservation implements AutoCloseable {
		private final DiskSpace space;
		private final File directory;
		private final String key;
		private final long unit;
		/**
		 * reserved is what is still held in the shared map, allocated is the block high-water
		 * mark, logical is bytes written through output, and planned is the rounded total reserved
		 * for those bytes.
		 */
		private long reserved;
		private long allocated;
		private long logical;
		private long planned;
		private boolean closed;
		private File staging;

		PreviewReservation(File supplied, long logicalBytes, DiskSpace diskSpace) throws IOException {
			space = diskSpace; directory = supplied.getCanonicalFile();
			if (!directory.isDirectory()) throw new IOException(
					"preview directory"
			);
			// The preview directory gets its own device key, so it shares a total with media only
			// when it is on the same device.
			key = diskSpace.key(directory); unit = diskSpace.allocationUnit(directory);
			if (unit <= 0) throw new IOException(
					"preview allocation unit"
			); planned = rounded(logicalBytes); extend(planned);
		}

		private long rounded(long size) throws IOException {
			try {
				if (size < 0) throw new ArithmeticException();
				// Same rounding as storageBytes, except that zero still costs one unit; with a
				// unit of 4096, rounded(0) is 4096.
				return Math.addExact(Math.multiplyExact(size == 0 ? 0 : 1 + (size - 1) / unit, unit), unit);
			} catch (ArithmeticException e) {
				throw new IOException("preview disk overflow", e);
			}
		}

		private void extend(long bytes) throws IOException {
			synchronized (DISK_LOCK) {
				if (closed || bytes < 0) throw new IOException("preview reservation state");
				final long available = space.available(directory), guard = space.headroom(directory), active = outstanding.getOrDefault(key, 0L);
				// This repeats the fits test inline because the class is static; the order of the
				// checks avoids overflow in the subtraction.
				if (available < guard || active > available - guard || bytes > available - guard - active) throw new IOException("preview disk headroom");
				try {
					outstanding.put(key, Math.addExact(active, bytes)); reserved = Math.addExact(reserved, bytes);
				} catch (ArithmeticException e) {
					throw new IOException("preview reservation overflow", e);
				}
			}
		}

		private void consume(long bytes) throws IOException {
			synchronized (DISK_LOCK) {
				if (bytes < 0 || bytes > reserved) throw new IOException("preview reservation consume");
				reserved -= bytes;
				final long next = outstanding.getOrDefault(key, 0L) - bytes;
				if (next == 0) outstanding.remove(key); else outstanding.put(key, next);
			}
		}

		synchronized void attach(File supplied) throws IOException {
			// Staging can be attached once, must be a regular file, and must sit directly in the
			// preview directory.
			if (closed || staging != null || !supplied.isFile() || !supplied.getCanonicalFile().getParentFile().equals(directory)) throw new IOException("preview staging");
			staging = supplied; account();
		}

		private void account() throws IOException {
			final long materialized = space.materialized(staging);
			if (materialized < 0) throw new IOException("preview allocation");
			// Uses the same high-water charging as accountMaterialized: any shortfall beyond
			// reserved is extended, then the growth is consumed.
			final long delta = Math.max(0L, materialized - allocated);
			if (delta > reserved) extend(delta - reserved);
			consume(delta); allocated = Math.max(allocated, materialized);
		}

		/**
		 * The stream opens expected for writing, and each write reserves space before writing and
		 * charges the blocks it allocated afterwards.
		 */
		synchronized OutputStream output(File expected) throws IOException {
			if (closed || staging == null || !staging.equals(expected)) throw new IOException("preview stream state");
			return new FilterOutputStream(new FileOutputStream(expected)) {
				private boolean finished;
				private void before(int count) throws IOException {
					if (finished || count < 0) throw new IOException("preview stream closed");
					final long end;
					try {
						end = Math.addExact(logical, count);
					} catch (ArithmeticException e) {
						throw new IOException("preview write overflow", e);
					}
					// planned grows in rounded steps. With a unit of 4096 and planned 8192,
					// writing 200 bytes at logical 4000 gives rounded(4200) = 12288, so 4096 more
					// is reserved.
					final long next = rounded(end);
					if (next > planned) { extend(next - planned); planned = next; }
					logical = end;
				}
				@Override public void write(int b) throws IOException {
					synchronized (PreviewReservation.this) {
						before(1); out.write(b); account();
					}
				}
				@Override public void write(byte[] buffer, int offset, int length) throws IOException {
					// Overriding the array write passes the whole range to the file in one call,
					// under the same accounting as single bytes.
					if ((offset | length) < 0 || offset > buffer.length - length) throw new IndexOutOfBoundsException();
					synchronized (PreviewReservation.this) {
						before(length); out.write(buffer, offset, length); account();
					}
				}
				@Override public void close() throws IOException {
					synchronized (PreviewReservation.this) {
						if (!finished) {
							// The stream is flushed and synced before it closes; finished makes
							// later writes and closes do nothing or fail.
							finished = true; try { out.flush(); ((FileOutputStream) out).getFD().sync(); } finally { out.close(); }
						}
					}
				}
			};
		}

		@Override public synchronized void close() {
			synchronized (DISK_LOCK) {
				// Returns whatever was reserved but never consumed to the shared total.
				if (closed) return; closed = true; final long next = outstanding.getOrDefault(key, 0L) - reserved;
				if (next == 0) outstanding.remove(key); else outstanding.put(key, next); reserved = 0;
			}
		}
	}

	static PreviewReservation reservePreview(File directory, long bytes) throws IOException {
		return new PreviewReservation(directory, bytes, SYSTEM_SPACE);
	}

	/** Deletes an empty, non-symlinked legacy preview placeholder. */
	private static void retireEmptyPreview(File file) throws IOException {
		// Only a zero-length regular file whose path is its canonical form is removed, and
		// removing it bumps the revision.
		if (file.isFile() && file.length() == 0 && file.equals(file.getCanonicalFile())) {
			if (!file.delete()) throw new IOException("preview legacy cleanup"); previewRevision++;
		}
	}

	/** Publishes non-empty staged preview bytes into the target slot while both suppliers report it current. */
	static boolean commitPreview(
			File media,
			File staging,
			File previous,
			BooleanSupplier generationCurrent,
			BooleanSupplier targetCurrent,
			long[] publishedRevision
	) throws IOException {
		// Returns false when the media, staging or generation is no longer valid, or when the
		// target is no longer current. It throws when media, staging and target do not share a
		// parent directory.
		synchronized (DISK_LOCK) {
			if (!media.isFile() ||
					!generationCurrent.getAsBoolean() ||
					!staging.isFile() ||
					staging.length() == 0) return false;
			final File canonicalMedia = media.getCanonicalFile();
			final File canonicalTarget = previous.getCanonicalFile();
			final File canonicalStaging = staging.getCanonicalFile();
			if (!canonicalMedia.getParentFile().equals(canonicalTarget.getParentFile()) ||
					!canonicalStaging.getParentFile().equals(canonicalTarget.getParentFile())) throw new IOException("preview commit path");
			if (!targetCurrent.getAsBoolean()) return false;
			// Empty placeholders under the two older preview names next to the media are removed
			// before publishing.
			retireEmptyPreview(new File(media.getParentFile(), media.getName() + ".preview-v2.jpg"));
			retireEmptyPreview(new File(media.getParentFile(), media.getName() + ".jpg"));
			if (!staging.equals(previous)) {
				if (!staging.renameTo(previous)) throw new IOException("preview publish");
				previewRevision++;
			}
			if (!previous.isFile() || previous.length() == 0) throw new IOException("preview commit size");
			// The caller receives the revision as it stands once this publish is done.
			publishedRevision[0] = previewRevision;
			return true;
		}
	}

	void previewOwner(NearbyPreviewOwner owner) {
		previewOwner = owner;
	}

	public void prune(Set<String> active, long cutoffMillis) {
		synchronized (DISK_LOCK) {
			// Runs under DISK_LOCK so a file cannot be deleted partway through a publish. It
			// deletes only hash-named files older than the cutoff and absent from active; after a
			// delete succeeds, the emoji bundle, index and previews for that name are removed.
			final File[] files = directory.listFiles();
			if (files != null) for (File f: files) if (
					f.lastModified() < cutoffMillis && !active.contains(f.getName()) && f.getName().matches(
							"[a-f0-9]{64}"
					) && f.delete()
			) {
				NearbyEmojiBundle.prune(f.getName()); indexFile(f.getName()).delete(); previewSourceChanged(f); NearbyNativeMedia.removePreviews(f);
			}
		}
	}
}
