// Stand-in for org.webrtc.AudioTrack (WebRTC's Java API): an audio MediaStreamTrack.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
        super("audio");
    }
}
