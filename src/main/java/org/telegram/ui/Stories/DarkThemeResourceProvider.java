/*
 * Holds fixed colours for a set of Theme keys in a SparseIntArray filled once in the constructor.
 * getColor returns the stored value for a listed key and asks Theme.getColor for every other key.
 */
package org.telegram.ui.Stories;

import android.util.SparseIntArray;

import org.telegram.ui.ActionBar.Theme;

/**
 * Colours for screens that stay dark whatever the app theme: dark backgrounds, light text. Keys
 * without a dark value fall back to the current theme.
 */
public class DarkThemeResourceProvider implements Theme.ResourcesProvider {
    /**
     * Keyed by Theme colour keys, with ARGB values.
     */
    private final SparseIntArray colors = new SparseIntArray();

    public DarkThemeResourceProvider() {
        colors.put(Theme.key_windowBackgroundWhite, 0xff1f1f1f);
        colors.put(Theme.key_windowBackgroundGray, 0xff141414);
        colors.put(Theme.key_windowBackgroundWhiteBlackText, 0xffffffff);
        colors.put(Theme.key_windowBackgroundWhiteGrayText, 0xff8e8e93);
        colors.put(Theme.key_windowBackgroundWhiteHintText, 0xff6d6d72);
        colors.put(Theme.key_windowBackgroundWhiteBlueText, 0xff4db8ff);
        colors.put(Theme.key_dialogBackground, 0xff1f1f1f);
        colors.put(Theme.key_dialogTextBlack, 0xffffffff);
        colors.put(Theme.key_dialogTextGray, 0xff8e8e93);
        colors.put(Theme.key_dialogTextBlue, 0xff4db8ff);
        colors.put(Theme.key_dialogButton, 0xff4db8ff);
        colors.put(Theme.key_listSelector, 0x1affffff);
        colors.put(Theme.key_actionBarDefaultSubmenuBackground, 0xff262626);
        colors.put(Theme.key_actionBarDefaultSubmenuItem, 0xffffffff);
        colors.put(Theme.key_actionBarDefaultSubmenuItemIcon, 0xffb0b0b0);
    }

    @Override
    public int getColor(int key) {
        // indexOfKey is negative for an unlisted key, which tells a missing key apart from any
        // stored colour value.
        int index = colors.indexOfKey(key);
        return index >= 0 ? colors.valueAt(index) : Theme.getColor(key);
    }
}
