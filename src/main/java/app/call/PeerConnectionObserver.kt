/*
 * Three observer events are forwarded: track arrival, new ICE candidates and ICE connection-state
 * changes. Each is wrapped in a SignalingTask with its own kind number (6 for a track, 8 for a
 * candidate, 7 for a state change) and posted to the owner's mainHandler, so the call handles it
 * on that handler's thread rather than inside the callback. The other callbacks have empty bodies.
 * Each task also receives this observer, which carries callId and negotiationId.
 */
package app.call

import app.call.signaling.SignalingTask
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

// Hands the peer connection's candidate, connection-state and track events to the call on its handler.
class PeerConnectionObserver(
    val owner: WebRtcCall,
    val callId: String,
    val negotiationId: String,
) : PeerConnection.Observer {
    override fun onRenegotiationNeeded() {

    }

    override fun onDataChannel(dc: DataChannel?) {

    }

    override fun onAddStream(stream: MediaStream?) {

    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate?>?) {

    }

    override fun onRemoveStream(stream: MediaStream?) {

    }

    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream?>?) {

    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {

    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {

    }

    override fun onSignalingChange(state: PeerConnection.SignalingState) {

    }

    override fun onTrack(transceiver: RtpTransceiver) {
        // A transceiver without a receiver or track is dropped, and nothing is posted.
        val track: MediaStreamTrack = transceiver.receiver?.track() ?: return
        owner.mainHandler.post(SignalingTask(owner, this, track, 6))
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        owner.mainHandler.post(SignalingTask(owner, this, candidate, 8))
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        // Every state value is posted here without filtering.
        owner.mainHandler.post(SignalingTask(owner, this, state, 7))
    }
}
