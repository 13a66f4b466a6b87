package app.telecom.call

import app.call.AcceptRequestCoroutine
import app.call.CallDetailsAction
import app.call.CallbackAction
import app.call.ContinuationLambda
import app.call.DisconnectCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow

/**
 * Passes the call's control blocks to connectionFactory.addCall, along with a new event source and
 * handler, and returns once addCall returns.
 */
internal suspend fun CoroutineScope.runCallSession(
    connectionFactory: JoinResult,
    request: ApiClient,
    setActiveBlock: AcceptRequestCoroutine,
    setInactiveBlock: DisconnectCoroutine,
    callAction: ContinuationLambda,
    answerBlock: CallbackAction,
    callDetailsBlock: CallDetailsAction,
) {
    val events = r4.i_2(0, BufferOverflow.SUSPEND)
    val eventHandler = DefaultCallEventHandler(3, null)
    connectionFactory.addCall(request, setActiveBlock, setInactiveBlock, callAction, answerBlock, events, eventHandler, callDetailsBlock)
}
