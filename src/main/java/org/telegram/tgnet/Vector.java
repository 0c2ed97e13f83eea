package org.telegram.tgnet;

import java.util.ArrayList;
import java.util.List;

/**
 * A TL vector: constructor 0x1cb5c415, a count, then the items. Used as a response object and,
 * through the static helpers, for list fields of other types.
 */
public class Vector<T> extends TLObject {
    public static final int constructor = 0x1cb5c415;

    /** Reads one item of a vector; boxed items read their own constructor id. */
    public interface Reader<T> {
        T read(InputSerializedData stream, boolean exception);
    }

    /** Reads a boxed object whose constructor id has already been read. */
    public interface Deserializer<T> {
        T deserialize(InputSerializedData stream, int constructor, boolean exception);
    }

    public static final Reader<Integer> INT = InputSerializedData::readInt32;
    public static final Reader<Long> LONG = InputSerializedData::readInt64;
    public static final Reader<String> STRING = InputSerializedData::readString;
    public static final Reader<byte[]> BYTES = InputSerializedData::readByteArray;

    public final ArrayList<T> objects = new ArrayList<>();
    private final Reader<T> reader;

    public Vector(Reader<T> reader) {
        this.reader = reader;
    }

    public static <T> Reader<T> boxed(Deserializer<T> deserializer) {
        return (stream, exception) -> deserializer.deserialize(stream, stream.readInt32(exception), exception);
    }

    public static <T> Vector<T> TLDeserialize(InputSerializedData stream, int constructor, boolean exception, Reader<T> reader) {
        return read(stream, constructor, constructor == Vector.constructor ? new Vector<>(reader) : null, "Vector", exception);
    }

    public static <T> Vector<T> TLDeserialize(InputSerializedData stream, int constructor, boolean exception, Deserializer<T> deserializer) {
        return TLDeserialize(stream, constructor, exception, boxed(deserializer));
    }

    @Override
    public void readParams(InputSerializedData stream, boolean exception) {
        ArrayList<T> items = read(stream, reader, exception, false);
        if (items != null) {
            objects.addAll(items);
        }
    }

    @Override
    public void serializeToStream(OutputSerializedData stream) {
        write(stream, objects);
    }

    /** Reads a vector of items; withConstructor is false when the id was already consumed. */
    public static <T> ArrayList<T> read(InputSerializedData stream, Reader<T> reader, boolean exception, boolean withConstructor) {
        if (withConstructor) {
            int magic = stream.readInt32(exception);
            if (magic != constructor) {
                return mismatch("Vector", magic, exception);
            }
        }
        int count = stream.readInt32(exception);
        if (count < 0 || count > stream.remaining()) {
            return mismatch("Vector count", count, exception);
        }
        ArrayList<T> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            T item = reader.read(stream, exception);
            if (item == null) {
                return null;
            }
            result.add(item);
        }
        return result;
    }

    public static <T> ArrayList<T> read(InputSerializedData stream, Reader<T> reader, boolean exception) {
        return read(stream, reader, exception, true);
    }

    public static <T> ArrayList<T> readObjects(InputSerializedData stream, Deserializer<T> deserializer, boolean exception) {
        return read(stream, boxed(deserializer), exception, true);
    }

    /** Writes a vector; items may be TL objects, Integer, Long, String or byte[]. */
    public static void write(OutputSerializedData stream, List<?> list) {
        int count = 0;
        if (list != null) {
            for (Object item : list) {
                count += item == null ? 0 : 1;
            }
        }
        stream.writeInt32(constructor);
        stream.writeInt32(count);
        if (count == 0) {
            return;
        }
        // null items are skipped, so the count matches what a reader gets back
        for (Object item : list) {
            if (item == null) {
                continue;
            } else if (item instanceof TLObject) {
                ((TLObject) item).serializeToStream(stream);
            } else if (item instanceof Integer) {
                stream.writeInt32((Integer) item);
            } else if (item instanceof Long) {
                stream.writeInt64((Long) item);
            } else if (item instanceof String) {
                stream.writeString((String) item);
            } else if (item instanceof byte[]) {
                stream.writeByteArray((byte[]) item);
            } else {
                throw new IllegalArgumentException("can't serialize " + item);
            }
        }
    }
}
