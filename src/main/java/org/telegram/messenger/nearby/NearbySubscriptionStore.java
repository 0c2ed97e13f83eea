/*
 * Keeps each account's subscription state, which arrives inside a server-signed time attestation,
 * and derives a server-clock estimate from it. accept checks a reply's signature and bindings,
 * combines the signed time with monotonic elapsed time, seals the record with a keystore-backed
 * AES-GCM key, and commits it to preferences. state and now reload that record through load, which
 * decrypts it, verifies it again and caches it. load also remembers ciphertext that failed, so a
 * bad blob is not parsed again. The two maps are only touched inside synchronized(cache), and a
 * clock estimate only holds within the boot session that wrote the record.
 */
package org.telegram.messenger.nearby;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.owpengram.TgCheckout;

abstract class NearbySubscriptionStore {
    /**
     * Decrypted, verified entries keyed by scope binding; load reuses an entry only while its raw
     * string still equals what preferences hold.
     */
    private static final HashMap<String, Entry> cache = new HashMap<>();
    /**
     * Per binding, the last stored string that failed to open or verify; load returns null for
     * that exact string until accept writes a new one and clears this mark.
     */
    private static final HashMap<String, String> rejected = new HashMap<>();
    /**
     * Boot session id computed once at class load; it is stored in every record and compared again
     * by estimate.
     */
    private static final int BOOT = boot();

    /**
     * Holds the sealed string exactly as stored, the decrypted record (stamp, server_ms, elapsed,
     * boot) and the verified state taken from the stamp.
     */
    private static final class Entry {
        String raw;
        JSONObject record;
        JSONObject state;

        Entry(String raw, JSONObject record, JSONObject state) {
            this.raw = raw;
            this.record = record;
            this.state = state;
        }
    }

    private static final class Scope {
        int account;
        long owner;
        String binding;
        String device;
        String storage;
    }

    /**
     * Returns the system boot count when it can be read and is non-negative. Otherwise it returns
     * a value in [1,000,000,000, 1,999,999,999], which fits in an int.
     */
    private static int boot() {
        try {
            int boot = Settings.Global.getInt(ApplicationLoader.applicationContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            if (boot >= 0) {
                return boot;
            }
        } catch (Exception ignore) {
        }
        // Without a boot counter, use a random id so stored clock estimates never match this session.
        return new SecureRandom().nextInt(1_000_000_000) + 1_000_000_000;
    }

    private static Scope scope(int account) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
        // Accounts outside 0..49, accounts the checkout does not support, and non-positive user
        // ids all fail with SecurityException before any storage is touched.
        if (account < 0 || account >= 50 || !TgCheckout.supports(account)) {
            throw new SecurityException("subscription server");
        }
        Scope scope = new Scope();
        scope.account = account;
        scope.owner = UserConfig.getInstance(account).getClientUserId();
        if (scope.owner <= 0) {
            throw new SecurityException("subscription owner");
        }
        scope.device = NearbyBusiness.node();
        // For account 2 and owner 777 the storage key is "subscription_secure_v3_2_777". The
        // binding appends the account's server id and the device node; it serves as the GCM
        // associated data and as the cache key, so a record moved to another account, server or
        // device fails to open.
        scope.storage = "subscription_secure_v3_" + account + "_" + scope.owner;
        scope.binding = scope.storage + ":" + OwpengramServers.getServerIdForAccount(account) + ":" + scope.device;
        return scope;
    }

    private static SecretKey key() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The keystore has to be loaded before its aliases can be queried.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // API levels below 23 cannot generate AES keys inside AndroidKeyStore, so they fall back
        // to an RSA-wrapped key.
        if (Build.VERSION.SDK_INT < 23) {
            return legacyKey(ks);
        }
        String alias = "tg.subscription.aes.v3";
        // The 256-bit GCM key is created once under a fixed alias and reused for every account,
        // since the per-account binding comes from the AAD.
        if (!ks.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) ks.getKey(alias, null);
    }

    private static SecretKey legacyKey(KeyStore ks) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Creates a 2048-bit RSA pair once, then either unwraps the stored AES key or, on the
        // first call, wraps and stores a fresh 32-byte one.
        String alias = "tg.subscription.aes.v3.wrap";
        if (!ks.containsAlias(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new android.security.KeyPairGeneratorSpec.Builder(ApplicationLoader.applicationContext)
                    .setAlias(alias).setKeySize(2048)
                    .setSubject(new X500Principal("CN=tg subscription storage"))
                    .setSerialNumber(java.math.BigInteger.ONE)
                    .setStartDate(new Date(0))
                    .setEndDate(new Date(4_102_444_800_000L)).build());
            generator.generateKeyPair();
        }
        // The AES key is kept in preferences, wrapped with the keystore RSA key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        SharedPreferences preferences = NearbySettings.preferences();
        String encoded = preferences.getString("tg.subscription.aes.v3.wrapped", "");
        if (!encoded.isEmpty()) {
            cipher.init(Cipher.DECRYPT_MODE, ks.getKey(alias, null));
            return new SecretKeySpec(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), "AES");
        }
        byte[] material = new byte[32];
        new SecureRandom().nextBytes(material);
        cipher.init(Cipher.ENCRYPT_MODE, ks.getCertificate(alias).getPublicKey());
        // A key that was never persisted could not decrypt anything later, so a failed commit
        // throws instead of returning it.
        if (!preferences.edit().putString("tg.subscription.aes.v3.wrapped", Base64.encodeToString(cipher.doFinal(material), Base64.NO_WRAP)).commit()) {
            throw new IOException("wrapped storage key");
        }
        return new SecretKeySpec(material, "AES");
    }

    /**
     * The cipher picks the IV itself. The output has the form "base64(iv):base64(ciphertext+tag)",
     * which is exactly what open parses.
     */
    private static String seal(Scope scope, JSONObject record) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(scope.binding.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(record.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private static JSONObject open(Scope scope, String raw) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A 500,000-character cap is enforced before any decoding or decryption.
        if (raw.length() > 500_000) {
            throw new SecurityException("subscription size");
        }
        // With limit -1, trailing empty parts are kept, so "a:" gives two parts and "a:b:" gives
        // three and is rejected.
        String[] parts = raw.split(":", -1);
        if (parts.length != 2) {
            throw new SecurityException("subscription envelope");
        }
        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        if (iv.length != 12) {
            throw new SecurityException("subscription nonce");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 12-byte nonce with a 128-bit tag matches what seal produced. A wrong binding or any
        // altered byte makes doFinal throw rather than return data.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(scope.binding.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    /**
     * A stamp holds three base64 fields: payload, signature and state. verify checks the signature
     * over the payload bytes, then the payload's claims, and returns the state JSON with the stamp
     * attached as time_attestation. load passes a null nonce, which skips the nonce check.
     */
    static JSONObject verify(JSONObject stamp, long owner, String device, String nonce) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        String payloadText = stamp.getString("payload");
        String signatureText = stamp.getString("signature");
        String stateText = stamp.getString("state");
        // The lengths are checked on the encoded text, so oversized input is refused before
        // decoding.
        if (payloadText.length() > 4096 || signatureText.length() > 768 || stateText.length() > 250_000) {
            throw new SecurityException("timestamp size");
        }
        byte[] payload = Base64.decode(payloadText, Base64.NO_WRAP);
        byte[] state = Base64.decode(stateText, Base64.NO_WRAP);
        String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwx0LRWccyTRMT/BeUemXfnouw/TU1hbxSg9xHq6ATHlJXvoj6Sb5mfDrnTIqPMNcLbLX9k1JVgOzeOycDfotORLXak4SrhyHhfT0E/kZxi6TqjxUf/QCxWE9SvIXOuX2p/hAIl4qPJcvyRJfuoRdHuWyZbVcm8Q9IcCavyLYaj+HinazFzUn27r8pnnlkB3wP5o+vs+hnGcQqe+Br6T3voHMKrqui+Lx5Y1grQXPIzcVoIUAAuqsLBuJVgwrL4zNSCIagIAEwmgF/A0dEy4rFYeIa3XCnKW+1E10n/t6ueKJx9eerg19ndOm8Olgf3rZYb7QibCh5+7GQreB6ZPjoQIDAQAB";
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP))));
        verifier.update(payload);
        if (!verifier.verify(Base64.decode(signatureText, Base64.NO_WRAP))) {
            throw new SecurityException("timestamp signature");
        }
        JSONObject body = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // The payload must name this audience, owner and device, carry the nonce when one is
        // given, and have at_ms in range. The state is not signed directly; the SHA-256 comparison
        // is what ties it to the signed payload.
        if (!"tg.subscription.time.v1".equals(body.optString("aud")) || !Long.toString(owner).equals(body.optString("user_id")) || !device.equals(body.optString("device")) || (nonce != null && !nonce.equals(body.optString("nonce"))) || body.optLong("at_ms") <= 0 || body.optLong("at_ms") > 4_102_444_800_000L || !MeshMessage.hex(MessageDigest.getInstance("SHA-256").digest(state)).equals(body.optString("state_sha256"))) {
            throw new SecurityException("timestamp binding");
        }
        JSONObject result = new JSONObject(new String(state, StandardCharsets.UTF_8));
        result.put("time_attestation", stamp);
        return result;
    }

    /**
     * Reads at_ms without checking the signature. Both callers pass stamps that verify has already
     * checked, in accept directly and in load for stored records.
     */
    static long stampedTime(JSONObject stamp) throws JSONException {
        return new JSONObject(new String(Base64.decode(stamp.getString("payload"), Base64.NO_WRAP), StandardCharsets.UTF_8)).getLong("at_ms");
    }

    /**
     * requestElapsed is compared with SystemClock.elapsedRealtime(). A reply that comes back after
     * more than 30 s, or before the request time, is refused.
     */
    static JSONObject accept(int account, JSONObject reply, String nonce, long requestElapsed) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Scope scope = scope(account);
        synchronized (cache) {
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - requestElapsed;
            if (elapsed < 0 || elapsed > 30_000) {
                throw new SecurityException("timestamp response delayed");
            }
            JSONObject stamp = reply.getJSONObject("time_attestation");
            JSONObject state = verify(stamp, scope.owner, scope.device, nonce);
            Entry current = load(scope);
            // A reply signed earlier than the stored one is refused, while equal times are
            // accepted.
            if (current != null && stampedTime(current.record.getJSONObject("stamp")) > stampedTime(stamp)) {
                throw new SecurityException("older timestamp response");
            }
            // For example, at_ms 1,000,000 with elapsed 2,000 gives 1,002,000. If the stored
            // record extrapolates to 1,005,000 in this boot, that value is kept instead, so the
            // recorded time does not move backwards within a session.
            long verified = stampedTime(stamp) + elapsed;
            if (current != null) {
                long estimate = estimate(current.record, now, BOOT);
                if (estimate != Long.MAX_VALUE) {
                    verified = Math.max(verified, estimate);
                }
            }
            // elapsed and boot record where this time was taken, so estimate can extrapolate from
            // it later.
            JSONObject record = new JSONObject().put("stamp", stamp)
                    .put("server_ms", verified).put("elapsed", now).put("boot", BOOT);
            String raw = seal(scope, record);
            // commit writes synchronously and, in the same edit, removes the older v2 entry and
            // business_certificate. A failure throws before the cache is updated, so the cache
            // does not get ahead of storage.
            if (!NearbySettings.preferences().edit().putString(scope.storage, raw)
                    .remove("subscription_v2_" + account + "_" + scope.owner)
                    .remove("business_certificate").commit()) {
                throw new IOException("subscription persistence");
            }
            cache.put(scope.binding, new Entry(raw, record, state));
            // Clearing the rejection lets load read the new value.
            rejected.remove(scope.binding);
            return state;
        }
    }

    /**
     * Must run inside synchronized(cache), as all its callers do. It returns null when nothing is
     * stored or when this exact string failed before.
     */
    private static Entry load(Scope scope) {
        String raw = NearbySettings.preferences().getString(scope.storage, "");
        if (raw.isEmpty() || raw.equals(rejected.get(scope.binding))) {
            return null;
        }
        try {
            Entry existing = cache.get(scope.binding);
            if (existing != null && existing.raw.equals(raw)) {
                return existing;
            }
            JSONObject record = open(scope, raw);
            // Stored records are checked against the signature and bindings again on every load
            // that misses the cache, not only when they are accepted.
            JSONObject state = verify(record.getJSONObject("stamp"), scope.owner, scope.device, null);
            Entry entry = new Entry(raw, record, state);
            cache.put(scope.binding, entry);
            return entry;
        } catch (Exception ignore) {
            rejected.put(scope.binding, raw);
            cache.remove(scope.binding);
            return null;
        }
    }

    /**
     * Returns an empty object when the scope is invalid or when no valid record exists.
     */
    static JSONObject state(int account) {
        try {
            Scope scope = scope(account);
            synchronized (cache) {
                Entry entry = load(scope);
                return entry == null ? new JSONObject() : entry.state;
            }
        } catch (Exception ignore) {
            return new JSONObject();
        }
    }

    // Server time is only extrapolated within the boot session in which it was recorded.
    static long estimate(JSONObject record, long now, int boot) {
        // For example, a record with server_ms 1,005,000, elapsed 50,000 and boot 7, read at now
        // 53,000 in boot 7, gives 1,008,000. A different boot, a clock below elapsed, a missing
        // field, or overflow in addExact gives Long.MAX_VALUE.
        try {
            if (boot < 0 || boot != record.getInt("boot") || now < record.getLong("elapsed")) {
                return Long.MAX_VALUE;
            }
            return Math.addExact(record.getLong("server_ms"), now - record.getLong("elapsed"));
        } catch (Exception ignore) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Long.MAX_VALUE means no usable estimate: the scope is invalid, the record is missing or
     * rejected, or it came from another boot session.
     */
    static long now(int account) {
        try {
            Scope scope = scope(account);
            synchronized (cache) {
                Entry entry = load(scope);
                return entry == null ? Long.MAX_VALUE : estimate(entry.record, SystemClock.elapsedRealtime(), BOOT);
            }
        } catch (Exception ignore) {
            return Long.MAX_VALUE;
        }
    }
}
