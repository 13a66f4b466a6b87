package app.call

import app.events.EventCollector
import app.telecom.call.TelecomConnection
import app.telecom.call.TelecomFailure
import app.telecom.call.TelecomSuccess

/** Telecom 통화 제어 결과를 로그로 남기는 코루틴 본문들. */
class TelecomCoroutine(
    val flow: TelecomConnection,
    val service: TelecomCallManager,
) {
    /**
     * The result is only logged. A failure is neither retried nor rethrown.
     */
    suspend fun answer() {
        when (val result = flow.registerCall()) {
            is TelecomSuccess -> {
                EventLog.log(service.app, "Telecom 수락됨")
            }
            is TelecomFailure -> {
                EventLog.log(service.app, "!! Telecom 수락 실패: ${result.reason}")
            }
        }
    }

    suspend fun activate() {
        when (val result = flow.activateChannel()) {
            is TelecomSuccess -> {
                EventLog.log(service.app, "Telecom 통화 활성")
            }
            is TelecomFailure -> {
                EventLog.log(service.app, "!! Telecom 활성 실패: ${result.reason}")
            }
        }
    }

    /**
     * This makes the same call as activate. Only the log text differs, marking activation right
     * after registration.
     */
    suspend fun activateAfterRegister() {
        val app = service.app
        when (val result = flow.activateChannel()) {
            is TelecomSuccess -> {
                EventLog.log(app, "Telecom 통화 활성 (등록 직후)")
            }
            is TelecomFailure -> {
                EventLog.log(app, "!! Telecom 활성 실패: ${result.reason}")
            }
        }
    }

    /** 아무 일도 하지 않고 바로 끝난다. */
    suspend fun idle() = Unit

    suspend fun collectEvents() {
        // Suspends for as long as the event flow emits. Each event goes to an EventCollector built
        // with the service and 8.
        flow.events().collect(EventCollector(service, 8))
    }
}
