package app.call

import android.telecom.DisconnectCause

/** Telecom 쪽에서 들어온 원격 종료 요청을 처리한다. */
class DisconnectCoroutine(
    val manager: TelecomCallManager,
    val callId: String,
) {
    suspend fun onDisconnect(cause: DisconnectCause) {
        EventLog.log(manager.appContext, "Telecom 종료 요청 (원격): $cause")
        // The cause is only logged. hangUp receives just the call id.
        manager.service.hangUp(callId)
    }
}
