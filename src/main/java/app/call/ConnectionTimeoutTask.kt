package app.call

import com.elvevex.myhomephone.StandbyService

/**
 * The constructors differ only in parameter order. (reason, manager, callId) gives kind 1;
 * (manager, reason, callId) gives kind 0.
 */
class ConnectionTimeoutTask : Runnable {
    @JvmField val kind: Int
    @JvmField val reason: String
    @JvmField val manager: WebRtcCall
    @JvmField val callId: String

    constructor(reason: String, manager: WebRtcCall, callId: String) {
        this.kind = 1
        this.reason = reason
        this.manager = manager
        this.callId = callId
    }

    constructor(manager: WebRtcCall, reason: String, callId: String) {
        this.kind = 0
        this.manager = manager
        this.reason = reason
        this.callId = callId
    }

    override fun run() {
        when (kind) {
            0 -> {
                // connectTimeoutTask is cleared even when the check below returns early.
                manager.connectTimeoutTask = null
                val service: StandbyService = manager.service
                // In kind 0, reason carries the negotiation id. A stale timer or an already active
                // call does nothing.
                if (manager.negotiationId != reason || manager.active) return
                EventLog.log(manager.appContext, "!! 30초 안에 연결되지 않음 -> 포기 $callId")
                manager.teardown()
                service.onCallFailed(callId, "30초 안에 직접 연결하지 못했어요.")
                service.endCall(callId)
            }
            else -> {
                if (reason == "BAD_CALL" && manager.peerConnection == null) {
                    // The call id is read before hangUp. If it is null, endCall is skipped.
                    val current: String? = manager.callId
                    EventLog.log(manager.appContext, "허브가 모르는 통화 ($callId) -> 정리")
                    manager.hangUp()
                    current?.let { manager.service.endCall(it) }
                }
            }
        }
    }
}
