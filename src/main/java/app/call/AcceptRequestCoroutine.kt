package app.call

/** Telecom 쪽에서 들어온 원격 수락 요청을 처리한다. */
class AcceptRequestCoroutine(
    val manager: TelecomCallManager,
    val callId: String,
) {
    suspend fun onAnswer(callType: Int) {
        // Set before acceptCall so the accepted state already reads true during it.
        manager.answered = true
        EventLog.log(manager.appContext, "Telecom 수락 요청 (원격)")
        manager.service.acceptCall(callId, true)
    }
}
