// Stand-in for org.webrtc.MediaStreamTrack (WebRTC's Java API): a track's kind and enabled flag. The stand-in
// carries no media, so a track is only this state.
package org.webrtc;

public class MediaStreamTrack {
    private final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
