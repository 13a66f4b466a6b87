package app.telecom.call

import app.call.AcceptRequestCoroutine
import app.call.CallDetailsAction
import app.call.CallbackAction
import app.call.ContinuationLambda
import app.call.DisconnectCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallsManager

/**
 * Passes the call's control blocks to connectionFactory.addCall, along with a new event source and
 * handler, and returns once addCall returns.
 */
internal suspend fun CoroutineScope.runCallSession(
    connectionFactory: CallsManager,
    request: CallAttributesCompat,
    setActiveBlock: AcceptRequestCoroutine,
    setInactiveBlock: DisconnectCoroutine,
    callAction: ContinuationLambda,
    answerBlock: CallbackAction,
    callDetailsBlock: CallDetailsAction,
) {
    connectionFactory.addCall(
        request,
        { setActiveBlock.onAnswer(it) },
        { setInactiveBlock.onDisconnect(it) },
        callAction as suspend () -> Unit,
        callDetailsBlock as suspend () -> Unit,
        answerBlock,
    )
}
