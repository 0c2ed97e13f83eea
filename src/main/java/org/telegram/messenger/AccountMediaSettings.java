/*
 * Keeps per-account autoplay switches for videos and GIFs in each account's main settings and
 * combines each with a global SharedConfig switch, so autoplay happens only when both are on. It
 * also holds a rule for choosing a small preview photo size.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public final class AccountMediaSettings {
    private AccountMediaSettings() {
    }

    public static boolean videoEnabled(int currentAccount) {
        return MessagesController.getMainSettings(currentAccount).getBoolean("account_autoplay_video", true);
    }

    public static boolean gifsEnabled(int currentAccount) {
        return MessagesController.getMainSettings(currentAccount).getBoolean("account_autoplay_gifs", true);
    }

    /**
     * Both the global switch and the per-account flag must be true. The per-account flag defaults
     * to true when never written, so only the global switch decides until setAutoplayVideo stores
     * false.
     */
    public static boolean autoplayVideo(int currentAccount) {
        return SharedConfig.isAutoplayVideo() && videoEnabled(currentAccount);
    }

    public static boolean autoplayGifs(int currentAccount) {
        return SharedConfig.isAutoplayGifs() && gifsEnabled(currentAccount);
    }

    public static void setAutoplayVideo(int currentAccount, boolean value) {
        MessagesController.getMainSettings(currentAccount).edit().putBoolean("account_autoplay_video", value).apply();
    }

    public static void setAutoplayGifs(int currentAccount, boolean value) {
        MessagesController.getMainSettings(currentAccount).edit().putBoolean("account_autoplay_gifs", value).apply();
    }

    /**
     * Returns the candidate to use as a preview, or null. Null, stripped and cached sizes are
     * returned as they are. A candidate that is currentThumb itself or has the same attach file
     * name gives null. Otherwise only sizes whose larger side is at most 320 qualify: 320x240 is
     * kept, 480x320 gives null.
     */
    public static TLRPC.PhotoSize previewPhoto(TLRPC.PhotoSize currentThumb, TLRPC.PhotoSize candidate) {
        if (candidate == null || candidate instanceof TLRPC.TL_photoStrippedSize) {
            return candidate;
        }
        if (candidate instanceof TLRPC.TL_photoCachedSize) {
            return candidate;
        }
        if (candidate == currentThumb || currentThumb != null &&
                FileLoader.getAttachFileName(currentThumb).equals(FileLoader.getAttachFileName(candidate))) {
            return null;
        }
        return Math.max(candidate.w, candidate.h) <= 320 ? candidate : null;
    }
}
