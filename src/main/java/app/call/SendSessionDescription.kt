/*
 * Deferred action that forwards a local WebRTC session description through its owning call, tagged
 * with the call and negotiation ids. Kind 0 sends it as an offer, and any other kind sends it as
 * an answer.
 */
package app.call

import org.webrtc.SessionDescription

class SendSessionDescription(
    @JvmField val owner: WebRtcCall,
    @JvmField val callId: String,
    @JvmField val negotiationId: String,
    @JvmField val sessionDescription: SessionDescription,
    @JvmField val kind: Int
) : () -> Unit {
    override operator fun invoke() {
        when (kind) {
            0 -> {
                val description: String = sessionDescription.description
                // offer를 상대에게 전달
                owner.sendDescription("offer", callId, negotiationId, description)
            }
            else -> {
                val description: String = sessionDescription.description
                // answer를 상대에게 전달
                owner.sendDescription("answer", callId, negotiationId, description)
            }
        }
    }
}
