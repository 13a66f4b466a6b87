// Stand-in for org.webrtc.VideoEncoderFactory (WebRTC's Java API): the type PeerConnectionFactory.Builder takes.
package org.webrtc;

public interface VideoEncoderFactory {}
