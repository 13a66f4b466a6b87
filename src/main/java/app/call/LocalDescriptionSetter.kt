/*
 * Wraps one session description as a callback that sets it as the local description of connection.
 * The observer it attaches is built around SendSessionDescription for the same call, callId and
 * negotiationId. Between branches, only the integer passed to SendSessionDescription and the
 * observer label differ.
 */
package app.call

import app.call.signaling.SdpObserver
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * createOffer/createAnswer 로 만든 SDP 를 로컬 설명으로 설정하는 콜백. [kind] 0 은 offer, 그 외는 answer.
 */
class LocalDescriptionSetter(
    private val connection: PeerConnection,
    private val call: WebRtcCall,
    private val callId: String,
    private val negotiationId: String,
    private val kind: Int,
) : (SessionDescription) -> Unit {

    /**
     * Any kind other than 0 takes the answer branch, passing 1 and the label setLocal(answer).
     * Kind 0 passes 0 and setLocal(offer).
     */
    override fun invoke(description: SessionDescription) {
        when (this.kind) {
            0 -> {
                this.connection.setLocalDescription(
                    SdpObserver(
                        this.call,
                        SendSessionDescription(this.call, this.callId, this.negotiationId, description, 0),
                        "setLocal(offer)",
                        15,
                    ),
                    description,
                )
            }
            else -> {
                this.connection.setLocalDescription(
                    SdpObserver(
                        this.call,
                        SendSessionDescription(this.call, this.callId, this.negotiationId, description, 1),
                        "setLocal(answer)",
                        15,
                    ),
                    description,
                )
            }
        }
    }
}
