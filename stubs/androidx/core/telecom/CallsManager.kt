// Stand-in for androidx.core.telecom.CallsManager (core-telecom 1.0.0's public API; core-telecom is not served
// here). A small working replacement of what the app calls: registerAppWithTelecom, and addCall, which runs the
// app's block in a CallControlScope and returns once the call is disconnected (or the caller is cancelled).
// The call's requests (answer, setActive, disconnect, requestEndpointChange) are answered by the stand-in itself:
// a phone's earpiece and speaker are the endpoints, the call starts on the earpiece. The onAnswer, onDisconnect,
// onSetActive and onSetInactive callbacks are Telecom's requests coming from outside the app (the system UI, a
// headset, a car); this stand-in has no such outside side of its own, so it calls onDisconnect only when a host
// (a test) asks through requestDisconnect, and the others never.
package androidx.core.telecom

import android.content.Context
import android.os.ParcelUuid
import android.telecom.DisconnectCause
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CallsManager(context: Context) {
    private val context: Context = context.applicationContext

    /** The capabilities the app registered with; null until registerAppWithTelecom. */
    @Volatile
    private var capabilities: Int? = null

    companion object {
        const val CAPABILITY_BASELINE = 1
    }

    /** The calls added and not yet disconnected, oldest first. */
    private val calls = CopyOnWriteArrayList<StandInCall>()

    fun registerAppWithTelecom(capabilities: Int) {
        this.capabilities = capabilities
    }

    /**
     * What the system UI, a headset or a car does when the user ends the call there: Telecom hands the request
     * to the app's onDisconnect, and the call is disconnected. False when no call is added.
     */
    suspend fun requestDisconnect(cause: DisconnectCause): Boolean {
        val call = calls.lastOrNull() ?: return false
        call.onDisconnect(cause)
        call.end()
        return true
    }

    suspend fun addCall(
        callAttributes: CallAttributesCompat,
        onAnswer: suspend (callType: Int) -> Unit,
        onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
        onSetActive: suspend () -> Unit,
        onSetInactive: suspend () -> Unit,
        block: CallControlScope.() -> Unit,
    ) {
        coroutineScope {
            val callJob = Job(coroutineContext[Job])
            val call = StandInCall(coroutineContext + callJob, callAttributes, onDisconnect)
            calls.add(call)
            try {
                call.block()
                call.disconnected.await()
            } finally {
                calls.remove(call)
                call.end()
                // Ends whatever the block launched in the call's scope (its flow collectors, for example).
                callJob.cancel()
            }
        }
    }

    /** One call as the stand-in's Telecom tracks it. */
    private class StandInCall(
        override val coroutineContext: CoroutineContext,
        val attributes: CallAttributesCompat,
        val onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
    ) : CallControlScope {
        val disconnected = CompletableDeferred<Unit>()

        private val earpiece = CallEndpointCompat("Earpiece", CallEndpointCompat.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        private val speaker = CallEndpointCompat("Speaker", CallEndpointCompat.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        private val endpoint = MutableStateFlow(earpiece)
        private val endpoints: StateFlow<List<CallEndpointCompat>> = MutableStateFlow(listOf(earpiece, speaker))

        @Volatile
        var active = false

        override val currentCallEndpoint: Flow<CallEndpointCompat> = endpoint
        override val availableEndpoints: Flow<List<CallEndpointCompat>> = endpoints

        private fun notTracked(): CallControlResult.Error =
            CallControlResult.Error(CallException.ERROR_CALL_IS_NOT_BEING_TRACKED)

        fun end() {
            active = false
            disconnected.complete(Unit)
        }

        override suspend fun answer(callType: Int): CallControlResult {
            if (disconnected.isCompleted) return notTracked()
            // Only an incoming call can be answered.
            if (attributes.direction != CallAttributesCompat.DIRECTION_INCOMING) {
                return CallControlResult.Error(CallException.ERROR_UNKNOWN)
            }
            active = true
            return CallControlResult.Success()
        }

        override suspend fun setActive(): CallControlResult {
            if (disconnected.isCompleted) return notTracked()
            active = true
            return CallControlResult.Success()
        }

        override suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult {
            if (disconnected.isCompleted) return notTracked()
            end()
            return CallControlResult.Success()
        }

        override suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult {
            if (disconnected.isCompleted) return notTracked()
            val target = endpoints.value.firstOrNull { it.identifier == endpoint.identifier }
                ?: return CallControlResult.Error(CallException.ERROR_UNKNOWN)
            this.endpoint.value = target
            return CallControlResult.Success()
        }
    }
}
