// Stand-in for org.webrtc.DefaultVideoEncoderFactory (WebRTC's Java API). The stand-in encodes no video, so it
// keeps nothing of what it is made with.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(
            EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
