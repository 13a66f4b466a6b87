// Stand-in for org.webrtc.audio.AudioDeviceModule (WebRTC's Java API): the audio device type
// PeerConnectionFactory.Builder takes.
package org.webrtc.audio;

public interface AudioDeviceModule {}
