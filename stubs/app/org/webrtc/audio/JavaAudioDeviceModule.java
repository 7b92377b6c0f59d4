/*
 * Stand-in for the WebRTC library's JavaAudioDeviceModule: holds the chosen hardware echo
 * canceller and noise suppressor switches; there is no audio device to open, and release() only
 * marks the module released.
 */
package org.webrtc.audio;

import android.content.Context;

public final class JavaAudioDeviceModule {
    public static final class Builder {
        private boolean hardwareEchoCanceler = true;
        private boolean hardwareNoiseSuppressor = true;

        private Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("context is null");
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            hardwareEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            hardwareNoiseSuppressor = use;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(hardwareEchoCanceler, hardwareNoiseSuppressor);
        }
    }

    private final boolean hardwareEchoCanceler;
    private final boolean hardwareNoiseSuppressor;
    private volatile boolean released;

    private JavaAudioDeviceModule(boolean echoCanceler, boolean noiseSuppressor) {
        this.hardwareEchoCanceler = echoCanceler;
        this.hardwareNoiseSuppressor = noiseSuppressor;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public void release() {
        released = true;
    }
}
