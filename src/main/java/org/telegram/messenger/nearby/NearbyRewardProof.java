/*
 * Builds and checks the signed records of the nearby relay: identity envelopes issued under an RSA
 * trust anchor, ECDSA device signatures over receipts and claims, and origin proofs for direct
 * messages. verifyIdentity must accept an envelope before key() is used on its claims, since key()
 * repeats none of those checks. receiptBytes and claimBytes produce the exact text that sign and
 * verify operate on. privateOrigin creates the proof that verifyOrigin later checks from its
 * message_id alone. decode is the shared guard for every Base64 field.
 */
package org.telegram.messenger.nearby;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

public abstract class NearbyRewardProof {
    /**
     * SHA-256 of the input, rendered by MeshMessage.hex; used for the issuer id, the device key
     * fingerprint, receipt hashes and message ids.
     */
    public static String hash(byte[] data) throws NoSuchAlgorithmException {
        return MeshMessage.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * The length test runs before decoding: limit bytes need at most ((limit + 2) / 3) * 4
     * characters, so for limit 2048 anything over 683 * 4 = 2732 characters is refused unread.
     * Re-encoding and comparing rejects non-canonical forms, and an empty result is refused too.
     */
    public static byte[] decode(String value, int limit) throws GeneralSecurityException {
        if (value == null || value.length() > ((limit + 2) / 3) * 4) throw new GeneralSecurityException("length");
        byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
        if (decoded.length == 0 || decoded.length > limit || !encode(decoded).equals(value)) throw new GeneralSecurityException("base64");
        return decoded;
    }

    /**
     * SneakyThrows lets JSON and crypto failures escape undeclared, so a failed check always ends
     * in an exception and never in a null result. The issuer signature is checked over the raw
     * payload bytes before they are parsed as JSON.
     */
    @SneakyThrows
    public static JSONObject verifyIdentity(JSONObject envelope, PublicKey trustAnchor, long nowMillis) {
        byte[] payloadBytes = decode(envelope.getString("payload"), 2048);
        byte[] signature = decode(envelope.getString("signature"), 1024);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(trustAnchor);
        verifier.update(payloadBytes);
        if (!verifier.verify(signature)) throw new GeneralSecurityException("issuer signature");
        JSONObject claims = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        // Times are in seconds and are compared in milliseconds. iss must name this exact anchor
        // key, iat may not lie in the future, and the lifetime must be exactly 30 days, so iat
        // 1000 needs exp 1000 + 2592000.
        if (claims.getInt("v") != 1 || !"tg.nearby.relay.v1".equals(claims.getString("aud")) ||
                !("rsa-sha256:" + hash(trustAnchor.getEncoded())).equals(claims.getString("iss")) ||
                claims.getLong("iat") <= 0 || claims.getLong("iat") * 1000 > nowMillis ||
                claims.getLong("exp") * 1000 <= nowMillis ||
                (claims.getLong("exp") - claims.getLong("iat")) * 1000 != 30L * 86_400_000L ||
                !claims.getString("alias").matches("[A-Za-z0-9_-]{22}")) {
            throw new GeneralSecurityException("identity claims");
        }
        byte[] key = decode(claims.getString("key"), 128);
        // The device key must be an EC key over a 256-bit field whose DER bytes hash to
        // key_sha256.
        PublicKey deviceKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
        if (!(deviceKey instanceof ECPublicKey) ||
                ((ECPublicKey) deviceKey).getParams().getCurve().getField().getFieldSize() != 256 ||
                !hash(key).equals(claims.getString("key_sha256"))) {
            throw new GeneralSecurityException("device key");
        }
        return claims;
    }

    /**
     * Parses the device key with no claim checks, so pass only objects returned by verifyIdentity.
     */
    public static PublicKey key(JSONObject identity) throws GeneralSecurityException, JSONException {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decode(identity.getString("key"), 128)));
    }

    /**
     * Hashes the Base64 payload text as sent, not the decoded bytes, so re-encoding a certificate
     * changes its hash.
     */
    private static String certificateHash(JSONObject envelope) throws NoSuchAlgorithmException, JSONException {
        return hash(utf8(envelope.getString("payload")));
    }

    /**
     * The prefix, the field order and the newline separators define the signed text, so any change
     * invalidates existing signatures. A missing field throws JSONException.
     */
    public static byte[] receiptBytes(JSONObject receipt) throws NoSuchAlgorithmException, JSONException {
        return utf8("tg.nearby.relay.receipt.v1\n" + receipt.getString("message_id") + "\n" + receipt.getString("kind") + "\n" +
                certificateHash(receipt.getJSONObject("sender")) + "\n" +
                certificateHash(receipt.getJSONObject("relay")) + "\n" +
                certificateHash(receipt.getJSONObject("recipient")) + "\n" +
                receipt.getString("origin_signature") + "\n" +
                receipt.getLong("first_probe") + "\n" + receipt.getLong("last_probe") + "\n" +
                receipt.getLong("delivered") + "\n" + receipt.getString("direct_result"));
    }

    /**
     * Binds a claim to the hash of its receipt text and to the receipt's signature string.
     */
    public static byte[] claimBytes(JSONObject claim) throws NoSuchAlgorithmException, JSONException {
        return utf8("tg.nearby.relay.claim.v1\n" + hash(receiptBytes(claim)) + "\n" + claim.getString("signature"));
    }

    public static String sign(KeyPair signer, byte[] dataToSign) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer.getPrivate());
        signature.update(dataToSign);
        return encode(signature.sign());
    }

    public static boolean verify(PublicKey signer, byte[] dataToVerify, String encodedSignature)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(signer);
        signature.update(dataToVerify);
        // The decoded signature is capped at 80 bytes, which is enough for a DER-encoded P-256
        // ECDSA signature.
        return signature.verify(decode(encodedSignature, 80));
    }

    /**
     * SHA256withECDSA over some data equals ECDSA over the SHA-256 digest of that data. So when
     * messageId is that digest in lowercase hex, NONEwithECDSA over the 32 parsed bytes checks the
     * privateOrigin signature without needing the data.
     */
    public static boolean verifyOrigin(PublicKey signer, String messageId, String encodedSignature)
            throws GeneralSecurityException {
        if (!messageId.matches("[a-f0-9]{64}")) return false;
        byte[] digest = new byte[32];
        for (int index = 0; index < digest.length; index++) {
            int offset = index * 2;
            // Each pair of hex digits becomes one byte: "0a" gives 10, and "ff" gives (byte) 255,
            // which is -1.
            digest[index] = (byte) Integer.parseInt(messageId.substring(offset, offset + 2), 16);
        }
        Signature signature = Signature.getInstance("NONEwithECDSA");
        signature.initVerify(signer);
        signature.update(digest);
        return signature.verify(decode(encodedSignature, 80));
    }

    public static JSONObject privateOrigin(KeyPair sender, JSONObject message, JSONObject identity)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, JSONException {
        // Only dm messages whose id is 36 characters of lowercase hex and dashes get a proof; all
        // others return null.
        if (!"dm".equals(message.optString("kind")) || !message.optString("id").matches("[a-f0-9-]{36}")) return null;
        // The signed text joins a domain prefix, the sender key fingerprint and the message id,
        // and message_id is the hash of that same text.
        byte[] data = utf8("tg.nearby.private.original.v1\n" + MeshMessage.fingerprint(sender.getPublic()) + "\n" +
                message.getString("id"));
        return new JSONObject()
                .put("message_id", hash(data))
                .put("signature", sign(sender, data))
                .put("sender", identity);
    }

}
