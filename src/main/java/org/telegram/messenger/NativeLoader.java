package org.telegram.messenger;

import android.content.Context;

/**
 * Loads the native libraries that the peer video links need before WebRTC starts. The WebRTC in
 * this build is the pure-Java stand-in in stubs/, so there is no library to load.
 */
public final class NativeLoader {
    private NativeLoader() {}

    public static void initNativeLibs(Context context) {}
}
