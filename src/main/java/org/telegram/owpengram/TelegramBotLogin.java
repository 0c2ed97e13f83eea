/*
 * Builds a bot start link from a checked bot username and a challenge, then opens it. It tries an
 * installed official Telegram app first and falls back to other browsers, never this app's own
 * package. newCarrier makes random tokens in the format that isCarrier accepts.
 */
package org.telegram.owpengram;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class TelegramBotLogin {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String normalizeUsername(String value) {
        // Accepts 5 to 32 characters that start with a letter and end in "bot" in any case.
        // "my_bot" passes, while "bot" fails on length.
        if (value == null || !value.matches("[A-Za-z][A-Za-z0-9_]{4,31}") || !value.toLowerCase(Locale.ROOT).endsWith("bot")) {
            return "";
        }
        return value;
    }

    public static String newCarrier() {
        byte[] value = new byte[16];
        RANDOM.nextBytes(value);
        var builder = new StringBuilder("tgbot:");
        for (byte b : value) {
            // Writes two lowercase hex digits per byte, high nibble first; the 0xF mask drops sign
            // bits, so byte -1 becomes "ff". Sixteen bytes give the 32 digits isCarrier expects.
            builder.append(Character.forDigit((b >>> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    public static boolean isCarrier(String value) {
        return value != null && value.matches("tgbot:[0-9a-f]{32}");
    }

    public static boolean isChallenge(String value) {
        // 43 characters from the base64url alphabet, the unpadded length for 32 bytes.
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    public static String url(String username, String challenge) {
        username = normalizeUsername(username);
        if (username.isEmpty() || !isChallenge(challenge)) {
            return null;
        }
        return "https://t.me/" + username + "?start=" + challenge;
    }

    public static boolean open(Context context, String username, String challenge) {
        String link = url(username, challenge);
        if (context == null || link == null) {
            return false;
        }
        Intent base = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        for (String packageName : new String[]{"org.telegram.messenger", "org.telegram.messenger.web"}) {
            // Skips the running app's own package so the link is not routed back to itself.
            if (packageName.equals(context.getPackageName())) {
                continue;
            }
            try {
                // Each try uses a copy of the base intent. The first package that launches wins,
                // and a missing or refused package moves on to the next.
                context.startActivity(new Intent(base).setPackage(packageName));
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }

        Intent browser = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
        List<ResolveInfo> candidates = context.getPackageManager().queryIntentActivities(browser, 0);
        ArrayList<Intent> targets = new ArrayList<>();
        HashSet<String> packages = new HashSet<>();
        for (ResolveInfo candidate : candidates) {
            String packageName = candidate.activityInfo.packageName;
            // Each browser package is added once, and this app is excluded.
            if (!packageName.equals(context.getPackageName()) && packages.add(packageName)) {
                targets.add(new Intent(base).setPackage(packageName));
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        try {
            Intent first = targets.remove(0);
            // A single target is launched directly. With several targets, a chooser shows the
            // first along with the rest as initial intents.
            Intent intent = targets.isEmpty() ? first : Intent.createChooser(first, null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
