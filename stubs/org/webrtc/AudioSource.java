// Stand-in for org.webrtc.AudioSource (WebRTC's Java API): the microphone source an AudioTrack is made from.
// No microphone is opened.
package org.webrtc;

public class AudioSource {
    AudioSource() {}
}
