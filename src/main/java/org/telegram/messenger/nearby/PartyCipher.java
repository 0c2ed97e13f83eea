/*
 * Encrypts and decrypts a packet body with AES-GCM under a key derived from ECDH between the local
 * private key and a remote public key. seal and open both serialize the same header fields into
 * one byte string. That string is authenticated as GCM associated data and also salts the key
 * derivation, so any header change makes open fail. seal returns a JSON object with a Base64 nonce
 * and ciphertext, and open expects exactly that shape.
 */
package org.telegram.messenger.nearby;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PartyCipher {
    /**
     * Writes a version label, then eight string fields through writeUTF, then three longs. Missing
     * strings become empty through optString, while a missing epoch, at or expires makes getLong
     * throw. The two-byte length prefix from writeUTF keeps adjacent fields from running together.
     */
    private static byte[] aad(JSONObject header) throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeUTF("tg-private-party-v1");
        String[] strings = new String[] {
                "id", "party", "group", "from", "to", "kind", "action", "target"};
        for (String key : strings) {
            data.writeUTF(header.optString(key));
        }
        String[] longs = new String[] {"epoch", "at", "expires"};
        for (String key : longs) {
            data.writeLong(header.getLong(key));
        }
        return output.toByteArray();
    }

    // ECDH shared secret, then HKDF-SHA256 extract and a single expand block bound to the header.
    private static SecretKeySpec key(
            PrivateKey privateKey, PublicKey publicKey, byte[] salt
    ) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        byte[] shared = agreement.generateSecret();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("tg-private-party-hkdf-v1".getBytes("UTF-8"),
                "HmacSHA256"));
        // Extract step: an HMAC keyed by the constant label over the shared secret gives the
        // intermediate key, and the raw secret is zeroed right after.
        byte[] prk = mac.doFinal(shared);
        Arrays.fill(shared, (byte) 0);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(salt);
        // Counter byte 1 makes this the first expand block; its 32-byte output becomes a 256-bit
        // AES key.
        mac.update((byte) 1);
        byte[] okm = mac.doFinal();
        Arrays.fill(prk, (byte) 0);
        SecretKeySpec key = new SecretKeySpec(okm, "AES");
        // SecretKeySpec copies the key bytes it is given, so clearing okm leaves the returned key
        // intact.
        Arrays.fill(okm, (byte) 0);
        return key;
    }

    static JSONObject seal(
            KeyPair localKey, PublicKey remote, JSONObject header, byte[] plain
    ) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Plaintext is capped at 4608 bytes; adding the 16-byte tag gives at most 4624 ciphertext
        // bytes, the bound open enforces.
        if (plain.length > 4608) {
            throw new IOException("frame size");
        }
        byte[] nonce = new byte[12];
        // A fresh random 12-byte nonce is drawn for every message and travels next to the
        // ciphertext.
        new SecureRandom().nextBytes(nonce);
        byte[] aad = aad(header);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
                key(localKey.getPrivate(), remote, aad),
                new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return new JSONObject()
                .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("data", Base64.encodeToString(cipher.doFinal(plain),
                        Base64.NO_WRAP));
    }

    static byte[] open(
            KeyPair localKey, PublicKey remote, JSONObject header,
            JSONObject packet
    ) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String data = packet.getString("data");
        // Bounds the text before decoding. 4624 bytes encode to 1542 Base64 groups, or 6168
        // characters, so 6500 leaves headroom.
        if (data.length() > 6500) {
            throw new IOException("cipher size");
        }
        byte[] nonce = Base64.decode(packet.getString("nonce"), Base64.NO_WRAP);
        byte[] encrypted = Base64.decode(data, Base64.NO_WRAP);
        byte[] aad = aad(header);
        if (nonce.length != 12 || encrypted.length > 4624) {
            throw new IOException("cipher");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                key(localKey.getPrivate(), remote, aad),
                new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        // A wrong key, altered header or altered ciphertext fails the tag check here with a
        // BadPaddingException subtype, and no plaintext is returned.
        return cipher.doFinal(encrypted);
    }
}
