/*
 * Self-rescheduling stats loop for a WebRtcCall: each run requests peer connection stats and posts
 * itself again on the session's main handler. Mode 0 polls every 150 ms and stops once the peer
 * connection is gone. Any other mode polls every second while both a peer connection and current
 * stats exist.
 */
package app.call;

import org.webrtc.PeerConnection;

import app.call.signaling.StatsTask;
import app.work.DispatchAdapter;

public final class StatsPoller implements Runnable {
    public final int mode;
    public final WebRtcCall session;

    public StatsPoller(WebRtcCall session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    PeerConnection peerConnection = this.session.peerConnection;
                    if (peerConnection == null) {
                        // Zeroing both levels when polling stops leaves no reading from the last
                        // poll behind.
                        WebRtcCall.remoteLevel = 0.0F;
                        WebRtcCall.localLevel = 0.0F;
                    } else {
                        peerConnection.getStats(new DispatchAdapter(21));
                        this.session.mainHandler.postDelayed(this, 150L);
                    }
                    return;
                }
            default:
                {
                    WebRtcCall session = this.session;
                    PeerConnection peerConnection = session.peerConnection;
                    if (peerConnection != null) {
                        StatsSnapshot stats = session.currentStats;
                        // Without a stats snapshot this mode stops rescheduling, unlike mode 0,
                        // which only needs the connection.
                        if (stats != null) {
                            peerConnection.getStats(new StatsTask(session, stats, this, 5));
                            session.mainHandler.postDelayed(this, 1000L);
                        }
                    }
                    return;
                }
        }
    }
}
