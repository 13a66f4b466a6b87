package app.call

import app.events.EventCollector
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallAttributesCompat

/** Telecom 통화 제어 결과를 로그로 남기는 코루틴 본문들. */
class TelecomCoroutine(
    val call: CallControlScope,
    val manager: TelecomCallManager,
) {
    /**
     * The result is only logged. A failure is neither retried nor rethrown.
     */
    suspend fun answer() {
        when (val result = call.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL)) {
            is CallControlResult.Success -> {
                EventLog.log(manager.appContext, "Telecom 수락됨")
            }
            is CallControlResult.Error -> {
                EventLog.log(manager.appContext, "!! Telecom 수락 실패: ${result.errorCode}")
            }
        }
    }

    suspend fun activate() {
        when (val result = call.setActive()) {
            is CallControlResult.Success -> {
                EventLog.log(manager.appContext, "Telecom 통화 활성")
            }
            is CallControlResult.Error -> {
                EventLog.log(manager.appContext, "!! Telecom 활성 실패: ${result.errorCode}")
            }
        }
    }

    /**
     * This makes the same call as activate. Only the log text differs, marking activation right
     * after registration.
     */
    suspend fun activateAfterRegister() {
        val app = manager.appContext
        when (val result = call.setActive()) {
            is CallControlResult.Success -> {
                EventLog.log(app, "Telecom 통화 활성 (등록 직후)")
            }
            is CallControlResult.Error -> {
                EventLog.log(app, "!! Telecom 활성 실패: ${result.errorCode}")
            }
        }
    }

    /** 아무 일도 하지 않고 바로 끝난다. */
    suspend fun idle() = Unit

    suspend fun collectEvents() {
        // Suspends for as long as the event flow emits. Each event goes to an EventCollector built
        // with the manager and 8.
        call.currentCallEndpoint.collect(EventCollector(manager, 8))
    }
}
