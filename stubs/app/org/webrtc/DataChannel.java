/*
 * Stand-in for the WebRTC library's DataChannel: only the type, since the app never opens data
 * channels and this stand-in never announces one.
 */
package org.webrtc;

public final class DataChannel {
    private DataChannel() {
    }
}
