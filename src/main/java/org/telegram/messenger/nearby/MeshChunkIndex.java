/*
 * Builds, stores, receives and checks a file of SHA-256 digests, one for each fixed-size chunk of
 * a media file, so that each chunk can be verified on its own. Builder hashes media bytes as they
 * stream in and patches the media size into the header at the end. Receiver assembles the same
 * layout from digest pages sent by a peer. read parses any such file and derives a root hash over
 * the header, the chunk size and all digests. An instance serves digest pages from a two-slot
 * cache and compares a Stamp of the file before and after each access, so a replaced or altered
 * file is noticed. write copies the file elsewhere and commits the copy only if it yields the same
 * size and root.
 */
package org.telegram.messenger.nearby;

import android.system.Os;
import android.system.StructStat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * On-disk index of per-chunk SHA-256 hashes: a 12-byte header (magic, media size)
 * followed by one 32-byte digest for every chunk of the media.
 */
final class MeshChunkIndex {
    /**
     * Written first in every index file; read rejects any file whose first int differs.
     */
    private static final int MAGIC = 0x54474331;
    /**
     * Header length: a 4-byte magic int plus an 8-byte media size, so digest i starts at byte 12 +
     * 32 * i.
     */
    private static final int RECORD = 12;
    /**
     * Media bytes covered by one digest; media of 50000 bytes splits into chunks of 24576, 24576
     * and 848 bytes.
     */
    private static final int CHUNK = 24576;
    private static final int DIGEST = 32;
    /**
     * Digest bytes per page (256 digests), the unit that pages are served and received in; it also
     * sizes the I/O buffers.
     */
    private static final int HASH_PAGE = 1024 * 8;
    private static final int PAGE_CACHE = 2;
    /**
     * Parallel with cachedBytes; -1 marks an empty slot, and nextCache picks the slot to overwrite
     * next.
     */
    private final long[] cachedPage = { -1L, -1L };
    private final byte[][] cachedBytes = new byte[PAGE_CACHE][];
    private int nextCache;
    /**
     * Media length in bytes; at least 1 for any instance made by read.
     */
    final long size;
    /**
     * Hex text of the root digest computed by read; used to match a reloaded or copied index.
     */
    final String root;
    private final File file;
    /**
     * Replaced when loadPage accepts a rewritten file that still has the same size and root.
     */
    private Stamp stamp;

    private MeshChunkIndex(long size, String root, File file, Stamp stamp) {
        this.size = size;
        this.root = root;
        this.file = file;
        this.stamp = stamp;
    }

    /**
     * Ceiling division: 1 and 24576 give 1 chunk, 24577 gives 2; there is no empty index, so sizes
     * below 1 are rejected.
     */
    static long countLong(long fileSize) {
        if (fileSize < 1) throw new IllegalArgumentException("media size");
        return (fileSize - 1) / CHUNK + 1;
    }

    /**
     * multiplyExact throws ArithmeticException instead of wrapping for absurd sizes; 50000 bytes
     * gives 3 * 32 = 96.
     */
    static long hashBytes(long fileSize) {
        return Math.multiplyExact(countLong(fileSize), (long) DIGEST);
    }

    /**
     * Exact length an index file must have; read compares it with the file length, for example 12
     * + 96 = 108 for 50000 bytes.
     */
    static long fileBytes(long fileSize) {
        return Math.addExact((long) RECORD, hashBytes(fileSize));
    }

    /**
     * Byte position of a chunk within the media; block 2 starts at 49152.
     */
    static long offset(long block) {
        if (block < 0) throw new IllegalArgumentException("block");
        return Math.multiplyExact(block, (long) CHUNK);
    }

    /**
     * Only the last chunk can be short: with size 50000, block 2 gives 50000 - 49152 = 848.
     */
    int length(long block) {
        if (block < 0 || block >= countLong(size)) throw new IllegalArgumentException("block");
        return (int) Math.min(CHUNK, size - offset(block));
    }

    /**
     * Returns a copy so callers cannot alter the cached array; the lock guards the cache slots and
     * the stamp.
     */
    synchronized byte[] page(long index) {
        return loadPage(index).clone();
    }

    /**
     * Returns the cached array itself, so it must be called with the lock held and its result must
     * not be modified. If the stamp differs, the whole file is re-read and accepted only with the
     * same size and root; both cache slots are then cleared because their pages may be stale.
     */
    private byte[] loadPage(long index) {
        try {
            Stamp current = new Stamp(file);
            // The file was replaced or modified: reload it and drop cached pages if it still matches.
            if (!stamp.same(current)) {
                try {
                    MeshChunkIndex changed = read(file);
                    if (changed.size != size || !changed.root.equals(root)) throw new IOException("index changed");
                    stamp = changed.stamp;
                    Arrays.fill(cachedPage, -1);
                    Arrays.fill(cachedBytes, null);
                } catch (IOException error) {
                    // IOException passes through unchanged; any other failure from read is wrapped
                    // so callers see one exception type.
                    throw error;
                } catch (Exception error) {
                    throw new IOException("index changed", error);
                }
            }
            long offset;
            try {
                // Start of the page within the digest area; page 1 starts at byte 8192 of the
                // digests.
                offset = Math.multiplyExact(index, (long) HASH_PAGE);
            } catch (ArithmeticException error) {
                throw new IOException("index page", error);
            }
            long bytes = hashBytes(size);
            // With size 50000 there are 96 digest bytes, so only page 0 is in range.
            if (index < 0 || offset >= bytes) throw new IOException("index page");
            // A cache hit returns here, after the stamp check above but before any file read.
            for (int i = 0; i < cachedPage.length; i++) if (cachedPage[i] == index) return cachedBytes[i];
            // The last page may be short: 96 bytes in the example above.
            byte[] loaded = new byte[(int) Math.min((long) HASH_PAGE, bytes - offset)];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                // Skips the 12-byte header to reach the digests.
                input.seek(Math.addExact((long) RECORD, offset));
                input.readFully(loaded);
            }
            // A second stamp check catches a change made during the read, so a torn page is never
            // cached.
            if (!stamp.same(new Stamp(file))) throw new IOException("index changed during page read");
            // Slots alternate 0, 1, 0, …, evicting the older of the two loaded pages regardless of
            // hits; the mask keeps the slot at 0 or 1 even after nextCache wraps.
            int target = nextCache++ & 1;
            cachedPage[target] = index;
            cachedBytes[target] = loaded;
            return loaded;
        } catch (Throwable error) {
            // Lets the checked IOException escape even though the method declares none.
            throw rethrow(error);
        }
    }

    /**
     * Returns false, without throwing, for an out-of-range block, null bytes or a wrong length.
     * Otherwise it compares the stored digest with a fresh SHA-256 of the bytes using
     * MessageDigest.isEqual. Only the page lookup holds the lock; hashing runs outside it.
     */
    boolean valid(long block, byte[] bytes) throws NoSuchAlgorithmException {
        if (block < 0 || block >= countLong(size) || bytes == null || bytes.length != length(block)) return false;
        // Block 300 has its digest at byte 9600, which is page 1 at offset 1408; since 8192 is a
        // multiple of 32, a digest never spans two pages.
        long hashOffset = Math.multiplyExact(block, (long) DIGEST);
        byte[] expected;
        synchronized (this) {
            byte[] page = loadPage(hashOffset / HASH_PAGE);
            int offset = (int) (hashOffset % HASH_PAGE);
            expected = Arrays.copyOfRange(page, offset, offset + DIGEST);
        }
        return MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Checks the magic and the exact file length, then hashes the header, the chunk size and every
     * digest into the root. Stamps taken before and after must match, or the file changed while it
     * was being read.
     */
    static MeshChunkIndex read(File file) throws IOException, NoSuchAlgorithmException {
        Stamp before = new Stamp(file);
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file), HASH_PAGE))) {
            if (input.readInt() != MAGIC) throw new IOException("index version");
            long size = input.readLong();
            // A truncated or padded file fails this test; an enormous stored size makes fileBytes
            // throw ArithmeticException instead.
            if (size < 1 || file.length() != fileBytes(size)) throw new IOException("index length");
            // The root covers the header, the chunk size and every chunk hash.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Room for the 12-byte header plus the 4-byte chunk size.
            ByteArrayOutputStream head = new ByteArrayOutputStream(RECORD + Integer.BYTES);
            DataOutputStream out = new DataOutputStream(head);
            out.writeInt(MAGIC);
            out.writeLong(size);
            // Because the chunk size is hashed too, the same digests under a different chunk size
            // give a different root.
            out.writeInt(CHUNK);
            digest.update(head.toByteArray());
            byte[] buffer = new byte[HASH_PAGE];
            for (;;) {
                int count = input.read(buffer);
                if (count == -1) break;
                // The header has already been consumed, so only the digest bytes reach the digest
                // here.
                if (count != 0) digest.update(buffer, 0, count);
            }
            Stamp after = new Stamp(file);
            if (!before.same(after)) throw new IOException("index changed during read");
            // The later stamp is kept, so loadPage compares against the file as it was when
            // hashed.
            return new MeshChunkIndex(size, MeshMessage.hex(digest.digest()), file, after);
        }
    }

    /**
     * Canonical paths make relative paths and symbolic links to the same file compare equal.
     */
    boolean isAt(File target) throws IOException {
        return file.getCanonicalFile().equals(target.getCanonicalFile());
    }

    /**
     * Does nothing when the destination already is this file. Otherwise it copies into a synced
     * temporary file, re-reads the copy and renames it over the destination only if size and root
     * match.
     */
    void write(File destination) throws IOException, NoSuchAlgorithmException {
        if (isAt(destination)) return;
        // Created in the destination's directory, so the rename stays within one directory.
        File temporary = File.createTempFile("index-commit-", ".part", destination.getParentFile());
        try {
            try (InputStream input = new FileInputStream(file); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[HASH_PAGE];
                for (;;) {
                    int count = input.read(buffer);
                    if (count == -1) break;
                    if (count != 0) output.write(buffer, 0, count);
                }
                output.getFD().sync();
            }
            MeshChunkIndex copied = read(temporary);
            if (copied.size != size || !copied.root.equals(root)) throw new IOException("copied index changed");
            // renameTo reports failure only through its return value, so false is turned into an
            // exception.
            if (!temporary.renameTo(destination)) throw new IOException("index commit");
        } finally {
            // After a successful rename no file remains under the temporary name; after a failure
            // this removes the partial copy.
            temporary.delete();
        }
    }

    /** Throws a checked exception from a method that does not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw rethrow(error).
        throw (T) thrown;
    }

    /**
     * Writes the header with the declared size at creation; pages may then be written in any
     * order, and finish accepts the result only if its root matches. The index returned by finish
     * refers to the temporary file, which close deletes, so it must be copied with write before
     * close.
     */
    static final class Receiver implements AutoCloseable {
        private final File temporary;
        private final long size;
        private boolean closed;

        Receiver(File directory, long size) throws IOException {
            // Zero or negative sizes cannot form an index, as in countLong.
            if (size < 1) throw new IOException("index size");
            this.size = size;
            temporary = File.createTempFile("received-index-", ".part", directory);
            try (RandomAccessFile index = new RandomAccessFile(temporary, "rw")) {
                index.writeInt(MAGIC);
                index.writeLong(size);
            } catch (IOException error) {
                // Leaves no temporary file behind when the header cannot be written.
                temporary.delete();
                throw error;
            }
        }

        /**
         * Accepts a page only at a valid index and with its exact length: a full 8192 bytes, or
         * the remainder for the last page. For size 50000 only index 0 with 96 bytes passes. Each
         * call reopens the file and writes just past the header at the page's offset.
         */
        synchronized void page(long index, byte[] page) throws IOException {
            if (closed) throw new IOException("closed index receiver");
            long offset;
            try {
                offset = Math.multiplyExact(index, (long) HASH_PAGE);
            } catch (ArithmeticException error) {
                throw new IOException("index page", error);
            }
            if (index < 0 || offset >= hashBytes(size) || page.length != Math.min((long) HASH_PAGE, hashBytes(size) - offset)) {
                throw new IOException("index page size");
            }
            try (RandomAccessFile output = new RandomAccessFile(temporary, "rw")) {
                output.seek(Math.addExact((long) RECORD, offset));
                output.write(page);
            }
        }

        /**
         * Syncs the file and re-reads it in full. This fails on a wrong length, and rejects the
         * index when any digest differs from the sender's, because the root then differs. It does
         * not close the receiver.
         */
        synchronized MeshChunkIndex finish(String root) throws IOException, NoSuchAlgorithmException {
            if (closed) throw new IOException("closed index receiver");
            try (RandomAccessFile output = new RandomAccessFile(temporary, "rw")) {
                output.getFD().sync();
            }
            MeshChunkIndex index = read(temporary);
            if (!index.root.equals(root)) throw new IOException("index root");
            return index;
        }

        @Override
        public synchronized void close() {
            // Makes later page and finish calls fail.
            closed = true;
            temporary.delete();
        }
    }

    /**
     * Any slicing of the same media gives the same digests, since chunk boundaries are tracked
     * across calls. Adding 30000 bytes writes one digest and leaves offset 5424. Adding 20000 more
     * fills the remaining 19152 bytes, writes a second digest and leaves 848, whose digest finish
     * writes. The index returned by finish refers to the temporary file, which close deletes.
     */
    static final class Builder implements AutoCloseable {
        private final File temporary;
        private final FileOutputStream stream;
        private final DataOutputStream out;
        /**
         * Running digest of the current chunk; each call to digest() also resets it for the next
         * chunk.
         */
        private final MessageDigest block = MessageDigest.getInstance("SHA-256");
        private long size;
        /**
         * Bytes already hashed in the current chunk, between 0 and CHUNK - 1 between calls.
         */
        private int offset;
        private boolean finished;

        /**
         * On any failure the stream is closed, with close errors added as suppressed, and the
         * temporary file is deleted before rethrowing.
         */
        Builder(File directory) throws IOException, NoSuchAlgorithmException {
            temporary = File.createTempFile("chunk-index-", ".part", directory);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(temporary);
                DataOutputStream data = new DataOutputStream(new BufferedOutputStream(output, HASH_PAGE));
                data.writeInt(MAGIC);
                // The real size is patched in by finish().
                data.writeLong(0);
                stream = output;
                out = data;
            } catch (Exception | Error error) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception suppressed) {
                        error.addSuppressed(suppressed);
                    }
                }
                temporary.delete();
                throw error;
            }
        }

        void add(byte[] data, int offset, int length) throws IOException {
            // Written as offset > data.length - length so that offset + length cannot overflow an
            // int.
            if (finished || offset < 0 || length < 0 || offset > data.length - length) {
                throw new IOException("index builder state");
            }
            try {
                // The size grows before hashing, so the running total is checked for overflow
                // first.
                size = Math.addExact(size, (long) length);
            } catch (ArithmeticException error) {
                throw new IOException("media size overflow", error);
            }
            while (length > 0) {
                int count = Math.min(length, CHUNK - this.offset);
                block.update(data, offset, count);
                offset += count;
                length -= count;
                this.offset += count;
                if (this.offset == CHUNK) {
                    out.write(block.digest());
                    this.offset = 0;
                }
            }
        }

        /**
         * Writes the digest of a trailing partial chunk, then flushes, syncs and closes the
         * stream. It then patches the real size over the zero in the header and syncs again, and
         * returns read of the file so the result carries a root. An empty builder cannot finish.
         */
        MeshChunkIndex finish() throws IOException, NoSuchAlgorithmException {
            if (finished || size < 1) throw new IOException("empty/finished index");
            if (offset != 0) out.write(block.digest());
            out.flush();
            stream.getFD().sync();
            out.close();
            finished = true;
            try (RandomAccessFile index = new RandomAccessFile(temporary, "rw")) {
                // Skips the 4-byte magic to reach the size field.
                index.seek(Integer.BYTES);
                index.writeLong(size);
                index.getFD().sync();
            }
            return read(temporary);
        }

        @Override
        public void close() throws IOException {
            try {
                // After finish the stream is already closed, so only an unfinished builder closes
                // it here.
                if (!finished) out.close();
            } finally {
                temporary.delete();
            }
        }
    }

    /** Identity of a file on disk, used to notice when it is replaced or modified. */
    private static final class Stamp {
        final long device;
        final long inode;
        final long bytes;
        final long modified;

        Stamp(File file) throws IOException {
            try {
                // Device and inode identify the file even after it is replaced by rename; size and
                // modification time catch writes in place. A failed stat becomes an IOException.
                StructStat stat = Os.stat(file.getPath());
                device = stat.st_dev;
                inode = stat.st_ino;
                bytes = stat.st_size;
                modified = file.lastModified();
            } catch (Exception error) {
                throw new IOException("index stat", error);
            }
        }

        /**
         * Two stamps match only if all four fields are equal.
         */
        boolean same(Stamp other) {
            return device == other.device && inode == other.inode && bytes == other.bytes && modified == other.modified;
        }
    }
}
