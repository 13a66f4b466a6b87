// Stand-in for org.webrtc.EglBase (WebRTC's Java API). There is no EGL on the JVM: create() gives an object whose
// context only serves as the token the video factories are built with.
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return () -> context;
    }

    Context getEglBaseContext();
}
