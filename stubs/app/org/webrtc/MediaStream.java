/*
 * Stand-in for the WebRTC library's MediaStream: only the type, since this stand-in never
 * announces remote streams.
 */
package org.webrtc;

public final class MediaStream {
    private MediaStream() {
    }
}
