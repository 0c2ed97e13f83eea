package org.telegram.messenger.max;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxFrameTest {
    @Test
    public void roundTripKeepsLongsWavesAndHeader() throws Exception {
        JSONObject attach = new JSONObject().put("_type", "AUDIO").put("wave", new JSONArray().put(0).put(200).put(255));
        JSONObject payload = new JSONObject().put("cid", 5L).put("big", 1L << 60).put("text", "hi")
                .put("attach", attach).put("raw", new byte[]{1, 2, 3});
        MaxFrame decoded = MaxFrame.decode(new MaxFrame(1, 65537, 64, payload).encode());
        assertEquals(1, decoded.command);
        assertEquals(1, decoded.sequence);
        assertEquals(64, decoded.opcode);
        assertEquals(5L, decoded.payload.getLong("cid"));
        assertEquals(1L << 60, decoded.payload.getLong("big"));
        assertEquals("hi", decoded.payload.getString("text"));
        assertEquals(200, decoded.payload.getJSONObject("attach").getJSONArray("wave").getInt(1));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, (byte[]) decoded.payload.get("raw")));
    }

    @Test
    public void rejectsMalformedFrames() throws Exception {
        byte[] frame = new MaxFrame(1, 1, 1, new JSONObject().put("a", 1)).encode();
        byte[] truncated = Arrays.copyOf(frame, frame.length - 1);
        assertThrows(IOException.class, () -> MaxFrame.decode(truncated));
        frame[0] = 9;
        assertThrows(IOException.class, () -> MaxFrame.decode(frame));
        JSONObject wave = new JSONObject().put("_type", "VIDEO").put("wave", new JSONArray().put(256));
        assertThrows(IOException.class, () -> new MaxFrame(1, 1, 1, wave).encode());
    }

    @Test
    public void decodesCompressedPayload() throws Exception {
        // LZ4 block: literal "ab", then a 6-byte match at offset 2 -> "abababab".
        byte[] block = {0x22, 'a', 'b', 2, 0, 0x00};
        byte[] out = MaxFrame.lz4(block, 4);
        assertEquals("abababab", new String(out, 0, 8));
    }
}
