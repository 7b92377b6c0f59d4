/*
 * Stand-in for the WebRTC library's SdpObserver: the result callbacks of creating and setting a
 * session description; the stand-in calls them on its signaling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
