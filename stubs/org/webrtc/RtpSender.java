// Stand-in for org.webrtc.RtpSender (WebRTC's Java API): what PeerConnection.addTrack returns; the app reads
// nothing of it.
package org.webrtc;

public class RtpSender {
    RtpSender() {}
}
