/*
 * Stand-in for the WebRTC library's PeerConnectionFactory: after initialize() it builds plain Java
 * peer connections, audio sources and audio tracks (see PeerConnection for how two connections in
 * one process find each other).
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Builds peer connections, audio sources and audio tracks as plain Java objects once initialize()
 * has set a static flag. Unlike the WebRTC library, initialize loads no native code,
 * createAudioSource ignores its constraints, and the audio device module is only held.
 */
public final class PeerConnectionFactory {
    public static final class InitializationOptions {
        public static final class Builder {
            private Builder(Context context) {
                if (context == null) throw new IllegalArgumentException("context is null");
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }

        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }
    }

    public static final class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) {
            audioDeviceModule = module;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    private static volatile boolean initialized;

    /** Kept for the factory's lifetime, as the caller may release its own reference at once. */
    private final JavaAudioDeviceModule audioDeviceModule;

    private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public static void initialize(InitializationOptions options) {
        if (options == null) throw new IllegalArgumentException("options is null");
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
            PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }
}
