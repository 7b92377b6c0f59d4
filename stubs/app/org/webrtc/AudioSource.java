/*
 * Stand-in for the WebRTC library's AudioSource: there is no microphone here, so a source only
 * remembers whether it has been disposed.
 */
package org.webrtc;

public final class AudioSource {
    boolean disposed;

    AudioSource() {
    }

    public void dispose() {
        disposed = true;
    }
}
