package app.call

import kotlin.coroutines.Continuation

/**
 * Telecom 의 보류 요청을 받으면 지원하지 않으므로 로그를 남기고 통화를 끝낸다.
 */
class CallDetailsAction(
    private val manager: TelecomCallManager,
    private val callId: String,
) : (Continuation<Unit>) -> Any? {

    /**
     * Hold is never supported. The call is ended at once and Unit is returned without suspending.
     */
    override fun invoke(completion: Continuation<Unit>): Any? {
        EventLog.log(manager.appContext, "Telecom 보류 요청 -> 지원하지 않아 종료")
        manager.service.endCall(callId)
        return Unit
    }
}
