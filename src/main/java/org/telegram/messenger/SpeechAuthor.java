/*
 * Signs outgoing text with a per-user key held in the Android Keystore, and recognizes those
 * signatures on received messages. prepareFor fetches the account's status and caches its voice
 * and profile state. It then creates or loads the key pair on a background queue, registers the
 * public key and stores the key id the server returns. stamp calls authorize to sign a hash of the
 * text and appends an invisible marker that carries a link holding the key id and the signature.
 * grant, visible and text later find that marker, extract the grant and strip the marker for
 * display.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.owpengram.TgCheckout;
import org.telegram.tgnet.TLRPC;

public final class SpeechAuthor {

    /**
     * The current marker is the invisible separator character, one char long.
     */
    public static final String MARK = "\u2063";
    /**
     * The older marker is a newline followed by a two-char emoji, three chars in all. It is still
     * recognized on received text.
     */
    private static final String OLD_MARK = "\n\uD83D\uDD0A";
    /**
     * The marker link is this prefix, then the 32-hex key id, a dot and the URL-safe signature.
     */
    public static final String LINK = "https://speech.example/v/";

    /**
     * Gives the marker's length: 1 for the current marker, 3 for the old one, and 0 for null or
     * unmarked text.
     */
    public static int markerLength(String text) {
        if (text == null) {
            return 0;
        }
        if (text.endsWith(MARK)) {
            return MARK.length();
        }
        return text.endsWith(OLD_MARK) ? OLD_MARK.length() : 0;
    }

    /**
     * Runs Keystore access and key generation away from the calling thread.
     */
    private static final DispatchQueue keyQueue = new DispatchQueue("speech-author-keys");
    /**
     * Holds the user ids whose preparation is running. add returns false for a duplicate, so a
     * second call returns at once, and every exit path of prepareFor removes the id again.
     */
    private static final HashSet<Long> preparing = new HashSet<>();
    private SpeechAuthor() {}
    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE);
    }
    private static String alias(long userId) { return "tg-speech-" + userId; }

    /**
     * Loads the Keystore and returns this user's entry, or null when no key has been made yet.
     */
    private static KeyStore.Entry entry(long userId) throws IOException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store.getEntry(alias(userId), null);
    }

    /**
     * Generates an EC P-256 pair on first use. API 23 and later use KeyGenParameterSpec with
     * SHA-256 signing; older versions use a KeyPairGeneratorSpec with a self-signed certificate.
     * The result is the X.509-encoded public key as Base64 without line wraps.
     */
    private static String publicKey(long userId) throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyStore.Entry key = entry(userId);
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? KeyProperties.KEY_ALGORITHM_EC : "EC",
                "AndroidKeyStore");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                generator.initialize(new KeyGenParameterSpec.Builder(alias(userId),
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            } else {
                generator.initialize(new KeyPairGeneratorSpec.Builder(ApplicationLoader.applicationContext)
                    .setAlias(alias(userId)).setKeyType("EC").setKeySize(256)
                    .setSubject(new X500Principal("CN=tg speech"))
                    .setSerialNumber(BigInteger.ONE).setStartDate(new Date(0))
                    .setEndDate(new Date(4102444800000L)).build());
            }
            generator.generateKeyPair();
            key = entry(userId);
        }
        return Base64.encodeToString(((KeyStore.PrivateKeyEntry) key).getCertificate().getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    public static void prepare() { prepareFor(SpeechController.subscriptionAccount()); }

    /**
     * Does nothing for a negative account, an unsupported account or one not logged in.
     */
    public static void prepareFor(int account) {
        if (account < 0 || !TgCheckout.supports(account)
            || !UserConfig.getInstance(account).isClientActivated()) return;
        long userId = UserConfig.getInstance(account).getClientUserId();
        // Captured so the callbacks can tell whether the account switched to another user while a
        // request was running.
        final long expectedId = userId;
        if (!preparing.add(userId)) return;
        SpeechController.requestFor(account, "/status", null, (response, error) -> {
            if (error != null) {
                preparing.remove(expectedId);
                return;
            }
            if (UserConfig.getInstance(account).getClientUserId() != expectedId) {
                preparing.remove(expectedId);
                return;
            }
            cacheVoiceState(account, expectedId, response);
            SpeechProfile.cache(account, response);
            // Skips key registration when there is neither Premium Plus nor a gender set. This
            // mirrors the gate that authorize applies.
            if (!SpeechController.hasPremiumPlus(account)
                && "unspecified".equals(SpeechProfile.gender(account))) {
                preparing.remove(expectedId);
                return;
            }
            // publicKey may generate a key pair, so it runs on keyQueue. The network request then
            // goes back to the UI thread.
            keyQueue.postRunnable(() -> {
                try {
                    JSONObject request = new JSONObject().put("public_key", publicKey(expectedId));
                    AndroidUtilities.runOnUIThread(() -> SpeechController.requestFor(
                        account, "/author-key", request, (result, requestError) -> {
                            preparing.remove(expectedId);
                            if (requestError == null && UserConfig.getInstance(account)
                                .getClientUserId() == expectedId) {
                                // Stores whatever id comes back, which is an empty string if the
                                // field is missing. authorize ignores any value that is not 32
                                // lowercase hex characters.
                                prefs().edit().putString(
                                    "voice_key_" + expectedId, result.optString("key")).apply();
                            }
                        }));
                } catch (Exception ignored) {
                    AndroidUtilities.runOnUIThread(() -> preparing.remove(expectedId));
                }
            });
        });
    }

    public static void enabled(boolean enabled) {
        enabledFor(SpeechController.subscriptionAccount(), enabled);
    }

    /**
     * Writes the flag for the account's current user. authorize and SpeechAudioCache.key read it,
     * with true as the default.
     */
    public static void enabledFor(int account, boolean enabled) {
        if (account >= 0) {
            prefs().edit().putBoolean("voice_enabled_"
                + UserConfig.getInstance(account).getClientUserId(), enabled).apply();
        }
    }

    /**
     * Does nothing unless the account still belongs to userId. Only the fields present in the
     * response are written, and they are committed together in one apply.
     */
    public static void cacheVoiceState(int account, long userId, JSONObject response) {
        if (account < 0 || userId == 0
            || UserConfig.getInstance(account).getClientUserId() != userId) return;
        SharedPreferences.Editor editor = prefs().edit();
        if (response.has("premium_plus_active")) {
            editor.putBoolean("premium_plus_" + userId,
                response.optBoolean("premium_plus_active"));
        }
        if (response.has("voice_enabled")) {
            editor.putBoolean("voice_enabled_" + userId,
                response.optBoolean("voice_enabled"));
        }
        if (response.has("voice_revision")) {
            String revision = response.optString("voice_revision", "");
            // A revision is accepted only if it is empty or 32 lowercase hex characters. A model
            // name is accepted only if it is at most 256 characters. Anything else keeps the old
            // value.
            if (revision.isEmpty() || revision.matches("[a-f0-9]{32}")) {
                editor.putString("voice_revision_" + userId, revision);
            }
        }
        if (response.has("model")) {
            String model = response.optString("model", "");
            if (model.length() <= 256) editor.putString("voice_model_" + userId, model);
        }
        editor.apply();
    }

    /**
     * Accounts that checkout supports get a fixed service name. Others get their custom server's
     * host in lowercase, and the official server or an unknown one maps to telegram.org.
     */
    public static String network(int account) {
        if (TgCheckout.supports(account)) {
            return "speech.example";
        }
        OwpengramServer server = OwpengramServers.getServerForAccount(account);
        return server == null || server.isOfficial
            ? "telegram.org" : server.host.toLowerCase(Locale.ROOT);
    }

    private static String hash(String text) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
            .digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder(64);
        // Masking with 0xff keeps negative bytes from widening to ffffffxx, so the result is
        // always 64 lowercase hex characters.
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Signs a newline-separated payload made of a fixed label, the key id, the network, the sender
     * and the SHA-256 of the text. It returns null when there is no matching account, the key id
     * is malformed, both voice and gender are inactive, or any Keystore step fails.
     */
    public static String authorize(String text, String network, long senderId) {
        try {
            int account = SpeechController.subscriptionAccount(network, senderId);
            if (account < 0) return null;
            long userId = UserConfig.getInstance(account).getClientUserId();
            String key = prefs().getString("voice_key_" + userId, "");
            if (!key.matches("[a-f0-9]{32}")
                || ((!SpeechController.hasPremiumPlus(account)
                    || !prefs().getBoolean("voice_enabled_" + userId, true))
                    && "unspecified".equals(SpeechProfile.gender(account)))) return null;
            // When no key exists yet the entry is null, so this throws and the catch returns null.
            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry(userId)).getPrivateKey();
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(("tg.speech.text.v2:translation\n" + key + "\n" + network
                + "\n" + senderId + "\n" + hash(text)).getBytes(StandardCharsets.UTF_8));
            // The signature is unpadded URL-safe Base64. A typical 71-byte ECDSA signature encodes
            // to 95 characters, inside the 80 to 160 range that grant accepts.
            return LINK + key + "." + Base64.encodeToString(signature.sign(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void stamp(int account, SendMessagesHelper.SendMessageParams params) {
        // Leaves empty text, retries, self-destructing messages, encrypted chats and already
        // marked text unchanged. Text longer than 4093 characters is also skipped, so with the
        // one-char marker it stays at most 4094.
        if (params.message == null || params.message.trim().isEmpty()
            || params.retryMessageObject != null || params.message.length() > 4093
            || params.ttl != 0 || DialogObject.isEncryptedDialog(params.peer)
            || markerLength(params.message) > 0) return;
        String url = authorize(params.message, network(account),
            UserConfig.getInstance(account).getClientUserId());
        if (url == null) return;
        TLRPC.MessageEntity entity = new TLRPC.TL_messageEntityTextUrl();
        entity.url = url;
        // The entity covers exactly the appended marker. For example, "Hi" gets offset 2 and
        // length 1, and the text becomes "Hi" plus the marker.
        entity.offset = params.message.length();
        entity.length = MARK.length();
        params.message += MARK;
        // searchLinks is cleared only when the text before the marker has no web address. Text
        // with its own URL keeps whatever setting the caller chose.
        if (!Patterns.WEB_URL.matcher(params.message.substring(
            0, params.message.length() - MARK.length())).find()) {
            params.searchLinks = false;
        }
        // Builds a new list instead of adding to the caller's list.
        ArrayList<TLRPC.MessageEntity> entities = params.entities == null
            ? new ArrayList<>() : new ArrayList<>(params.entities);
        entities.add(entity);
        params.entities = entities;
    }

    /**
     * Returns a grant only when a text-url entity sits exactly on the marker, has the link prefix
     * and holds a 32-hex key id plus an 80 to 160 character signature. Otherwise it returns null.
     */
    public static JSONObject grant(MessageObject object, String network, long senderId) {
        if (object == null || object.messageOwner == null) return null;
        String text = object.messageOwner.message;
        int markerLength = markerLength(text);
        if (markerLength == 0) return null;
        for (TLRPC.MessageEntity entity : object.messageOwner.entities) {
            // The old marker's link covers only the two-char emoji, not the leading newline
            if (!(entity instanceof TLRPC.TL_messageEntityTextUrl)
                || entity.offset != text.length() - (markerLength == OLD_MARK.length() ? 2 : MARK.length())
                || entity.length != (markerLength == OLD_MARK.length() ? 2 : MARK.length())
                || entity.url == null
                || !entity.url.startsWith(LINK)) continue;
            // The split limit of 2 keeps any further dots inside the signature part, which then
            // fails the character check.
            String[] parts = entity.url.substring(LINK.length()).split("\\.", 2);
            if (parts.length == 2 && parts[0].matches("[a-f0-9]{32}")
                && parts[1].matches("[A-Za-z0-9_-]{80,160}")) {
                try {
                    return new JSONObject().put("version", 2).put("key", parts[0])
                        .put("signature", parts[1]).put("network", network)
                        .put("sender", Long.toString(senderId));
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Strips the marker only from the message's own raw text and only when a valid grant exists.
     * grant's checks do not depend on network or sender, so placeholder values are enough here.
     */
    public static CharSequence visible(MessageObject object, CharSequence text) {
        return text != null && object != null && object.messageOwner != null
            && TextUtils.equals(text, object.messageOwner.message)
            && grant(object, "", 0) != null
            ? text.subSequence(0, text.length() - markerLength(object.messageOwner.message))
            : text;
    }

    /**
     * Needs a non-null messageOwner. When a grant is given but no marker is present, the length is
     * 0 and the text comes back unchanged.
     */
    public static String text(MessageObject object, JSONObject grant) {
        String text = object.messageOwner.message;
        return grant == null ? text : text.substring(0, text.length() - markerLength(text));
    }
}
