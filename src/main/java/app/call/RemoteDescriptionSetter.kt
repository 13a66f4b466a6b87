package app.call

import app.call.signaling.SdpObserver
import org.webrtc.SessionDescription

/** 원격 offer/answer 적용. 지난 협상의 것이면 로그만 남기고 무시한다. */
class RemoteDescriptionSetter(
    val negotiationId: String,
    val session: WebRtcCall,
    val sdpType: String,
    val sdp: String,
    val callId: String,
) : Runnable {

    override fun run() {
        // A description from an earlier negotiation is dropped so it never touches the current
        // connection.
        if (negotiationId != session.negotiationId) {
            EventLog.log(session.appContext, "지난 협상의 $sdpType 무시")
            return
        }
        // With no peer connection it returns without logging.
        val peerConnection = session.peerConnection ?: return
        // Any sdpType other than "offer" is applied as ANSWER.
        val type = if (sdpType == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
        val label = "setRemote($sdpType)"
        val onSet = PendingAction(session, type, peerConnection, callId, negotiationId, 0)
        peerConnection.setRemoteDescription(
            SdpObserver(session, onSet, label, 15),
            SessionDescription(type, sdp),
        )
    }
}
