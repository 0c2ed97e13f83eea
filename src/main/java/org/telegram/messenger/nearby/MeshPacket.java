/*
 * Carries encrypted payloads from one 16-hex identity to another, sealed with AES-GCM under a key
 * that key derives from ECDH. The header fields type, expires, from and to are bound into the
 * cipher as associated data and also form the wire header. hops sits outside them, so a relay can
 * raise it through forwarded without the key. encrypt always starts at hop 0. parse checks only
 * framing and liveness, and decrypt must then be called with the shared key to authenticate and
 * recover the payload.
 */
package org.telegram.messenger.nearby;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MeshPacket {
    private static final SecureRandom NONCES = new SecureRandom();
    public final String id, from, to;
    public final int type, hops;
    public final long expires;
    private final byte[] nonce, cipher;

    /**
     * Accepts exactly 16 lowercase hex characters, the shape MeshMessage.fingerprint produces.
     */
    private static boolean identity(String value) {
        if (value == null || value.length() != 16) return false;
        for (int i = 0; i < 16; i++) {
            char c = value.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }
    private MeshPacket(String from, String to, int type, int hops, long expires, byte[] nonce, byte[] cipher)
            throws IOException, NoSuchAlgorithmException {
        this.from = from; this.to = to; this.type = type; this.hops = hops;
        this.expires = expires; this.nonce = nonce; this.cipher = cipher;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // id hashes header, nonce and ciphertext but not hops, so a packet keeps its id at every
        // hop.
        digest.update(aad()); digest.update(nonce); id = MeshMessage.hex(digest.digest(cipher));
    }

    private byte[] aad() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        // These bytes are both the GCM associated data and the literal wire header, so changing
        // this layout changes both; writeUTF puts a 2-byte length before each identity.
        data.writeInt(0x54475232);
        data.writeByte(type);
        data.writeLong(expires);
        data.writeUTF(from);
        data.writeUTF(to);
        return output.toByteArray();
    }

    public static SecretKeySpec key(PrivateKey local, PublicKey remote)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(local); agreement.doPhase(remote, true);
        byte[] secret = agreement.generateSecret();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The key is SHA-256 of a fixed label followed by the raw shared secret, giving 32 bytes
        // for AES-256; the secret is zeroed once it has been hashed.
        digest.update("tg-nearby-route-v2".getBytes("UTF-8"));
        byte[] key = digest.digest(secret);
        Arrays.fill(secret, (byte) 0);
        return new SecretKeySpec(key, "AES");
    }

    public static MeshPacket encrypt(SecretKeySpec sharedKey, String source, String destination, int type,
                                     byte[] payload, long now) {
        try {
            // Payload is capped at 24448 bytes: adding the 16-byte GCM tag and 65 frame bytes
            // around it gives 24529, inside the 24576 frame limit of parse.
            if (payload.length > 24448 || !identity(source) || !identity(destination) || type < 1
                    || type > 3) throw new IOException("packet");
            // Each packet draws its own random 12-byte nonce, as GCM needs a distinct nonce for
            // every message under one key.
            byte[] nonce = new byte[12];
            NONCES.nextBytes(nonce);
            // Type 1 packets live 120 seconds; types 2 and 3 live only 3 seconds.
            long expires = now + (type == 1 ? 120000 : 3000);
            // This throwaway instance exists only to produce the associated data before the
            // ciphertext exists.
            MeshPacket header = new MeshPacket(source, destination, type, 0, expires, nonce, new byte[0]);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sharedKey, new GCMParameterSpec(128, nonce));
            cipher.updateAAD(header.aad());
            return new MeshPacket(source, destination, type, 0, expires, nonce, cipher.doFinal(payload));
        } catch (Throwable exception) { throw rethrow(exception); }
    }

    public byte[] decrypt(SecretKeySpec sharedKey, long now) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Liveness is checked again here, so a packet that parsed earlier can still be refused.
        if (!live(now)) throw new IOException("expired packet");
        Cipher decipher = Cipher.getInstance("AES/GCM/NoPadding");
        decipher.init(Cipher.DECRYPT_MODE, sharedKey, new GCMParameterSpec(128, nonce));
        decipher.updateAAD(aad());
        // A wrong key or any altered header, nonce or ciphertext fails the tag check and throws
        // instead of returning data.
        return decipher.doFinal(cipher);
    }

    public boolean live(long now) {
        // Expiry may lie at most lifetime plus two minutes ahead. Types 2 and 3 also stay live
        // until two minutes past expiry, while type 1 gets no grace. A type 2 packet expiring at
        // 10,000 is live at now 9,000 or 100,000 and dead at 130,000. Hop bytes above 32 fail
        // here.
        return expires > now - (type == 1 ? 0 : 120000) && expires - now
                <= (type == 1 ? 120000 : 3000) + 120000 && hops <= 32;
    }
    
    public byte[] wire() { return wire(hops); }

    public byte[] forwarded() {
        try {
            // Forwarding from 32 throws, the same cap live applies.
            if (hops >= 32) throw new IOException("hops");
            return wire(hops + 1);
        } catch (Throwable exception) { throw rethrow(exception); }
    }

    private byte[] wire(int hops) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            // Frame is type byte 7, hop byte, the associated-data header, 12-byte nonce, 2-byte
            // ciphertext length, then ciphertext.
            data.writeByte(7);
            data.writeByte(hops);
            data.write(aad());
            data.write(nonce);
            data.writeShort(cipher.length);
            data.write(cipher);
            return output.toByteArray();
        } catch (Throwable exception) { throw rethrow(exception); }
    }

    public static MeshPacket parse(byte[] frame, long now) throws IOException, NoSuchAlgorithmException {
        if (frame == null || frame.length > 24576) throw new IOException("packet length");
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(frame));
        if (data.readUnsignedByte() != 7) throw new IOException("packet type");
        int hops = data.readUnsignedByte();
        if (data.readInt() != 0x54475232) throw new IOException("packet version");
        int type = data.readUnsignedByte();
        long expires = data.readLong();
        String source = data.readUTF(), destination = data.readUTF();
        if (type < 1 || type > 3 || !identity(source) || !identity(destination))
            throw new IOException("packet header");
        byte[] nonce = new byte[12];
        data.readFully(nonce);
        int length = data.readUnsignedShort();
        // The ciphertext needs at least 16 bytes for the GCM tag, and its length must consume the
        // rest of the frame exactly.
        if (length < 16 || length != data.available()) throw new IOException("cipher length");
        byte[] cipher = new byte[length];
        data.readFully(cipher);
        MeshPacket packet = new MeshPacket(source, destination, type, hops, expires, nonce, cipher);
        // Parsing does not authenticate, so a packet returned here may still fail in decrypt.
        if (!packet.live(now)) throw new IOException("expired packet");
        return packet;
    }

    // Throws any checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
