// Stand-in for org.webrtc.SdpObserver (WebRTC's Java API): the outcome of creating or setting a description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
