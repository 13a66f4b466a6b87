// Stand-in for org.webrtc.DefaultVideoDecoderFactory (WebRTC's Java API). The stand-in decodes no video, so it
// keeps nothing of what it is made with.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
