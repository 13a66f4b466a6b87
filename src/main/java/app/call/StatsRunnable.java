/*
 * Runnable whose behaviour is fixed by the constructor used. The one-argument form tears the call
 * down. The two-argument form asks the peer connection for stats and hands them to
 * StatsReportLogger.
 */
package app.call;

import org.webrtc.PeerConnection;

public final class StatsRunnable implements Runnable {
    public final int kind;
    public final WebRtcCall call;

    public StatsRunnable(WebRtcCall webRtcCall) {
        this.kind = 0;
        this.call = webRtcCall;
    }

    @Override
    public final void run() {
        int i = this.kind;
        WebRtcCall webRtcCall = this.call;
        switch (i) {
            case 0:
                webRtcCall.teardown();
                return;
            default:
                PeerConnection peerConnection = webRtcCall.peerConnection;
                // If the peer connection is already null, no stats request is made.
                if (peerConnection != null) {
                    peerConnection.getStats(new StatsReportLogger(webRtcCall, 0));
                    return;
                }
                return;
        }
    }

    // The second argument only selects the stats-polling variant.
    public StatsRunnable(WebRtcCall webRtcCall, PeerConnectionObserver trigger) {
        this.kind = 1;
        this.call = webRtcCall;
    }
}
