/*
 * Stand-in for the WebRTC library's AudioTrack: a named track on an AudioSource that stores its
 * enabled flag; no audio flows.
 */
package org.webrtc;

public final class AudioTrack {
    final String id;
    private boolean enabled = true;
    private boolean disposed;

    AudioTrack(String id, AudioSource source) {
        if (source.disposed) throw new IllegalStateException("AudioSource has been disposed");
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        checkNotDisposed();
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("AudioTrack has been disposed");
    }
}
