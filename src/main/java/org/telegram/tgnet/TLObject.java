package org.telegram.tgnet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The base of every TL type. Concrete types write their constructor id first, then their fields. */
public class TLObject {
    public int getObjectSize() {
        SerializedData data = new SerializedData();
        serializeToStream(data);
        int size = data.length();
        data.cleanup();
        return size;
    }

    public void readParams(InputSerializedData stream, boolean exception) {
    }

    public void serializeToStream(OutputSerializedData stream) {
    }

    public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
        return null;
    }

    /** The id written in place of a missing object; reading it gives null. */
    public static final int NULL = 0x56730bcc;

    /** Reads the params of an object made for the constructor; null object means an unknown constructor. */
    public static <T extends TLObject> T read(InputSerializedData stream, int constructor, T object, String type, boolean exception) {
        if (object == null) {
            return constructor == NULL ? null : mismatch(type, constructor, exception);
        }
        object.readParams(stream, exception);
        return object;
    }

    /** Throws for an unknown constructor when exception is set, returns null otherwise. */
    public static <T> T mismatch(String type, int constructor, boolean exception) {
        if (exception) {
            throw new RuntimeException(String.format("can't parse magic %x in %s", constructor, type));
        }
        return null;
    }

    protected static void writeObject(OutputSerializedData stream, TLObject object) {
        if (object == null) {
            stream.writeInt32(NULL);
        } else {
            object.serializeToStream(stream);
        }
    }

    /** Reads a string map written by writeMap: a vector of keys and values in turn. */
    protected static HashMap<String, String> readMap(InputSerializedData stream, boolean exception) {
        ArrayList<String> items = Vector.read(stream, Vector.STRING, exception);
        if (items == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < items.size(); i += 2) {
            map.put(items.get(i), items.get(i + 1));
        }
        return map;
    }

    protected static void writeMap(OutputSerializedData stream, HashMap<String, String> map) {
        ArrayList<String> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            items.add(entry.getKey());
            items.add(entry.getValue());
        }
        Vector.write(stream, items);
    }

    protected static int flag(int flags, int bit, boolean on) {
        return on ? flags | bit : flags & ~bit;
    }
}
