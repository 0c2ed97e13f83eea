/*
 * Obtains and checks a short-lived certificate, signed by the account's server with RSA, that
 * binds the user's ID to this device's mesh EC identity key. prepare runs on a background queue
 * and first confirms the account and key are still current. It reuses a stored certificate when
 * cached validates it and it is fresh enough; otherwise it signs a proof with the EC private key
 * and sends it in a Request. The reply is checked by verifies against the server key from
 * authority and stored in NearbySettings preferences under per-account keys, which cached reads
 * back. The caller's completion runs once, after the reply or after an eight-second timeout.
 */
package org.telegram.messenger.nearby;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public abstract class NearbyIdentityCertificates {
    /**
     * Identifier written first by Request.serializeToStream to name the remote method.
     */
    private static final int METHOD_PREPARE = -1440257555;

    // Encodes a DER tag-length-value with a short or one/two byte long-form length.
    private static byte[] der(int tag, byte[] value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        // Below 128 only the single length byte is written. From 128 to 255 a 0x81 marker comes
        // first, then one byte. From 256 up a 0x82 marker, the high byte, then the low byte are
        // written, since write keeps only the low eight bits. Example: length 300 writes 0x82,
        // 0x01, 0x2C.
        if (length >= 128) {
            out.write(length < 256 ? 129 : 130);
            if (length >= 256) out.write(length >>> 8);
        }
        out.write(length);
        out.write(value);
        return out.toByteArray();
    }

    /**
     * Builds the server's RSA public key from the PEM text configured for the account, accepting
     * both SubjectPublicKeyInfo and PKCS#1 forms. Every failure, including the official-server and
     * missing-server cases, leaves through rethrow, so callers see the original exception type.
     */
    static PublicKey authority(int account) {
        try {
            if (OwpengramServers.serverIsOfficialTelegram(account))
                throw new IllegalArgumentException("official issuer unsupported");
            OwpengramServer server = OwpengramServers.getServerForAccount(account);
            if (server == null) throw new IllegalArgumentException("server");
            String pem = server.rsaPublicKey;
            // Caps the input before the regular-expression passes and the decoding.
            if (pem.length() > 16_000) throw new IllegalArgumentException("key length");
            // Removes the armor lines and all whitespace so only the base64 body is decoded.
            byte[] spki = Base64.decode(pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
            if (pem.contains("BEGIN RSA PUBLIC KEY")) {
                // Wraps a PKCS#1 key in a SubjectPublicKeyInfo with the rsaEncryption identifier.
                ByteArrayOutputStream rsa = new ByteArrayOutputStream();
                rsa.write(new byte[]{
                    0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48,
                    (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01,
                    0x05, 0x00
                });
                ByteArrayOutputStream bits = new ByteArrayOutputStream();
                // The leading zero is the BIT STRING's unused-bits count.
                bits.write(0);
                bits.write(spki);
                // Tag 3 is a BIT STRING holding the PKCS#1 bytes, and tag 48 the outer SEQUENCE
                // that joins it to the algorithm identifier.
                rsa.write(der(3, bits.toByteArray()));
                spki = der(48, rsa.toByteArray());
            }
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static String hash(byte[] value) throws NoSuchAlgorithmException {
        return MeshMessage.hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * The issuer is the SHA-256 of the server key's encoded form, so a changed server key changes
     * the expected iss claim and invalidates stored certificates.
     */
    public static String issuer(int account) throws NoSuchAlgorithmException {
        return "rsa-sha256:" + hash(authority(account).getEncoded());
    }

    /**
     * Accepts a certificate only if every check passes. Its base64 payload must decode to JSON
     * whose claims match this user, fingerprint and issuer, with plausible times. The embedded EC
     * key must hash and fingerprint to the expected values. The RSA signature over the raw payload
     * bytes must check against the server key. A null item or any parsing or crypto exception
     * yields false.
     */
    public static boolean verifies(
            int account,
            long userId,
            String fingerprint,
            JSONObject item
    ) {
        if (item == null) return false;
        try {
            String encoded = item.getString("payload");
            String signature = item.getString("signature");
            // Length caps bound the work before any decoding.
            if (encoded.length() > 4_096 || signature.length() > 2_048) return false;
            byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
            JSONObject object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // Times are compared in whole seconds.
            long now = System.currentTimeMillis() / 1_000L;
            long issued = object.getLong("iat");
            long expires = object.getLong("exp");
            // Example with now = 10000: iat 10100 passes the 120-second skew allowance, while iat
            // 10121 fails. With iat 10000, exp 96400 gives the maximum lifetime of 86400 seconds,
            // and exp 96401 is rejected.
            if (object.optInt("v") != 1
                || !"tg.nearby.identity.v1".equals(object.optString("aud"))
                || !Long.toString(userId).equals(object.optString("user_id"))
                || !fingerprint.equals(object.optString("sub"))
                || !issuer(account).equals(object.optString("iss"))
                || issued > now + 120L
                || expires <= now
                || expires <= issued
                || (expires - issued) > 86_400L) return false;
            byte[] key = Base64.decode(object.getString("key"), Base64.NO_WRAP);
            // The key is first matched against its key_sha256 claim, then parsed as an EC key and
            // its fingerprint compared, so a certificate for another device key fails.
            if (key.length > 256 || !hash(key).equals(object.optString("key_sha256"))) return false;
            if (!MeshMessage.fingerprint(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key))).equals(fingerprint))
                return false;
            // The signature covers the exact decoded payload bytes, not a re-serialized JSON
            // object.
            Signature checker = Signature.getInstance("SHA256withRSA");
            checker.initVerify(authority(account));
            checker.update(payload);
            return checker.verify(Base64.decode(signature, Base64.NO_WRAP));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-verifies the stored certificate on every call against the current user, issuer and
     * identity key, so an entry left from before a user or key change reads as null. An
     * unactivated account, or an entry that is absent or fails to parse, also gives null.
     */
    public static JSONObject cached(int account) {
        try {
            UserConfig config = UserConfig.getInstance(account);
            if (!config.isClientActivated()) return null;
            JSONObject item = new JSONObject(
                NearbySettings.preferences().getString("identity_certificate_" + account, ""));
            String fingerprint = MeshMessage.fingerprint(MeshStorage.identity().getPublic());
            return verifies(account, config.getClientUserId(), fingerprint, item) ? item : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Checks that the account is still signed in as userId, that the server key still yields
     * expectedIssuer, and that the identity key still has this fingerprint. prepare calls it
     * before sending and again on the reply, so a certificate is not stored after any of these
     * change.
     */
    private static boolean currentBinding(
            int account,
            long userId,
            String fingerprint,
            String expectedIssuer
    ) {
        try {
            return UserConfig.getInstance(account).isClientActivated()
                && UserConfig.getInstance(account).getClientUserId() == userId
                && expectedIssuer.equals(issuer(account))
                && fingerprint.equals(MeshMessage.fingerprint(MeshStorage.identity().getPublic()));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the exp claim without verifying it. It returns 0 on any failure, which makes the
     * freshness test in prepare fail and forces a new request.
     */
    private static long expires(JSONObject item) {
        try {
            return new JSONObject(new String(Base64.decode(item.getString("payload"), Base64.NO_WRAP),
                StandardCharsets.UTF_8)).getLong("exp");
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void prepare(int account, Runnable completion) {
        prepare(account, completion, false);
    }

    public static void prepare(int account, Runnable completion, boolean requireRegistration) {
        prepare(account, completion, requireRegistration, false);
    }

    /**
     * Requires a certificate with time left and asks the server for discoverable registration.
     */
    public static void prepareAutomatic(int account, Runnable completion) {
        prepare(account, completion, true, true);
    }

    private static void prepare(
            int account,
            Runnable completion,
            boolean requireRegistration,
            boolean discoverable
    ) {
        // Official servers have no issuer here, so the caller continues at once.
        if (OwpengramServers.serverIsOfficialTelegram(account)) {
            completion.run();
            return;
        }
        // done makes finish run completion at most once. Whichever of the timeout, an early exit
        // or the reply callback comes first runs it, and later calls do nothing.
        AtomicBoolean done = new AtomicBoolean();
        Runnable finish = () -> {
            if (done.compareAndSet(false, true)) completion.run();
        };
        // Schedules the eight-second fallback on the UI thread; the reply path cancels it.
        AndroidUtilities.runOnUIThread(finish, 8_000);
        Utilities.globalQueue.postRunnable(() -> {
            try {
                KeyPair keys = MeshStorage.identity();
                String fingerprint = MeshMessage.fingerprint(keys.getPublic());
                long userId = UserConfig.getInstance(account).getClientUserId();
                String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
                String expectedIssuer = issuer(account);
                if (!currentBinding(account, userId, fingerprint, expectedIssuer)) {
                    AndroidUtilities.runOnUIThread(finish);
                    return;
                }
                // With requireRegistration the cached certificate needs more than six hours
                // (21,600 s) left. With discoverable its payload must equal the one last stored as
                // registered, so a certificate issued without registration triggers a new request.
                JSONObject existing = cached(account);
                if (existing != null
                    && (!requireRegistration || expires(existing) > System.currentTimeMillis() / 1_000L + 6 * 3_600L)
                    && (!discoverable || existing.optString("payload").equals(
                        NearbySettings.preferences().getString("identity_registered_" + account, "")))) {
                    AndroidUtilities.runOnUIThread(finish);
                    return;
                }
                // The EC private key signs a fixed label followed by the issuer, user ID and
                // base64 public key, separated by newlines.
                Signature proof = Signature.getInstance("SHA256withECDSA");
                proof.initSign(keys.getPrivate());
                proof.update(("tg.nearby.identity.bind.v1\n"
                    + expectedIssuer + "\n"
                    + userId + "\n"
                    + key).getBytes(StandardCharsets.UTF_8));
                Request request = new Request();
                request.params = new TLRPC.TL_dataJSON();
                request.params.data = new JSONObject()
                    .put("key", key)
                    .put("proof", Base64.encodeToString(proof.sign(), Base64.NO_WRAP))
                    .put("discoverable", discoverable)
                    .toString();
                // The reply is handled on the UI thread. A certificate is stored only if the
                // binding is still current and verifies accepts it, and the registered payload is
                // recorded only for discoverable requests.
                ConnectionsManager.getInstance(account).sendRequest(request, (result, error) ->
                    AndroidUtilities.runOnUIThread(() -> {
                        try {
                            if (error == null && result instanceof TLRPC.TL_dataJSON) {
                                JSONObject response = new JSONObject(((TLRPC.TL_dataJSON) result).data);
                                JSONObject certificate = response.optJSONObject("certificate");
                                if (currentBinding(account, userId, fingerprint, expectedIssuer)
                                    && verifies(account, userId, fingerprint, certificate)) {
                                    SharedPreferences.Editor editor = NearbySettings.preferences()
                                        .edit()
                                        .putString("identity_certificate_" + account, certificate.toString());
                                    if (discoverable) editor.putString(
                                        "identity_registered_" + account,
                                        certificate.optString("payload"));
                                    editor.apply();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // The pending timeout is cancelled before finishing; done already prevents
                        // a second run of completion.
                        AndroidUtilities.cancelRunOnUIThread(finish);
                        finish.run();
                    }));
            } catch (Exception ignored) {
                // Any failure on the background queue still completes the caller.
                AndroidUtilities.runOnUIThread(finish);
            }
        });
    }

    /**
     * Casting to an unchecked type parameter lets a checked Throwable be thrown without being
     * declared. The RuntimeException return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The body is the method identifier, a fixed service name and the JSON parameters; the reply
     * is read as a TL_dataJSON.
     */
    private static final class Request extends TLObject {
        TLRPC.TL_dataJSON params;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(METHOD_PREPARE);
            stream.writeString("tg.nearby.identity");
            params.serializeToStream(stream);
        }

        @Override
        public TLObject deserializeResponse(
                InputSerializedData stream,
                int constructor,
                boolean exception
        ) {
            return TLRPC.TL_dataJSON.TLdeserialize(stream, constructor, exception);
        }
    }
}
