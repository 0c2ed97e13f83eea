package org.telegram.ui;

import org.telegram.messenger.SharedConfig;

/** Shared switches of the account and profile screens. */
public final class ProfilesFolder {
    private ProfilesFolder() {
    }

    /** Whether looping animations may run; false while the system turns animations off. */
    public static boolean motion() {
        return SharedConfig.animationsEnabled();
    }
}
