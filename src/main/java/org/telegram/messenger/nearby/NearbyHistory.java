package org.telegram.messenger.nearby;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Wire form of room message ids in history and swarm frames: 64 lowercase hex as 32 raw bytes. */
final class NearbyHistory {
    private NearbyHistory() {
    }

    static String readId(DataInputStream input) throws IOException {
        byte[] raw = new byte[32];
        input.readFully(raw);
        return MeshMessage.hex(raw);
    }

    /** Refuses anything but 64 lowercase hex characters, so a frame never carries a bad id. */
    static void writeId(DataOutputStream output, String id) throws IOException {
        if (id == null || id.length() != 64) throw new IOException("message id");
        byte[] raw = new byte[32];
        for (int i = 0; i < 64; i++) {
            char c = id.charAt(i);
            int digit = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
            if (digit < 0) throw new IOException("message id");
            raw[i / 2] |= (byte) (i % 2 == 0 ? digit << 4 : digit);
        }
        output.write(raw);
    }
}
