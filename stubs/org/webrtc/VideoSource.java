// Stand-in for org.webrtc.VideoSource (WebRTC's Java API): the source a VideoTrack is made from. No camera is
// opened.
package org.webrtc;

public class VideoSource {
    VideoSource() {}
}
