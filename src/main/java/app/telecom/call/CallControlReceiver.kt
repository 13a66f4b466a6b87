package app.telecom.call

import android.os.OutcomeReceiver
import android.telecom.CallControl
import android.telecom.CallException
import androidx.core.telecom.internal.AddCallResult
import kotlinx.coroutines.CompletableDeferred
import r.b_2
import r.d_2
import r.v_2

internal class CallControlReceiver(
    private val callHolder: v_2,
    private val continuation: CompletableDeferred<Any?>,
    private val cleanupHandlers: d_2,
) : OutcomeReceiver<CallControl, CallException> {

    /**
     * The control is stored before completing, so it is already in place when the awaiting
     * coroutine resumes.
     */
    override fun onResult(control: CallControl) {
        callHolder.m = control
        continuation.complete(b_2())
    }

    /**
     * Each cleanup handler receives null before the waiter is released with the platform's error
     * code.
     */
    override fun onError(error: CallException) {
        cleanupHandlers.a.a(null)
        cleanupHandlers.b.a(null)
        cleanupHandlers.c.a(null)
        continuation.complete(AddCallResult.Error(error.code))
    }
}
