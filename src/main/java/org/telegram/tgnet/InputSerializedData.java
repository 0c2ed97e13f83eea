package org.telegram.tgnet;

/**
 * A stream that TL objects are read from. Every read takes an exception flag: when it is set a
 * read past the end or a bad value throws, otherwise the read returns 0, false or null.
 */
public interface InputSerializedData {
    int readInt32(boolean exception);

    long readInt64(boolean exception);

    boolean readBool(boolean exception);

    /** Reads count raw bytes with no length prefix. */
    byte[] readData(int count, boolean exception);

    /** Reads a TL byte string written by writeByteArray. */
    byte[] readByteArray(boolean exception);

    String readString(boolean exception);

    double readDouble(boolean exception);

    int remaining();
}
