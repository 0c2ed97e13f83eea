/*
 * Remembers the version last prompted, so the same update is not offered twice in a row. forget
 * clears it only when it matches.
 */
package org.telegram.messenger;

final class UpdatePromptPolicy {
    private int shownVersion;

    boolean shouldShow(int versionCode, boolean requested, boolean available) {
        return versionCode > 0 && versionCode != shownVersion && requested && available;
    }

    void forget(int versionCode) {
        if (shownVersion == versionCode) {
            shownVersion = 0;
        }
    }

    void shown(int versionCode) {
        shownVersion = versionCode;
    }
}
