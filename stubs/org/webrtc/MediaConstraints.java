// Stand-in for org.webrtc.MediaConstraints (WebRTC's Java API). The app passes empty constraints; the stand-in
// reads none.
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {}
}
