/*
 * Writes call ensure to grow the array and then store bytes at limit. Reads call fail to check the
 * bounds and then consume bytes from position, which stays at or below limit. Strings and byte
 * arrays share one TL encoding: a length header, the bytes, and zero padding to a multiple of
 * four. readByteArray undoes exactly what writeByteArray produces.
 */
package org.telegram.tgnet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable little-endian byte buffer that TL objects are written to and read from. Writes
 * append at the end, reads advance from the start.
 */
public class SerializedData implements OutputSerializedData, InputSerializedData {
    /**
     * Capacity can be larger than limit. Bytes past limit are spare room and are never read or
     * exported.
     */
    private byte[] buffer;
    private int limit;
    private int position;

    public SerializedData() {
        this(64);
    }

    public SerializedData(int size) {
        buffer = new byte[Math.max(size, 16)];
    }

    public SerializedData(byte[] data) {
        // The given array is used directly as storage rather than copied, and it is fully readable
        // from position 0.
        buffer = data == null ? new byte[0] : data;
        limit = buffer.length;
    }

    public byte[] toByteArray() {
        // The copy is trimmed to limit, so spare capacity is left out.
        return Arrays.copyOf(buffer, limit);
    }

    public int length() {
        return limit;
    }

    public int getPosition() {
        return position;
    }

    public void cleanup() {
        buffer = new byte[0];
        limit = 0;
        position = 0;
    }

    @Override
    public int remaining() {
        return limit - position;
    }

    private void ensure(int count) {
        if (limit + count > buffer.length) {
            // Growth is the larger of doubling and the exact need. For example, a 16-byte buffer
            // with limit 14 that must take 40 more bytes grows to max(32, 54) = 54.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, limit + count));
        }
    }

    public void writeByte(int value) {
        ensure(1);
        buffer[limit++] = (byte) value;
    }

    @Override
    public void writeInt32(int value) {
        ensure(4);
        for (int i = 0; i < 4; i++) {
            buffer[limit++] = (byte) (value >> (i * 8));
        }
    }

    @Override
    public void writeInt64(long value) {
        ensure(8);
        for (int i = 0; i < 8; i++) {
            buffer[limit++] = (byte) (value >> (i * 8));
        }
    }

    @Override
    public void writeBool(boolean value) {
        // A TL bool is written as one of two int32 constructor ids, and readBool matches them
        // back.
        writeInt32(value ? 0x997275b5 : 0xbc799737);
    }

    @Override
    public void writeBytes(byte[] raw) {
        ensure(raw.length);
        System.arraycopy(raw, 0, buffer, limit, raw.length);
        limit += raw.length;
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes == null) {
            bytes = new byte[0];
        }
        int header;
        // Short lengths take a one-byte header. Longer ones take a 254 marker followed by a
        // three-byte little-endian length, for a four-byte header.
        if (bytes.length < 254) {
            writeByte(bytes.length);
            header = 1;
        } else {
            writeByte(254);
            writeByte(bytes.length);
            writeByte(bytes.length >> 8);
            writeByte(bytes.length >> 16);
            header = 4;
        }
        writeBytes(bytes);
        // The header counts toward alignment. With 5 bytes and a one-byte header, (1 + 5) % 4 = 2,
        // so the loop runs for i = 2 and 3 and adds two zeros, for 8 bytes in total. A remainder
        // of 0 adds nothing.
        for (int i = (header + bytes.length) % 4; i != 0 && i < 4; i++) {
            writeByte(0);
        }
    }

    @Override
    public void writeString(String value) {
        writeByteArray(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeDouble(double value) {
        writeInt64(Double.doubleToRawLongBits(value));
    }

    private boolean fail(int count, String what, boolean exception) {
        // A negative count also fails, so readData with count -1 throws or returns null.
        if (count >= 0 && position + count <= limit) {
            return false;
        }
        if (exception) {
            throw new RuntimeException("read " + what + " error");
        }
        return true;
    }

    @Override
    public int readInt32(boolean exception) {
        if (fail(4, "int32", exception)) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The & 0xff mask stops sign extension, so a byte such as 0xff adds 255 and not -1.
            value |= (buffer[position++] & 0xff) << (i * 8);
        }
        return value;
    }

    @Override
    public long readInt64(boolean exception) {
        if (fail(8, "int64", exception)) {
            return 0;
        }
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= (buffer[position++] & 0xffL) << (i * 8);
        }
        return value;
    }

    @Override
    public boolean readBool(boolean exception) {
        int value = readInt32(exception);
        // With exception off, any value other than the true id reads as false.
        if (value == 0x997275b5) {
            return true;
        } else if (value != 0xbc799737 && exception) {
            throw new RuntimeException("Not bool value!");
        }
        return false;
    }

    @Override
    public byte[] readData(int count, boolean exception) {
        if (fail(count, "raw bytes", exception)) {
            return null;
        }
        byte[] result = Arrays.copyOfRange(buffer, position, position + count);
        position += count;
        return result;
    }

    @Override
    public byte[] readByteArray(boolean exception) {
        // Every failure below resets position to start, so a rejected array consumes nothing,
        // header included.
        int start = position;
        if (fail(1, "byte array", exception)) {
            return null;
        }
        int length = buffer[position++] & 0xff;
        int header = 1;
        if (length >= 254) {
            if (fail(3, "byte array", exception)) {
                position = start;
                return null;
            }
            length = (buffer[position] & 0xff) | (buffer[position + 1] & 0xff) << 8 | (buffer[position + 2] & 0xff) << 16;
            position += 3;
            header = 4;
        }
        // This matches the padding written by writeByteArray. With a one-byte header and a length
        // of 6, (4 - 7 % 4) % 4 = 1 padding byte, which is skipped after the copy.
        int padding = (4 - (header + length) % 4) % 4;
        if (fail(length + padding, "byte array", exception)) {
            position = start;
            return null;
        }
        byte[] result = Arrays.copyOfRange(buffer, position, position + length);
        position += length + padding;
        return result;
    }

    @Override
    public String readString(boolean exception) {
        byte[] bytes = readByteArray(exception);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(readInt64(exception));
    }
}
