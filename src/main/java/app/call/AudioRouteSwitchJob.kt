/*
 * Chooses an output for the active call from the endpoints offered right now and asks Telecom to
 * switch to it. With preferSpeaker it picks the speaker; otherwise it takes the first of
 * Bluetooth, wired headset or earpiece, using the labels in describeEndpoint. When nothing fits,
 * it only logs what was offered. The result of the request is logged and never retried.
 */
package app.call

import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.flow.first

/** 활성 통화의 오디오 출력을 [preferSpeaker]에 맞게 전환한다. */
internal suspend fun switchAudioRoute(
    call: CallControlScope,
    preferSpeaker: Boolean,
    manager: TelecomCallManager,
) {
    // first() suspends until the flow emits and then uses that one snapshot, so any later endpoint
    // change is ignored here.
    val available = call.availableEndpoints.first()
    val target =
        if (preferSpeaker) {
            available.firstOrNull { it.type == 4 }
        } else {
            available.firstOrNull { it.type == 2 }
                ?: available.firstOrNull { it.type == 3 }
                ?: available.firstOrNull { it.type == 1 }
        }
    if (target == null) {
        EventLog.log(
            manager.appContext,
            "!! 스피커 버튼: 원하는 출력이 목록에 없음 [${
                available.joinToString(", ") {
                    TelecomCallManager.describeEndpoint(manager, it.type)
                }
            }]",
        )
        return
    }
    when (val result = call.requestEndpointChange(target)) {
        is CallControlResult.Success -> EventLog.log(
            manager.appContext,
            "출력 변경 요청: ${TelecomCallManager.describeEndpoint(manager, target.type)}",
        )
        is CallControlResult.Error ->
            EventLog.log(manager.appContext, "!! 출력 변경 거부됨: ${result.errorCode}")
    }
}
