// Stand-in for org.webrtc.RtpSender (WebRTC's Java API): what PeerConnection.addTrack returns, holding the local
// track.
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
