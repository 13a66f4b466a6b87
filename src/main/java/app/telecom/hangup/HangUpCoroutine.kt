package app.telecom.hangup

import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import app.call.EventLog
import app.call.TelecomCallManager
import kotlinx.coroutines.CoroutineScope

/** Telecom 에 등록한 통화를 이쪽에서 끊는다. 결과는 로그로만 남긴다. */
class HangUpCoroutine(
    val manager: TelecomCallManager,
    val call: CallControlScope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = call.disconnect(DisconnectCause(DisconnectCause.LOCAL))
        if (result is CallControlResult.Error) {
            EventLog.log(manager.appContext, "!! Telecom 끊기 실패: ${result.errorCode}")
        }
    }
}
