// Stand-in for org.webrtc.DefaultVideoDecoderFactory (WebRTC's Java API). The stand-in decodes no video; this only
// keeps the context it was made with.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
