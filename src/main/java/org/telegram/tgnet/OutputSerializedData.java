package org.telegram.tgnet;

/** A stream that TL objects are written to: little-endian numbers and TL-encoded strings and byte arrays. */
public interface OutputSerializedData {
    void writeInt32(int value);

    void writeInt64(long value);

    void writeBool(boolean value);

    /** Writes the bytes as they are, with no length prefix. */
    void writeBytes(byte[] raw);

    /** Writes a TL byte string: length prefix, the bytes and padding to 4 bytes. */
    void writeByteArray(byte[] bytes);

    void writeString(String value);

    void writeDouble(double value);
}
