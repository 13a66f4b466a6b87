// Stand-in for org.webrtc.DefaultVideoEncoderFactory (WebRTC's Java API). The stand-in encodes no video; this
// only keeps the settings it was made with.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    final EglBase.Context eglContext;
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(
            EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
