/*
 * Builds and checks binary frames: frame writes marker bytes 11 and 2, the op, token, id and a
 * coordinate, and parse reads them back. Parse rejects any packet whose body length does not match
 * what the op and file size require. Depending on op, the coordinate is an availability page, an
 * index page or a chunk number. The bit helpers read and write the bitmaps these bodies carry.
 */
package org.telegram.messenger.nearby;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class MeshSwarmV2 {
    static final int MAX_PACKET = 24640, ALL_COMPLETE = 3;
    static final long PAGE_BITS = 8192, PAGE_BYTES = 8192;

    static final class Frame {
        /**
         * offset is where the body starts within bytes, which is the same array parse was given.
         */
        final int op, flags, count, offset; final long token, number; final String id; final byte[] bytes;
        Frame(int op, long token, String id, long number, int flags, int count, byte[] bytes, int offset) {
            this.op = op; this.token = token; this.id = id; this.number = number; this.flags = flags;
            this.count = count; this.bytes = bytes; this.offset = offset;
        }
    }

    /**
     * Rounds the chunk count up to whole availability pages, e.g. 8193 chunks give (8192/8192)+1 =
     * 2.
     */
    static long pages(long size) { return ((MeshChunkIndex.countLong(size) - 1) / PAGE_BITS) + 1; }
    /**
     * Returns the number of chunks on page base; only the last page is partial. For example, 10000
     * chunks and base 1 give min(8192, 1808) = 1808.
     */
    static int bits(long size, long base) throws IOException {
        long page, count;
        // first chunk covered by this availability page; overflow means a bogus page number
        try { page = Math.multiplyExact(base, PAGE_BITS); } catch (ArithmeticException e) { throw new IOException("availability page", e); }
        count = MeshChunkIndex.countLong(size);
        if (base < 0 || page >= count) throw new IOException("availability page");
        return (int) Math.min(PAGE_BITS, count - page);
    }
    static byte[] frame(int op, long token, String id, long coordinate, int flags, int count, byte[] body) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream(body.length + 59);
        DataOutputStream out = new DataOutputStream(data);
        out.writeByte(11); out.writeByte(2); out.writeByte(op); out.writeLong(token);
        NearbyHistory.writeId(out, id);
        // Only op 2 writes flags and a 16-bit count, with flags before the coordinate, so parse
        // must read fields in this same order.
        if (op == 2) { out.writeByte(flags); out.writeLong(coordinate); out.writeShort(count); }
        else out.writeLong(coordinate);
        out.write(body);
        return data.toByteArray();
    }
    static Frame parse(byte[] packet, long size) throws IOException {
        DataInputStream input; int op, flags = 0, count = 0; long token, coordinate;
        if (packet == null || packet.length < 51 || packet.length > MAX_PACKET || !MeshMedia.validSize(size)) throw new IOException("wide frame size");
        input = new DataInputStream(new ByteArrayInputStream(packet));
        if (input.readUnsignedByte() != 11 || input.readUnsignedByte() != 2) throw new IOException("wide version");
        op = input.readUnsignedByte(); token = input.readLong(); String id = NearbyHistory.readId(input);
        if (op == 2) flags = input.readUnsignedByte();
        coordinate = input.readLong();
        if (coordinate < 0) throw new IOException("wide coordinate");
        if (op == 2) {
            count = input.readUnsignedShort();
            if ((flags & ~ALL_COMPLETE) != 0) throw new IOException("wide flags");
            // Flag 2 must come with flag 1, coordinate 0, count 0 and no body. Otherwise the body
            // is a bitmap of exactly that page's chunk count, e.g. 10 bits in 2 bytes.
            if ((flags & 2) != 0) { if ((flags & 1) == 0 || coordinate != 0 || count != 0 || input.available() != 0) throw new IOException("all-ready shape"); }
            else { if (count != bits(size, coordinate) || input.available() != (count + 7) / 8) throw new IOException("availability shape");
                // unused high bits of the last bitmap byte must be clear
                int tail = count % 8; if (tail != 0 && (packet[packet.length - 1] & ~((1 << tail) - 1)) != 0) throw new IOException("availability tail"); }
        } else if (op == 1) { bits(size, coordinate); if (input.available() != 0) throw new IOException("query shape"); }
        else if (op == 3 || op == 4) {
            long page, total;
            try { page = Math.multiplyExact(coordinate, PAGE_BYTES); } catch (ArithmeticException e) { throw new IOException("index coordinate", e); }
            total = MeshChunkIndex.hashBytes(size);
            // Op 3 must be empty, while op 4 carries exactly that index page's hash bytes, which
            // are shorter on the last page.
            if (page >= total || input.available() != (op == 3 ? 0 : (int) Math.min(PAGE_BYTES, total - page))) throw new IOException("index shape");
        }
        else if (op == 5 || op == 6 || op == 9) {
            if (coordinate >= MeshChunkIndex.countLong(size)) throw new IOException("block coordinate");
            // A chunk holds at most 24576 bytes, fewer at the end of the file. Only op 6 carries
            // them.
            int blockSize = (int) Math.min(24576L, size - MeshChunkIndex.offset(coordinate));
            if (input.available() != (op == 5 || op == 9 ? 0 : blockSize)) throw new IOException("block shape");
        } else throw new IOException("wide opcode");
        // The unread bytes are the body, so this offset points at its first byte.
        return new Frame(op, token, id, coordinate, flags, count, packet, packet.length - input.available());
    }
    /**
     * Bits run least significant first within each byte, and an out-of-range index reads as false.
     */
    static boolean bit(byte[] bits, int index) { return index >= 0 && index / 8 < bits.length && (bits[index / 8] & (1 << (index % 8))) != 0; }
    /**
     * This setter does no bounds check, so index must lie inside bits.
     */
    static void bit(byte[] bits, int index, boolean value) {
        if (value) bits[index / 8] |= 1 << (index % 8); else bits[index / 8] &= ~(1 << (index % 8));
    }
}
