// Stand-in for the messaging server's nearby calls ("tg.nearby.*" custom JSON calls), for runs and tests on this machine.
package org.telegram.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.nearby.NearbyRewardProof;

/**
 * Nearby calls of one {@link MessagingServer}, answered from memory and signed with one RSA key
 * per process, whose PEM {@link #pem()} gives (the server entry of the app points at it through the
 * "tg.server.rsa" setting). "tg.nearby.identity" checks the device's proof and issues a one-day
 * identity certificate, remembering discoverable ones; "tg.nearby.contacts" hands out those of the
 * listed users who are the caller's mutual contacts; "tg.nearby.relay.enroll" issues a 30-day relay
 * certificate, never active unless a test sets {@link #relayActive}; "tg.nearby.relay.claim" checks
 * and records a claim and answers it definitive, unpaid. Status, billing and greetings answer the
 * unpaid state without a time attestation, which only the product's own key could sign.
 */
public final class NearbyIssuer {
    private static final Map<Object, NearbyIssuer> servers = new WeakHashMap<>();
    private static KeyPair key;

    /** Whether enrolment answers active; only tests set it. */
    public volatile boolean relayActive;
    /** Recorded claims, by the relay's user. */
    public final List<JSONObject> claims = new ArrayList<>();
    private final MessagingServer server;
    private final Map<Long, Map<String, JSONObject>> discoverable = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private NearbyIssuer(MessagingServer server) {
        this.server = server;
    }

    public static synchronized NearbyIssuer of(MessagingServer server) {
        return servers.computeIfAbsent(server, key -> new NearbyIssuer(server));
    }

    private static synchronized KeyPair key() {
        if (key == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                key = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return key;
    }

    /** The signing key's public half as an SPKI PEM. */
    public static String pem() {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8))
                .encodeToString(key().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----";
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    private static String sha256(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private static String issuer() throws Exception {
        return "rsa-sha256:" + sha256(key().getPublic().getEncoded());
    }

    private static JSONObject sign(JSONObject claims) throws Exception {
        byte[] payload = claims.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key().getPrivate());
        signer.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** The claims of a certificate this issuer signed, or null. */
    private static JSONObject opened(JSONObject certificate) throws Exception {
        byte[] payload = Base64.getDecoder().decode(certificate.getString("payload"));
        Signature checker = Signature.getInstance("SHA256withRSA");
        checker.initVerify(key().getPublic());
        checker.update(payload);
        return checker.verify(Base64.getDecoder().decode(certificate.getString("signature")))
                ? new JSONObject(new String(payload, StandardCharsets.UTF_8)) : null;
    }

    /** The device key of the params, when its proof signs label, issuer, user and key. */
    private static PublicKey proven(String label, long user, JSONObject input) throws Exception {
        String encoded = input.getString("key");
        PublicKey device = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        Signature checker = Signature.getInstance("SHA256withECDSA");
        checker.initVerify(device);
        checker.update((label + "\n" + issuer() + "\n" + user + "\n" + encoded).getBytes(StandardCharsets.UTF_8));
        return checker.verify(Base64.getDecoder().decode(input.getString("proof"))) ? device : null;
    }

    JSONObject answer(long user, String method, JSONObject input) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject result = new JSONObject();
        switch (method) {
            case "tg.nearby.identity": {
                PublicKey device = proven("tg.nearby.identity.bind.v1", user, input);
                if (device == null) return result.put("error", "proof");
                byte[] encoded = device.getEncoded();
                JSONObject certificate = sign(new JSONObject().put("v", 1).put("aud", "tg.nearby.identity.v1")
                        .put("user_id", Long.toString(user)).put("sub", sha256(encoded).substring(0, 16))
                        .put("iss", issuer()).put("iat", now).put("exp", now + 86_400)
                        .put("key", input.getString("key")).put("key_sha256", sha256(encoded)));
                // A user is discoverable on each device that asked so, by its key.
                if (input.optBoolean("discoverable")) discoverable.computeIfAbsent(user, key -> new HashMap<>()).put(input.getString("key"), certificate);
                return result.put("certificate", certificate);
            }
            case "tg.nearby.contacts": {
                JSONArray certificates = new JSONArray(), users = input.getJSONArray("users");
                for (int i = 0; i < users.length() && i < 128; i++) {
                    long other = users.getLong(i);
                    Map<String, JSONObject> devices = discoverable.get(other);
                    if (devices != null && server.mutualContacts(user, other)) for (JSONObject certificate : devices.values()) certificates.put(certificate);
                }
                return result.put("certificates", certificates);
            }
            case "tg.nearby.relay.enroll": {
                PublicKey device = proven("tg.nearby.relay.bind.v1", user, input);
                if (device == null) return result.put("error", "proof");
                byte[] alias = new byte[16];
                random.nextBytes(alias);
                byte[] encoded = device.getEncoded();
                return result.put("active", relayActive).put("certificate", sign(new JSONObject().put("v", 1)
                        .put("aud", "tg.nearby.relay.v1").put("iss", issuer()).put("iat", now).put("exp", now + 30 * 86_400L)
                        .put("alias", Base64.getUrlEncoder().withoutPadding().encodeToString(alias))
                        .put("user_id", Long.toString(user)).put("key", input.getString("key")).put("key_sha256", sha256(encoded))));
            }
            case "tg.nearby.relay.claim": {
                JSONObject receipt = input.getJSONObject("receipt"), relay = opened(receipt.getJSONObject("relay"));
                // The claim is the relay's: its certificate names the caller and its key signs the claim.
                if (relay == null || !Long.toString(user).equals(relay.optString("user_id"))
                        || !NearbyRewardProof.verify(NearbyRewardProof.key(relay), NearbyRewardProof.claimBytes(receipt), input.getString("proof")))
                    return result.put("error", "claim");
                synchronized (claims) {
                    claims.add(input);
                }
                // Payout is billing, which stays unpaid here.
                return result.put("definitive", true).put("paid", false);
            }
            default:
                // The unpaid state. Without a time attestation the client refuses it.
                return result.put("subscription", JSONObject.NULL).put("premium", false).put("business", false);
        }
    }
}
