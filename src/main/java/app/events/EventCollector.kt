package app.events

import androidx.core.telecom.CallEndpointCompat
import app.call.EventLog
import app.call.TelecomCallManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * Telecom 통화의 현재 오디오 출력을 받아 [TelecomCallManager.endpointType] 에 적는다. 스피커 버튼이
 * 이 값으로 방향을 정한다.
 */
class EventCollector(
    val manager: TelecomCallManager,
    val kind: Int,
) : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(value: CallEndpointCompat) {
        manager.endpointType = value.type
        EventLog.log(manager.appContext, "Telecom 출력: ${TelecomCallManager.describeEndpoint(manager, value.type)}")
    }
}
