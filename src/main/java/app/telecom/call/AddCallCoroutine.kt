/*
 * Registers one call through runCallSession and logs how it ends. A cancelled session is logged
 * and rethrown. Any other exception is logged as an addCall failure with its type, its code label
 * if it is a CallException, its message, and the previous call's id when there is one.
 */
package app.telecom.call

import app.call.AcceptRequestCoroutine
import app.call.CallDetailsAction
import app.call.CallbackAction
import app.call.ContinuationLambda
import app.call.DisconnectCoroutine
import app.call.EventLog
import app.call.TelecomCallManager
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CancellationException

internal class AddCallCoroutine(
    private val manager: TelecomCallManager,
    private val request: CallAttributesCompat,
    private val previousCallId: String?,
    private val callId: String,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val callsManager = manager.registrar
            // coroutineScope keeps run suspended until the session and all its children finish, so
            // errors from any of them reach the catch blocks below.
            coroutineScope {
                runCallSession(callsManager, request, AcceptRequestCoroutine(manager, callId), DisconnectCoroutine(manager, callId), ContinuationLambda(1, null), CallbackAction(manager, callId), CallDetailsAction(manager, callId))
            }
        } catch (e: CancellationException) {
            // This branch comes before the general Exception branch, so a cancelled session is
            // rethrown rather than logged as a failure.
            EventLog.log(manager.appContext, "Telecom 통화 코루틴 종료")
            throw e
        } catch (e: Exception) {
            reportFailure(e)
        }
    }

    private fun reportFailure(e: Exception) {
        val type = e.javaClass.simpleName
        // Null for exceptions other than CallException, so their log line has only the type and
        // message.
        val code = (e as? CallException)?.let { ex ->
            val name = when (ex.code) {
                // Codes 1 to 8 each get a fixed label, and any other code falls to the else label.
                1 -> "알 수 없음"
                2 -> "현재 통화를 보류할 수 없음"
                3 -> "추적되지 않는 통화"
                4 -> "활성으로 바꿀 수 없음"
                5 -> "지금은 허용되지 않음"
                6 -> "시간 초과"
                7 -> "보류를 지원하지 않음"
                8 -> "블루투스 기기 없음"
                else -> "정의되지 않은 코드"
            }
            " 코드 ${ex.code}($name)"
        }
        val msg = e.message?.let { m -> ": $m" }
        // For example, a CallException with code 6 and message "x" becomes "CallException", then
        // the code-6 part, then ": x". An exception with no message gives only its class name.
        val detail = type + (code ?: "") + (msg ?: "")
        val predecessor = previousCallId?.let { id ->
            " (직전 통화 " + id + " 를 밀어낸 직후)"
        } ?: ""
        EventLog.log(manager.appContext, "!! Telecom addCall 실패: $detail$predecessor")
    }
}
