// Stand-in for org.webrtc.VideoDecoderFactory (WebRTC's Java API): the type PeerConnectionFactory.Builder takes.
package org.webrtc;

public interface VideoDecoderFactory {}
