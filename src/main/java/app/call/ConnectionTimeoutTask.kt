/*
 * Runnable that, depending on kind, either gives up on a call that has not connected or cleans up
 * a call the hub reported as unknown. Kind 0 acts only if the call's negotiationId still equals
 * reason and the call is not active. It then tears the call down, reports the failure and ends the
 * call on the service.
 */
package app.call

import com.elvevex.myhomephone.StandbyService

/**
 * The constructors differ only in parameter order. (reason, call, callId) gives kind 1;
 * (call, reason, callId) gives kind 0.
 */
class ConnectionTimeoutTask : Runnable {
    @JvmField val kind: Int
    @JvmField val reason: String
    @JvmField val call: WebRtcCall
    @JvmField val callId: String

    constructor(reason: String, call: WebRtcCall, callId: String) {
        this.kind = 1
        this.reason = reason
        this.call = call
        this.callId = callId
    }

    constructor(call: WebRtcCall, reason: String, callId: String) {
        this.kind = 0
        this.call = call
        this.reason = reason
        this.callId = callId
    }

    override fun run() {
        when (kind) {
            0 -> {
                // connectTimeoutTask is cleared even when the check below returns early.
                call.connectTimeoutTask = null
                val service: StandbyService = call.service
                // A different negotiationId means a newer negotiation has replaced the one this
                // task was created with, so the timeout no longer applies.
                if (call.negotiationId != reason || call.active) return
                EventLog.log(call.appContext, "!! 30초 안에 연결되지 않음 -> 포기 $callId")
                call.teardown()
                service.onCallFailed(callId, "30초 안에 직접 연결하지 못했어요.")
                service.endCall(callId)
            }
            else -> {
                // Cleanup happens only for reason "BAD_CALL" with no peer connection. The call's
                // id is captured before hangUp, and endCall is skipped when that id is null.
                if (reason == "BAD_CALL" && call.peerConnection == null) {
                    val current: String? = call.callId
                    EventLog.log(call.appContext, "허브가 모르는 통화 ($callId) -> 정리")
                    call.hangUp()
                    current?.let { call.service.endCall(it) }
                }
            }
        }
    }
}
