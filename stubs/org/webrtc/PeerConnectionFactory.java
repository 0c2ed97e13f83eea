/* Stand-in for the WebRTC Android library (org.webrtc), which no registry serves: only the members TgRuVideoLink uses. Two peer connections in one process are joined directly: the offer names its side, setting the answer pairs the two, each side reports one loopback candidate, and data channels then open on both sides. */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static boolean initialized;

    public interface NativeLibraryLoader {
        boolean load(String name);
    }

    public static class Options {
        public int networkIgnoreMask;
    }

    public static class InitializationOptions {
        final NativeLibraryLoader loader;

        InitializationOptions(NativeLibraryLoader loader) {
            this.loader = loader;
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private NativeLibraryLoader loader = name -> true;

            public Builder setNativeLibraryLoader(NativeLibraryLoader value) {
                loader = value;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loader);
            }
        }
    }

    public static synchronized void initializeForDataChannels(InitializationOptions options) {
        if (!options.loader.load("jingle_peerconnection_so")) throw new UnsatisfiedLinkError("jingle_peerconnection_so");
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Options options = new Options();

        public Builder setOptions(Options value) {
            options = value;
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            synchronized (PeerConnectionFactory.class) {
                if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory();
        }
    }

    private boolean disposed;

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("factory disposed");
        return new PeerConnection(observer);
    }

    public void dispose() {
        disposed = true;
    }
}
