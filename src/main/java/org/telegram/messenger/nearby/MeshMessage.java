/*
 * Builds, signs, serializes and checks broadcast text messages signed with P-256 ECDSA keys.
 * create signs a body holding the times, a random nonce, the encoded public key and the text.
 * parse rebuilds a message only after checking framing, age, key curve, signature and strict
 * UTF-8. The hop count travels in the outer frame beside the signed body, so atHops and forwarded
 * change it without re-signing, and id stays the same at every hop. inventory and readInventory
 * pack such ids into compact lists.
 */
package org.telegram.messenger.nearby;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public final class MeshMessage {
    /**
     * id is the 64-character lowercase hex SHA-256 of body. sender is the 16-character fingerprint
     * of the signing key.
     */
    public final String id, sender, text;
    public final int hops;
    public final long created, expires;
    /**
     * body holds the exact bytes the signature covers, and every wire form reuses both arrays
     * unchanged, so they must never be rebuilt from the parsed fields.
     */
    private final byte[] body, signature;

    private MeshMessage(byte[] body, byte[] signature, int hops, String sender, String text, long created, long expires)
            throws NoSuchAlgorithmException {
        this.body = body;
        this.signature = signature;
        this.hops = hops;
        this.sender = sender;
        this.text = text;
        this.created = created;
        this.expires = expires;
        id = hex(MessageDigest.getInstance("SHA-256").digest(body));
    }

    /**
     * A fresh P-256 pair has a 256-bit field, which is the only key size parse accepts.
     */
    public static KeyPair newIdentity()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    public static String fingerprint(PublicKey key) throws NoSuchAlgorithmException {
        // Keeps the first 16 hex characters, which is 8 of the 32 digest bytes; this lowercase
        // 16-character form is what MeshPacket accepts as an identity.
        return hex(MessageDigest.getInstance("SHA-256").digest(key.getEncoded())).substring(0, 16);
    }

    public static MeshMessage create(KeyPair identity, String text, long now, long ttl) {
        try {
            // ttl must lie between one second and 604800000 ms, which is seven days, the same
            // ceiling parse applies.
            if (ttl < 1000 || ttl > 604800000L) throw new IOException("ttl");
            // Trimming happens before the size check, so whitespace-only text fails as empty; the
            // trimmed text is what gets signed and returned.
            text = text.trim();
            byte[] value = text.getBytes(StandardCharsets.UTF_8);
            byte[] key = identity.getPublic().getEncoded();
            // The 4096 cap counts UTF-8 bytes, not characters, and matches the text limit in
            // parse.
            if (value.length == 0 || value.length > 4096) throw new IOException("text size");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            // Layout is marker, created, expires, 16 nonce bytes, length-prefixed key, then
            // length-prefixed text; parse reads the same fields in this order.
            data.writeInt(0x54474D32);
            data.writeLong(now);
            data.writeLong(now + ttl);
            // The random nonce gives two messages with the same text and time different bodies,
            // and so different ids.
            UUID nonce = UUID.randomUUID();
            data.writeLong(nonce.getMostSignificantBits());
            data.writeLong(nonce.getLeastSignificantBits());
            data.writeShort(key.length);
            data.write(key);
            data.writeShort(value.length);
            data.write(value);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(identity.getPrivate());
            signer.update(output.toByteArray());
            // New messages start at hop 0.
            return new MeshMessage(output.toByteArray(), signer.sign(), 0, fingerprint(identity.getPublic()), text,
                    now, now + ttl);
        } catch (Throwable exception) { throw rethrow(exception); }
    }

    /**
     * Reads the key back out of body and returns its full 64-character hash; for messages from
     * create, sender is the first 16 characters of this value.
     */
    public String signingKeyHash() {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(body));
            int version = input.readInt();
            input.readLong();
            // Only the newer marker carries an expires field, as in parse, so the older layout
            // goes straight to the nonce.
            if (version == 0x54474D32) input.readLong();
            input.readLong();
            input.readLong();
            byte[] key = read(input, 128);
            return hex(MessageDigest.getInstance("SHA-256").digest(key));
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    /**
     * A creation time up to two minutes ahead of the local clock is tolerated: with now 1,000,000,
     * created 1,120,000 is live and 1,120,001 is not. The expiry time itself counts as expired.
     */
    public boolean live(long now) {
        return created <= now + 120000 && expires > now;
    }

    byte[] originSignature() { return signature.clone(); }

    /**
     * Counts outside 0..32 are rejected; an unchanged count returns this, and any other count
     * shares body and signature with the new instance.
     */
    MeshMessage atHops(int hops) throws GeneralSecurityException {
        if (hops < 0 || hops > 32) throw new GeneralSecurityException("hops");
        return hops == this.hops ? this
                : new MeshMessage(body, signature, hops, sender, text, created, expires);
    }

    public byte[] wire() { return wire(hops); }

    byte[] historyWire() { return wire(0); }
    
    /**
     * Returns the frame one hop further and leaves this object unchanged; at 32 it throws, so a
     * message forwarded from hop 31 arrives at 32 and stops there.
     */
    public byte[] forwarded() throws IOException {
        if (hops >= 32) throw new IOException("hop limit");
        return wire(hops + 1);
    }

    /**
     * Frame is type byte 2, hop byte, 2-byte body length, body, 2-byte signature length, then
     * signature.
     */
    private byte[] wire(int hops) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream packet = new DataOutputStream(output);
            packet.writeByte(2);
            packet.writeByte(hops);
            packet.writeShort(body.length);
            packet.write(body);
            packet.writeShort(signature.length);
            packet.write(signature);
            return output.toByteArray();
        } catch (Throwable exception) { throw rethrow(exception); }
    }

    public static MeshMessage parse(byte[] value, long now) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // 4608 bounds the whole frame before anything is allocated. The 4 header and length bytes
        // and the signature share it, so the body is at most 4602 minus the signature length.
        if (value == null || value.length > 4608) throw new IOException("frame size");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(value));
        if ((input.readUnsignedByte() & 255) != 2) throw new IOException("type");
        int hops = (input.readUnsignedByte() & 255);
        if (hops > 32) throw new IOException("hops");
        byte[] body = read(input, 4608);
        byte[] signature = read(input, 80);
        // Bytes left after the signature make the frame invalid, so one frame holds exactly one
        // message.
        if (input.available() != 0) throw new IOException("trailing data");

        DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
        int variant = data.readInt();
        if (variant != 0x54474D31 && variant != 0x54474D32) throw new IOException("version");
        long created = data.readLong();
        // The older marker has no expires field, so its messages get a fixed 24-hour lifetime
        // counted from created.
        long expires = variant == 0x54474D32 ? data.readLong() : created + 24 * 3600000L;
        // A span of zero or less, or more than seven days, is refused; create enforces the same
        // bounds.
        if (expires <= created || expires - created > 604800000L) throw new IOException("ttl");
        data.readLong();
        data.readLong();
        byte[] key = read(data, 128);
        byte[] text = read(data, 4096);
        // These cheap checks run before key parsing and signature verification: leftover body
        // bytes, empty text, a creation time over two minutes ahead or an expiry already passed
        // each reject the message.
        if (data.available() != 0 || text.length == 0 || created > now + 120000 || expires <= now)
            throw new IOException("expired/invalid");
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
        // Only EC keys on a 256-bit field pass, so a key on another curve is refused even if its
        // signature would verify.
        if (!(publicKey instanceof ECPublicKey) || ((ECPublicKey) publicKey).getParams().getCurve()
                .getField().getFieldSize() != 256) throw new IOException("key");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(body);
        if (!verifier.verify(signature)) throw new IOException("signature");
        // REPORT makes malformed or unmappable bytes throw a CharacterCodingException, which is an
        // IOException, instead of replacing them, so the returned text matches the signed bytes
        // exactly.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        return new MeshMessage(body, signature, hops, fingerprint(publicKey), decoder.decode(ByteBuffer.wrap(text))
                .toString(), created, expires);
    }

    /**
     * Reads a 2-byte length, then that many bytes. Zero, a length above limit or one longer than
     * what remains throws before allocating, so a bad length cannot force a large array.
     */
    private static byte[] read(DataInputStream input, int limit) throws IOException {
        int length = input.readUnsignedShort() & 65535;
        if (length == 0 || length > limit || length > input.available()) throw new IOException("length");
        byte[] value = new byte[length];
        input.readFully(value);
        return value;
    }

    /**
     * Lowercase hex, two characters per byte with leading zeros kept, so byte 0x0A becomes 0a.
     */
    public static String hex(byte[] value) {
        StringBuilder output = new StringBuilder(value.length * 2);
        for (byte item : value) {
            output.append(Character.forDigit((item & 255) >> 4, 16));
            output.append(Character.forDigit(item & 15, 16));
        }
        return output.toString();
    }

    /**
     * Frame is kind byte 1, a 2-byte count, then 32 raw bytes per id, so two ids take 3 + 64 = 67
     * bytes and an empty collection takes just the 3-byte header. Each id must be 64 lowercase hex
     * characters; uppercase is refused, not normalized.
     */
    public static byte[] inventory(Collection ids) throws IOException {
        if (ids.size() > 1000) throw new IOException("inventory size");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeByte(1);
        data.writeShort(ids.size());
        Iterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            if (!id.matches("[a-f0-9]{64}")) throw new IOException("id");
            for (int index = 0; index < 64; index += 2) {
                data.writeByte(Integer.parseInt(id.substring(index, index + 2), 16));
            }
        }
        return output.toByteArray();
    }

    public static Set readInventory(byte[] frame) throws IOException {
        if (frame == null || frame.length < 3) throw new IOException("inventory");
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(frame));
        int kind = data.readUnsignedByte();
        int count = data.readUnsignedShort();
        // The exact length check rejects truncated or padded frames before any hash is read.
        if (kind != 1 || count > 1000 || frame.length != 3 + count * 32)
            throw new IOException("inventory length");
        // Duplicate ids in a frame collapse, so the set may hold fewer than count entries.
        Set output = new HashSet();
        byte[] hash = new byte[32];
        for (int index = 0; index < count; index++) {
            data.readFully(hash);
            output.add(hex(hash));
        }
        return output;
    }

    // Throws any checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as it is;
        // callers write throw rethrow(e) only so the compiler sees that branch end.
        throw (T) thrown;
    }
}
