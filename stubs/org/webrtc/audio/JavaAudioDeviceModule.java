/* Stand-in for the WebRTC Android library (org.webrtc), which no registry serves: only the members TgRuVideoLink uses. Two peer connections in one process are joined directly: the offer names its side, setting the answer pairs the two, each side reports one loopback candidate, and data channels then open on both sides. */
package org.webrtc.audio;

import android.content.Context;

/** Data channels carry no audio: the module only exists to be handed to the factory and released. */
public class JavaAudioDeviceModule {
    public static Builder builder(Context context) {
        return new Builder();
    }

    public void release() {}

    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
