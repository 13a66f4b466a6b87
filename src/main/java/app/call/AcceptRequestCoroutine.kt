package app.call

/** Telecom 쪽에서 들어온 원격 수락 요청을 처리한다. */
class AcceptRequestCoroutine(
    val flow: TelecomCallManager,
    val callId: String,
) {
    suspend fun onAnswer(callType: Int) {
        // Set before acceptCall so the accepted state already reads true during it.
        flow.answered = true
        EventLog.log(flow.appContext, "Telecom 수락 요청 (원격)")
        flow.service.acceptCall(callId, true)
    }
}
