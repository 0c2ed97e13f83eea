package org.telegram.messenger.nearby;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Durable bitmap of the verified blocks of one partial download (the ".map" file): a header
 * (magic, media size, digest of hash and root) followed by one bit per block, LSB first, so that
 * page p (8192 blocks) is the byte slice starting at p * 1024.
 */
final class MeshAvailability implements AutoCloseable {
    private static final int MAGIC = 0x54474d31;
    private static final int HEADER = 4 + 8 + 32;

    private final RandomAccessFile map;
    private final long size;
    private final String root;
    /** Pages whose marked blocks were re-hashed against the index since the map was opened. */
    private final Set<Long> validated = new HashSet<>();
    private File validatedData;
    private boolean closed;

    MeshAvailability(File mapFile, long size, String hash, String root) throws IOException {
        this.size = size;
        this.root = root;
        long length = fileBytes(size);
        byte[] key = key(hash, root);
        map = new RandomAccessFile(mapFile, "rw");
        try {
            boolean reuse = false;
            if (map.length() == length) {
                map.seek(0);
                byte[] stored = new byte[32];
                reuse = map.readInt() == MAGIC && map.readLong() == size;
                if (reuse) {
                    map.readFully(stored);
                    reuse = Arrays.equals(stored, key);
                }
            }
            if (!reuse) {
                map.setLength(0);
                map.setLength(length);
                map.seek(0);
                map.writeInt(MAGIC);
                map.writeLong(size);
                map.write(key);
                map.getFD().sync();
            }
        } catch (IOException | RuntimeException error) {
            map.close();
            throw error;
        }
    }

    /** Size of the map file for media of the given size. */
    static long fileBytes(long size) {
        return Math.addExact((long) HEADER, (MeshChunkIndex.countLong(size) + 7) / 8);
    }

    /**
     * Returns the page bitmap after re-verifying each marked block of the page against the index
     * (once per page while the map is open); blocks that fail are cleared durably.
     */
    synchronized byte[] validatePage(long page, MeshChunkIndex index, File data) throws IOException, NoSuchAlgorithmException {
        ensureOpen();
        if (index == null || index.size != size || !index.root.equals(root)) throw new IOException("availability index");
        int bits = MeshSwarmV2.bits(size, page);
        byte[] bitmap = read(page, bits);
        if (!data.equals(validatedData)) {
            validated.clear();
            validatedData = data;
        }
        if (validated.contains(page)) return bitmap;
        boolean changed = false;
        long first = Math.multiplyExact(page, MeshSwarmV2.PAGE_BITS);
        try (RandomAccessFile input = new RandomAccessFile(data, "r")) {
            for (int block = 0; block < bits; block++) {
                if (!MeshSwarmV2.bit(bitmap, block)) continue;
                long number = first + block;
                byte[] bytes = new byte[index.length(number)];
                long offset = MeshChunkIndex.offset(number);
                boolean ok = offset + bytes.length <= input.length();
                if (ok) {
                    input.seek(offset);
                    input.readFully(bytes);
                    ok = index.valid(number, bytes);
                }
                if (!ok) {
                    MeshSwarmV2.bit(bitmap, block, false);
                    changed = true;
                }
            }
        }
        if (changed) write(page, bitmap);
        validated.add(page);
        return bitmap;
    }

    /**
     * Makes the written blocks of the data file durable, marks them in the map and returns the
     * updated page bitmap.
     */
    synchronized byte[] checkpoint(long page, Set<Long> blockNumbers, File data) throws IOException {
        ensureOpen();
        int bits = MeshSwarmV2.bits(size, page);
        long first = Math.multiplyExact(page, MeshSwarmV2.PAGE_BITS);
        for (long number : blockNumbers) {
            if (number < first || number >= first + bits) throw new IOException("availability block");
        }
        try (RandomAccessFile output = new RandomAccessFile(data, "rw")) {
            output.getFD().sync();
        }
        byte[] bitmap = read(page, bits);
        for (long number : blockNumbers) MeshSwarmV2.bit(bitmap, (int) (number - first), true);
        write(page, bitmap);
        return bitmap;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            map.close();
        } catch (IOException ignored) {
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("availability closed");
    }

    private byte[] read(long page, int bits) throws IOException {
        byte[] bitmap = new byte[(bits + 7) / 8];
        map.seek(HEADER + page * (MeshSwarmV2.PAGE_BITS / 8));
        map.readFully(bitmap);
        // Bits past the last block are never set.
        if (bits % 8 != 0) bitmap[bitmap.length - 1] &= (byte) ((1 << (bits % 8)) - 1);
        return bitmap;
    }

    private void write(long page, byte[] bitmap) throws IOException {
        map.seek(HEADER + page * (MeshSwarmV2.PAGE_BITS / 8));
        map.write(bitmap);
        map.getFD().sync();
    }

    private static byte[] key(String hash, String root) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest((hash + "\n" + root).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }
}
