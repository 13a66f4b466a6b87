// Stand-in for org.webrtc.RtpTransceiver (WebRTC's Java API): one m-section's sender and receiver.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    final String kind;
    final RtpReceiver receiver;
    /** The local track's sender, or null while this side sends nothing in this m-section. */
    RtpSender sender;
    List<String> streamIds;
    /** Set when the m-section is first negotiated. */
    String mid;
    /** What the last remote description said of this m-section. */
    boolean remoteSends;
    String remoteStreamId;
    /** True once the remote track was announced through the observer. */
    boolean remoteTrackReported;

    RtpTransceiver(String kind, RtpSender sender, RtpReceiver receiver, List<String> streamIds) {
        this.kind = kind;
        this.sender = sender;
        this.receiver = receiver;
        this.streamIds = streamIds;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
