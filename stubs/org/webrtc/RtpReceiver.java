// Stand-in for org.webrtc.RtpReceiver (WebRTC's Java API): holds the remote track of one transceiver.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
