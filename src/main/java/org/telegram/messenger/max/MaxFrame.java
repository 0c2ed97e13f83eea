/*
 * Converts messages between a JSON object and a binary frame. The frame is a 10-byte big-endian
 * header followed by a MessagePack body: version, command, a 16-bit sequence, a 16-bit opcode and
 * a 32-bit length word. encode packs the payload through write and then adds the header. decode
 * checks the header, expands an LZ4 body with lz4 when it is marked compressed, and rebuilds JSON
 * through read. write and read mirror each other on two cases: large integers and every cid or
 * messageId number travel as extension type 1 wrapping a packed long, and "wave" arrays travel as
 * binary.
 */
package org.telegram.messenger.max;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.core.ExtensionTypeHeader;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

public final class MaxFrame {
    /**
     * Held as ints, but encode writes only the low 8 bits of command and the low 16 bits of
     * sequence and opcode; decode returns them unsigned, 0..255 and 0..65535.
     */
    public final int command;
    public final int sequence;
    public final int opcode;
    public final JSONObject payload;
    /**
     * The first header byte must equal this exactly, or decode throws.
     */
    private static final int PROTOCOL_VERSION = 10;
    private static final byte LONG_EXT = 1;
    /**
     * Caps a whole frame, header included, at 16 MiB, which also keeps the body size within the
     * 24-bit size field.
     */
    private static final int MAX_FRAME = 1 << 24;
    private static final int MAX_PAYLOAD_NEST = 48;
    /**
     * This limit and the next apply only while decoding: collection counts, and the lengths of
     * strings, binaries, extensions and LZ4 output.
     */
    private static final int MAX_COLLECTION_ITEMS = 100_000;
    private static final int MAX_BINARY_BYTES = 1 << 24;

    public MaxFrame(int command, int sequence, int opcode, JSONObject payload) {
        this.command = command;
        this.sequence = sequence;
        this.opcode = opcode;
        this.payload = payload;
    }

    /**
     * A null payload produces an empty body, which decode turns back into an empty object.
     */
    public byte[] encode() throws IOException, JSONException {
        ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
        try (MessagePacker packer = MessagePack.newDefaultPacker(payloadBytes)) {
            if (payload != null) {
                write(packer, payload, 0);
            }
        }
        byte[] data = payloadBytes.toByteArray();
        // header is 10 bytes, the whole frame must fit into MAX_FRAME
        if (data.length > MAX_FRAME - 10) throw new IOException("Frame too large");
        ByteBuffer out = ByteBuffer.allocate(data.length + 10);
        // The length goes out as a full int, but data.length stays below 2^24, so the top byte is
        // always 0. decode reads that byte as the compression factor, so encoded frames are never
        // marked compressed.
        out.put((byte) PROTOCOL_VERSION).put((byte) command).putShort((short) sequence).putShort((short) opcode);
        out.putInt(data.length).put(data);
        return out.array();
    }

    /**
     * Returns an empty payload object when the body is empty or a MessagePack nil. Any other
     * non-object top-level value, trailing bytes or a size mismatch throws IOException.
     */
    public static MaxFrame decode(byte[] packet) throws IOException, JSONException {
        if (packet.length < 10 || packet.length > MAX_FRAME) throw new IOException("Invalid frame size");
        ByteBuffer in = ByteBuffer.wrap(packet);
        if ((in.get() & 255) != PROTOCOL_VERSION) throw new IOException("Unsupported wire version");
        int command = in.get() & 255;
        int sequence = in.getShort() & 0xffff;
        int opcode = in.getShort() & 0xffff;
        // The last header word packs two fields; for example 0x03000010 gives compression 3 and
        // size 16, so 16 body bytes are expanded with factor 3.
        long combined = in.getInt() & 0xffffffffL;
        int compression = (int) (combined >>> 24);
        int size = (int) (combined & 0xffffff);
        // The declared size must cover exactly the bytes after the header, so padding or a second
        // frame in the same packet is rejected.
        if (size != packet.length - 10) throw new IOException("Invalid payload length");
        byte[] data = new byte[size];
        in.get(data);
        if (compression != 0) data = lz4(data, compression);
        Object value = JSONObject.NULL;
        if (data.length > 0) {
            try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data)) {
                value = read(unpacker, 0);
                if (unpacker.hasNext()) throw new IOException("Trailing payload");
            }
        }
        if (!(value == JSONObject.NULL || value instanceof JSONObject)) throw new IOException("Expected object");
        return new MaxFrame(command, sequence, opcode, value instanceof JSONObject ?
                (JSONObject) value : new JSONObject());
    }

    /**
     * depth counts container levels, and map and array values are written at depth + 1, so nesting
     * beyond MAX_PAYLOAD_NEST throws. Types with no branch are packed as their toString text.
     */
    private static void write(MessagePacker packer, Object value, int depth) throws IOException, JSONException {
        if (depth > MAX_PAYLOAD_NEST) throw new IOException("Payload nesting");
        if (value == null || value == JSONObject.NULL) {
            packer.packNil();
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // The header count comes from length(), and the loop then writes exactly that many key
            // and value pairs.
            packer.packMapHeader(object.length());
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                packer.packString(key);
                Object item = object.get(key);
                // Only when the enclosing object's _type is AUDIO or VIDEO is a "wave" array
                // packed as binary, one byte per sample. More than 256 samples, or any sample
                // outside 0..255, throws.
                if ("wave".equals(key) && ("AUDIO".equals(object.optString("_type")) || "VIDEO".equals(object.optString("_type"))) &&
                        item instanceof JSONArray) {
                    JSONArray waveform = (JSONArray) item;
                    if (waveform.length() > 256) throw new IOException("Waveform size");
                    byte[] binary = new byte[waveform.length()];
                    for (int i = 0; i < binary.length; i++) {
                        int part = waveform.getInt(i);
                        if (part < 0 || part > 255) throw new IOException("Waveform value");
                        binary[i] = (byte) part;
                    }
                    item = binary;
                }
                // cid and messageId numbers always use the long extension, even when small; 42,
                // for example, becomes extension type 1 whose payload is the packed 42.
                // Non-numeric values take the normal path.
                if (("cid".equals(key) || "messageId".equals(key)) && item instanceof Number) {
                    writeLong(packer, ((Number) item).longValue());
                } else {
                    write(packer, item, depth + 1);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            packer.packArrayHeader(array.length());
            for (int i = 0; i < array.length(); i++) write(packer, array.get(i), depth + 1);
        } else if (value instanceof Boolean) {
            packer.packBoolean((Boolean) value);
        } else if (value instanceof Float || value instanceof Double) {
            packer.packDouble(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            long number = ((Number) value).longValue();
            // The bounds are ±(2^53 − 1), the largest integers a double holds exactly. Values
            // outside go through writeLong instead of as a plain integer.
            if (number >= -9007199254740991L && number <= 9007199254740991L) packer.packLong(number);
            else writeLong(packer, number);
        } else if (value instanceof byte[]) {
            byte[] binary = (byte[]) value;
            packer.packBinaryHeader(binary.length);
            packer.writePayload(binary);
        } else packer.packString(value.toString());
    }

    /**
     * Packs the value alone into a separate buffer, then emits that buffer as the payload of
     * extension LONG_EXT. read undoes this by unpacking the payload recursively.
     */
    private static void writeLong(MessagePacker packer, long value) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (MessagePacker unboxedLong = MessagePack.newDefaultPacker(raw)) {
            unboxedLong.packLong(value);
        }
        byte[] bytes = raw.toByteArray();
        packer.packExtensionTypeHeader(LONG_EXT, bytes.length);
        packer.writePayload(bytes);
    }

    /**
     * Maps nil to JSONObject.NULL, integers to Long, floats to Double, strings to String, binary
     * to byte[], arrays to JSONArray and maps to JSONObject.
     */
    private static Object read(MessageUnpacker unpacker, int depth) throws IOException, JSONException {
        if (depth > MAX_PAYLOAD_NEST) throw new IOException("Payload nesting");
        switch (unpacker.getNextFormat().getValueType()) {
            case NIL:
                unpacker.unpackNil();
                return JSONObject.NULL;
            case BOOLEAN:
                return unpacker.unpackBoolean();
            case INTEGER:
                return unpacker.unpackLong();
            case FLOAT:
                return unpacker.unpackDouble();
            case STRING:
                int textLength = unpacker.unpackRawStringHeader();
                // Lengths are checked before readPayload, so an oversized declared length fails
                // before any buffer is allocated.
                if (textLength < 0 || textLength > MAX_BINARY_BYTES) throw new IOException("String too large");
                return new String(unpacker.readPayload(textLength), StandardCharsets.UTF_8);
            case BINARY:
                int binaryLength = unpacker.unpackBinaryHeader();
                if (binaryLength > MAX_BINARY_BYTES) throw new IOException("Binary too large");
                return unpacker.readPayload(binaryLength);
            case ARRAY:
                int size = unpacker.unpackArrayHeader();
                if (size > MAX_COLLECTION_ITEMS) throw new IOException("Array too large");
                JSONArray array = new JSONArray();
                for (int i = 0; i < size; i++) array.put(read(unpacker, depth + 1));
                return array;
            case MAP:
                int entries = unpacker.unpackMapHeader();
                if (entries > MAX_COLLECTION_ITEMS) throw new IOException("Map too large");
                JSONObject object = new JSONObject();
                for (int i = 0; i < entries; i++) {
                    // A key may be any value and is turned into text, so a nil key becomes "null"
                    // and an integer key becomes its decimal form.
                    String key = String.valueOf(read(unpacker, depth + 1));
                    Object item = read(unpacker, depth + 1);
                    // Unlike write, any binary "wave" becomes an array of unsigned byte values
                    // whatever the _type; a byte of -1, for example, becomes 255.
                    if ("wave".equals(key) && item instanceof byte[]) {
                        JSONArray waveform = new JSONArray();
                        for (byte part : (byte[]) item) waveform.put(part & 255);
                        item = waveform;
                    }
                    object.put(key, item);
                }
                return object;
            case EXTENSION:
                ExtensionTypeHeader header = unpacker.unpackExtensionTypeHeader();
                if (header.getLength() > MAX_BINARY_BYTES) throw new IOException("Extension too large");
                byte[] data = unpacker.readPayload(header.getLength());
                // Extensions of other types are still consumed, keeping the stream aligned, and
                // read as null.
                if (header.getType() != LONG_EXT) return JSONObject.NULL;
                // The wrapped payload must hold exactly one value; extra bytes inside the
                // extension throw.
                try (MessageUnpacker nested = MessagePack.newDefaultUnpacker(data)) {
                    Object value = read(nested, depth + 1);
                    if (nested.hasNext()) throw new IOException("Trailing extension");
                    return value;
                }
            default:
                throw new IOException("Unknown payload value");
        }
    }

    /**
     * Decodes an LZ4 block as sequences. Each sequence starts with a token whose high nibble is
     * the literal count and low nibble is the match length minus 4; a nibble of 15 is extended by
     * the following bytes until one is not 255. The literals follow, then a two-byte little-endian
     * back offset. size is the header's compression factor.
     */
    static byte[] lz4(byte[] input, int size) throws IOException {
        if (size <= 0 || size > 255) throw new IOException("Invalid compression");
        // Output capacity is the input length times the factor, capped at MAX_BINARY_BYTES. For
        // example, 100 input bytes with factor 3 allow 300 output bytes, and anything that would
        // write more throws.
        byte[] output = new byte[(int) Math.min(MAX_BINARY_BYTES, input.length * (long) size)];
        int in = 0, out = 0;
        while (in < input.length) {
            int token = input[in++] & 255;
            int literals = token >>> 4;
            // For example, a literal nibble of 15 followed by the bytes 255 and 10 gives 15 + 255
            // + 10 = 280 literals.
            if (literals == 15) {
                while (true) {
                    if (in >= input.length) throw new IOException("LZ4 literals");
                    int part = input[in++] & 255;
                    if ((literals += part) > MAX_BINARY_BYTES) throw new IOException("LZ4 size");
                    if (part != 255) break;
                }
            }
            if (literals > input.length - in || literals > output.length - out) throw new IOException("LZ4 bounds");
            System.arraycopy(input, in, output, out, literals);
            in += literals;
            out += literals;
            // The final sequence carries literals only, so running out of input here is the normal
            // end of the block.
            if (in == input.length) break;
            if (in + 2 > input.length) throw new IOException("LZ4 offset");
            int offset = (input[in++] & 255) | ((input[in++] & 255) << 8);
            // An offset of 0, or one pointing before the start of the output, throws. With offset
            // 1 and match 6, the last byte is repeated six times.
            if (offset == 0 || offset > out) throw new IOException("LZ4 offset");
            int match = token & 15;
            if (match == 15) {
                while (true) {
                    if (in >= input.length) throw new IOException("LZ4 match");
                    int part = input[in++] & 255;
                    if ((match += part) > MAX_BINARY_BYTES) throw new IOException("LZ4 size");
                    if (part != 255) break;
                }
            }
            // The stored length is 4 less than the real match; token low nibble 5 copies 9 bytes.
            match += 4;
            if (match > output.length - out) throw new IOException("LZ4 output");
            // byte by byte, so overlapping matches repeat already copied output
            for (int i = 0; i < match; i++) {
                output[out] = output[out - offset];
                out++;
            }
        }
        // Trims the buffer to the bytes actually written.
        return Arrays.copyOf(output, out);
    }
}
