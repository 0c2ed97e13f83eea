/*
 * Builds the profile card (a JSON object with a name and an avatar string) that this device shows
 * to nearby peers, in one of three modes kept in preferences: an anonymous identity that changes
 * every day, a custom name and avatar, or a linked signed-in account. `publicCard` picks the
 * source for the mode, passes it through `clean` and caches the result under a key. That key
 * changes each minute and whenever the mode, account slot or user changes, and every setter calls
 * `invalidate` so the next read rebuilds the card. `image` turns a picture into the small inline
 * avatar string that account and custom cards can carry.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.TLRPC;

public abstract class NearbyProfile {
    /**
     * The cache is read and written only inside synchronized methods, and an empty `cacheKey`
     * means nothing is cached.
     */
    private static String cacheKey = "";
    private static boolean cachedAnonymous;
    private static JSONObject cached;

    private static SharedPreferences prefs() {
        return NearbySettings.preferences();
    }

    public static int mode() {
        // A stored value outside 0..2 reads as 0, and `publicCard` serves the anonymous card for
        // it.
        int value = prefs().getInt("profile_mode_v3", 0);
        return value >= 0 && value <= 2 ? value : 0;
    }

    public static void setMode(int value) {
        prefs().edit().putInt("profile_mode_v3", value).apply();
        invalidate();
    }

    public static synchronized void invalidate() {
        cached = null;
        cacheKey = "";
    }

    /**
     * Creates a 32-byte random secret on first use and stores it as hex. It is synchronized so two
     * first callers cannot create different seeds, and it uses `commit` so the value is on disk
     * before anything is derived from it.
     */
    private static synchronized String seed() {
        var value = prefs().getString("anonymous_seed_v3", "");
        if (!value.isEmpty()) {
            return value;
        }
        var bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        value = MeshMessage.hex(bytes);
        prefs().edit().putString("anonymous_seed_v3", value).commit();
        return value;
    }

    /**
     * Once the seed is removed, the next `seed()` call creates a fresh one, which changes the
     * anonymous name, the seed avatar and the account photo seed.
     */
    public static void regenerate() {
        prefs().edit().remove("anonymous_seed_v3").apply();
        invalidate();
    }

    /**
     * `now / 86_400_000` is the UTC day number, so the hash changes once per day. For example, now
     * = 200_000_000 gives day 2, so the digest is taken over the stored seed followed by ":2".
     */
    public static String anonymousSeed(long now) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            return MeshMessage.hex(digest.digest((seed() + ":" + (now / 86_400_000L)).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generatedName(String seed) {
        return NearbyAnonymousWords.generate(seed);
    }

    public static synchronized boolean isAnonymous() {
        publicCard();
        return cachedAnonymous;
    }

    /**
     * The name is stored together with today's derived seed. `anonymous()` uses it only while that
     * seed still matches, so a chosen anonymous name lapses at the next UTC day or after
     * `regenerate`.
     */
    public static synchronized void anonymousName(String name) {
        var seed = anonymousSeed(System.currentTimeMillis());
        if (name.isEmpty() || name.length() > 48) {
            throw new IllegalArgumentException("name");
        }
        prefs().edit().putString("anonymous_name_seed_v4", seed).putString("anonymous_name_v4", name).apply();
        invalidate();
    }

    private static JSONObject anonymous() {
        try {
            var seed = anonymousSeed(System.currentTimeMillis());
            var name = "";
            if (seed.equals(prefs().getString("anonymous_name_seed_v4", ""))) {
                name = prefs().getString("anonymous_name_v4", "");
            }
            // A stored name that is missing, stale or too long is replaced by the word-based name
            // derived from the day's seed.
            if (name.isEmpty() || name.length() > 48) {
                name = generatedName(seed);
            }
            return new JSONObject().put("name", name).put("avatar", "seed:" + seed);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject custom() {
        try {
            // A random UUID is kept so that the avatar stays stable when no custom avatar was ever
            // saved. The name falls back to a fixed default.
            var seed = prefs().getString("custom_seed_v3", "");
            if (seed.isEmpty()) {
                seed = UUID.randomUUID().toString();
                prefs().edit().putString("custom_seed_v3", seed).commit();
            }
            return new JSONObject()
                    .put("name", prefs().getString("custom_name_v3", "\u041f\u0443\u0442\u0435\u0448\u0435\u0441\u0442\u0432\u0435\u043d\u043d\u0438\u043a"))
                    .put("avatar", prefs().getString("custom_avatar_v3", "seed:" + seed));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setCustom(String name, String avatar) throws IOException, JSONException {
        // Validation runs before any preference is written, so an invalid name or avatar throws
        // and leaves the stored values as they were.
        var value = clean(new JSONObject().put("name", name.trim()).put("avatar", avatar), false);
        prefs().edit()
                .putString("custom_name_v3", value.getString("name"))
                .putString("custom_avatar_v3", value.getString("avatar"))
                .apply();
        invalidate();
    }

    public static void selectAccount(int account) {
        var user = UserConfig.getInstance(account).getCurrentUser();
        if (user == null) {
            throw new IllegalStateException("account");
        }
        // Both the slot and the user id are recorded. `publicCard` uses the account card only
        // while that slot's current user still has this id, so a different login in the slot falls
        // back to the anonymous card.
        prefs().edit().putInt("profile_account_v3", account).putLong("profile_user_v3", user.id)
                .putInt("profile_mode_v3", 2).apply();
        invalidate();
    }

    public static JSONObject account(int account) throws IOException, NoSuchAlgorithmException, JSONException {
        var config = UserConfig.getInstance(account);
        var user = config.getCurrentUser();
        if (user == null || !config.isClientActivated()) {
            throw new IOException("account signed out");
        }
        // This avatar is derived from the secret seed, the slot and the user id, and it is used
        // whenever there is no downloaded small photo or converting the photo fails.
        var photoSeed = MessageDigest.getInstance("SHA-256")
                .digest((seed() + ":account:" + account + ":" + user.id).getBytes("UTF-8"));
        var avatar = "seed:" + MeshMessage.hex(photoSeed);
        if (user.photo != null && user.photo.photo_small != null) {
            var photo = FileLoader.getInstance(account).getPathToAttach(user.photo.photo_small, true);
            if (photo.isFile()) {
                try {
                    avatar = image(ApplicationLoader.applicationContext, Uri.fromFile(photo));
                } catch (Exception ignored) {
                }
            }
        }
        var name = UserObject.getUserName(user);
        // The name is cut to 48 chars without splitting a surrogate pair. If the 48th char (index
        // 47) is a high surrogate, the cut is made at 47. For example, a 50-char name whose 48th
        // char starts an emoji becomes 47 chars.
        if (name.length() > 48) {
            var end = name.charAt(47);
            name = name.substring(0, Character.isHighSurrogate(end) ? 47 : 48);
        }
        var certificate = NearbyIdentityCertificates.cached(account);
        return clean(new JSONObject()
                .put("identity_certificate", certificate)
                .put("name", name).put("avatar", avatar)
                .put("username", user.username == null ? "" : user.username)
                .put("server", OwpengramServers.serverNameForAccount(account))
                .put("user_id", Long.toString(user.id)), true);
    }

    /**
     * The minute in the key means the card is rebuilt at least once per minute, which picks up the
     * daily anonymous rollover without an explicit invalidate. Callers always get a copy, so they
     * cannot change the cache.
     */
    public static synchronized JSONObject publicCard() {
        var requestedMode = mode();
        var account = prefs().getInt("profile_account_v3", -1);
        var profileUser = prefs().getLong("profile_user_v3", 0L);
        var user = account >= 0 && account < UserConfig.MAX_ACCOUNT_COUNT ? UserConfig.getInstance(account).getCurrentUser() : null;
        var key = requestedMode + ":" + (System.currentTimeMillis() / 60_000L) + ":" + account + ":"
                + (user == null ? 0 : user.id);
        if (cached != null && key.equals(cacheKey)) {
            return copy(cached);
        }
        var profile = anonymous();
        // The anonymous card is the default, and it stays in place if mode 2 does not match the
        // stored user or `account()` throws.
        cachedAnonymous = true;
        if (requestedMode == 1) {
            profile = custom();
            cachedAnonymous = false;
        } else if (requestedMode == 2 && user != null && user.id == profileUser) {
            try {
                profile = account(account);
                cachedAnonymous = false;
            } catch (Exception ignored) {
            }
        }
        try {
            cached = clean(profile, false);
            cacheKey = key;
            return copy(cached);
        } catch (Exception e) {
            // This fallback is not cached, so the next call tries the requested mode again.
            cachedAnonymous = true;
            return anonymous();
        }
    }

    public static JSONObject copy(JSONObject source) {
        try {
            // Re-parsing the serialized text gives a deep copy that shares no nested objects with
            // the source.
            return new JSONObject(source.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean hasControl(String value) {
        for (var i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new object that holds only the accepted fields. The name is trimmed and must be
     * 1–48 chars with no ISO control chars, and the avatar must pass `NearbyAvatar.valid`. Only
     * when `account` is true are username, server and user_id kept (each at most 128 chars,
     * dropped if empty), along with an identity certificate whose JSON text is at most 6200 chars.
     */
    public static JSONObject clean(JSONObject source, boolean account) throws IOException, JSONException {
        var name = source.optString("name").trim();
        var avatar = source.optString("avatar");
        if (name.isEmpty() || name.length() > 48 || hasControl(name)) {
            throw new IOException("profile name");
        }
        if (!NearbyAvatar.valid(avatar)) {
            throw new IOException("avatar");
        }
        var clean = new JSONObject().put("name", name).put("avatar", avatar);
        if (account) {
            for (var field : new String[]{ "username", "server", "user_id" }) {
                var value = source.optString(field, "");
                if (value.length() > 128 || hasControl(value)) {
                    throw new IOException("profile field");
                }
                if (!value.isEmpty()) {
                    clean.put(field, value);
                }
            }
        }
        if (account && source.optJSONObject("identity_certificate") != null) {
            var certificate = source.getJSONObject("identity_certificate");
            if (certificate.toString().length() > 6200) {
                throw new IOException("profile certificate");
            }
            clean.put("identity_certificate", copy(certificate));
        }
        return clean;
    }

    public static String image(Context context, Uri uri) throws IOException {
        // The first pass reads only the dimensions, which lets images with bad or
        // larger-than-20_000 sides be rejected before any pixels are allocated.
        var bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (var input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 20_000 || bounds.outHeight > 20_000) {
            throw new IOException("image");
        }
        bounds.inSampleSize = 1;
        // The sample size doubles until the longer side divided by it is at most 256. For example,
        // 3000x2000 goes through 3000, 1500, 750, 375 and 187, so the sample size ends at 16.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 256) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        Bitmap source;
        try (var input = context.getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(input, null, bounds);
        }
        if (source == null) {
            throw new IOException("image");
        }
        var side = Math.min(source.getWidth(), source.getHeight());
        // Takes a center square of the shorter side, then scales it to 64x64.
        var crop = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        var avatar = Bitmap.createScaledBitmap(crop, 64, 64, true);
        byte[] output = null;
        // Tries WEBP quality 75, 60, 45, 30 and 15, and stops at the first result of 1_500 bytes
        // or less. If even 15 is too big, the exception below is thrown.
        for (var quality = 75; quality >= 15; quality -= 15) {
            var bytes = new ByteArrayOutputStream();
            avatar.compress(Bitmap.CompressFormat.WEBP, quality, bytes);
            output = bytes.toByteArray();
            if (output.length <= 1_500) {
                break;
            }
        }
        // `createBitmap` and `createScaledBitmap` can return their input unchanged, so each bitmap
        // is recycled only when it is a distinct object.
        if (avatar != crop) {
            avatar.recycle();
        }
        if (crop != source) {
            crop.recycle();
        }
        source.recycle();
        if (output == null || output.length > 1_500) {
            throw new IOException("image too detailed");
        }
        return "img:" + Base64.encodeToString(output, Base64.NO_WRAP);
    }
}
