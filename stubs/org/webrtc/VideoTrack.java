// Stand-in for org.webrtc.VideoTrack (WebRTC's Java API): a video MediaStreamTrack.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack() {
        super("video");
    }
}
