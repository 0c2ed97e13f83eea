/* Stand-in for the WebRTC Android library (org.webrtc), which no registry serves: only the members TgRuVideoLink uses. Two peer connections in one process are joined directly: the offer names its side, setting the answer pairs the two, each side reports one loopback candidate, and data channels then open on both sides. */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
