/*
 * Adapts the session's handler objects to the lambda and suspend-function parameters that
 * CallsManager.addCall takes.
 */
package app.telecom.call

import app.call.AcceptRequestCoroutine
import app.call.CallDetailsAction
import app.call.CallbackAction
import app.call.ContinuationLambda
import app.call.DisconnectCoroutine
import kotlinx.coroutines.CoroutineScope
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallsManager

/**
 * Passes the call's control blocks to callsManager.addCall and returns once addCall returns.
 */
internal suspend fun CoroutineScope.runCallSession(
    callsManager: CallsManager,
    request: CallAttributesCompat,
    onAnswer: AcceptRequestCoroutine,
    onDisconnect: DisconnectCoroutine,
    onSetActive: ContinuationLambda,
    block: CallbackAction,
    onSetInactive: CallDetailsAction,
) {
    // The arguments go in this order: request, answer, disconnect, set-active, set-inactive, then
    // the session block. The answer and disconnect handlers are wrapped in lambdas that pass on
    // their argument, and the other two are cast directly.
    callsManager.addCall(
        request,
        { onAnswer.onAnswer(it) },
        { onDisconnect.onDisconnect(it) },
        onSetActive as suspend () -> Unit,
        onSetInactive as suspend () -> Unit,
        block,
    )
}
