package org.telegram.messenger.nearby;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

public class MeshPacketTest {
    private static final String A = "0123456789abcdef", B = "fedcba9876543210";
    private SecretKeySpec key;
    private SecretKeySpec otherKey;

    private static KeyPair pair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    @Before
    public void keys() throws Exception {
        KeyPair a = pair(), b = pair(), c = pair();
        key = MeshPacket.key(a.getPrivate(), b.getPublic());
        assertArrayEquals(key.getEncoded(), MeshPacket.key(b.getPrivate(), a.getPublic()).getEncoded());
        otherKey = MeshPacket.key(c.getPrivate(), b.getPublic());
    }

    @Test
    public void relayedPacketOpensAtDestination() throws Exception {
        byte[] payload = "routed".getBytes(StandardCharsets.UTF_8);
        MeshPacket sent = MeshPacket.encrypt(key, A, B, 1, payload, 1_000);
        MeshPacket relayed = MeshPacket.parse(sent.forwarded(), 2_000);
        assertEquals(1, relayed.hops);
        assertEquals(sent.id, relayed.id);
        assertArrayEquals(payload, relayed.decrypt(key, 2_000));
        assertThrows(AEADBadTagException.class, () -> relayed.decrypt(otherKey, 2_000));
    }

    @Test
    public void tamperedFrameIsRefused() throws Exception {
        byte[] wire = MeshPacket.encrypt(key, A, B, 1, new byte[64], 1_000).wire();
        // Last ciphertext byte, then the destination's first character (a header byte under AAD).
        byte[] body = wire.clone();
        body[body.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> MeshPacket.parse(body, 1_000).decrypt(key, 1_000));
        byte[] header = wire.clone();
        int to = 2 + 4 + 1 + 8 + 2 + 16 + 2;
        header[to] = (byte) (header[to] == 'f' ? 'e' : 'f');
        assertThrows(AEADBadTagException.class, () -> MeshPacket.parse(header, 1_000).decrypt(key, 1_000));
        byte[] cut = java.util.Arrays.copyOf(wire, wire.length - 1);
        assertThrows(IOException.class, () -> MeshPacket.parse(cut, 1_000));
    }

    @Test
    public void expiredFrameIsRefused() throws Exception {
        MeshPacket control = MeshPacket.encrypt(key, A, B, 1, new byte[8], 0);
        assertThrows(IOException.class, () -> MeshPacket.parse(control.wire(), 120_001));
        MeshPacket parsed = MeshPacket.parse(control.wire(), 119_000);
        assertThrows(IOException.class, () -> parsed.decrypt(key, 120_000));
        // Media (type 2) gets two minutes of grace past its 3 s lifetime, not more.
        MeshPacket media = MeshPacket.encrypt(key, A, B, 2, new byte[8], 0);
        assertNotNull(MeshPacket.parse(media.wire(), 100_000));
        assertThrows(IOException.class, () -> MeshPacket.parse(media.wire(), 123_001));
    }
}
