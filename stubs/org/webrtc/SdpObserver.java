/* Stand-in for the WebRTC Android library (org.webrtc), which no registry serves: only the members TgRuVideoLink uses. Two peer connections in one process are joined directly: the offer names its side, setting the answer pairs the two, each side reports one loopback candidate, and data channels then open on both sides. */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
