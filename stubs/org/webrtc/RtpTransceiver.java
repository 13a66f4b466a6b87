// Stand-in for org.webrtc.RtpTransceiver (WebRTC's Java API): what onTrack hands over, holding the receiver of the
// remote track.
package org.webrtc;

public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) {
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
