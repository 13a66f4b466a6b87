// Stand-in for org.webrtc.MediaStream (WebRTC's Java API): the remote stream handed to
// PeerConnection.Observer.onAddTrack with its id.
package org.webrtc;

public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "[" + id + "]";
    }
}
