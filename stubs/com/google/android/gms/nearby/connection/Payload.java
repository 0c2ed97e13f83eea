// Stand-in for com.google.android.gms.nearby.connection.Payload (BYTES and STREAM payloads).
package com.google.android.gms.nearby.connection;

import java.io.InputStream;
import java.util.concurrent.ThreadLocalRandom;

/** A byte array or a stream sent to endpoints, named by a random id. */
public final class Payload {
    /** Payload kinds, as the real class numbers them. */
    public static final class Type {
        public static final int BYTES = 1, FILE = 2, STREAM = 3;

        private Type() {
        }
    }

    /** The stream side of a STREAM payload. */
    public static final class Stream {
        private final InputStream input;

        Stream(InputStream input) {
            this.input = input;
        }

        public InputStream asInputStream() {
            return input;
        }
    }

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final Stream stream;

    Payload(long id, byte[] bytes, InputStream input) {
        this.id = id;
        this.type = bytes != null ? Type.BYTES : Type.STREAM;
        this.bytes = bytes;
        this.stream = input != null ? new Stream(input) : null;
    }

    public static Payload fromBytes(byte[] bytes) {
        if (bytes == null) throw new NullPointerException("bytes");
        return new Payload(ThreadLocalRandom.current().nextLong(), bytes, null);
    }

    public static Payload fromStream(InputStream input) {
        if (input == null) throw new NullPointerException("input");
        return new Payload(ThreadLocalRandom.current().nextLong(), null, input);
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public Stream asStream() {
        return stream;
    }
}
