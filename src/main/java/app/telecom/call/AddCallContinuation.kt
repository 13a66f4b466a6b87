package app.telecom.call

import android.util.Log
import androidx.core.telecom.internal.AddCallResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Suspends until the platform reports the outcome of adding the call. An error outcome
// completes the ready signal and is rethrown as AddCallException (unknown codes map to 1).
internal suspend fun CoroutineScope.awaitCallReady(
    result: Ref.ObjectRef<Any?>,
    openResult: CompletableDeferred<Any?>,
    readySignal: CompletableDeferred<Unit>?,
) {
    Log.i(JoinResult.TAG, "addCall: pausing [$coroutineContext] execution until the CallControl or Connection is ready")
    result.element = openResult.await()
    if (result.element is AddCallResult.Error) {
        // Completed before throwing, so nothing waiting on the ready signal stays suspended after
        // a failed add.
        readySignal?.complete(Unit)
        val errorCode = (result.element as AddCallResult.Error).a
        throw AddCallException(
            when (errorCode) {
                // Codes 2 to 6 pass through unchanged; any other code, such as 0 or 7, becomes 1.
                2, 3, 4, 5, 6 -> errorCode
                else -> 1
            }
        )
    }
}
