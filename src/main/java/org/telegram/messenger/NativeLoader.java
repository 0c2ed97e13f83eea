package org.telegram.messenger;

import android.content.Context;

/**
 * Loads the app's own native libraries once: the video preview renderer behind
 * NearbyPreviewNative. The WebRTC in this build is the pure-Java stand-in in stubs/, so it needs
 * none. A device without the library still starts; previews then come from the platform only.
 */
public final class NativeLoader {
    private static volatile boolean loaded;

    private NativeLoader() {}

    public static synchronized void initNativeLibs(Context context) {
        if (loaded) return;
        loaded = true;
        try {
            System.loadLibrary("nearby_preview");
        } catch (UnsatisfiedLinkError e) {
            FileLog.e(e);
        }
    }
}
