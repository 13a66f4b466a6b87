// Stand-in for androidx.core.telecom.CallControlScope (core-telecom 1.0.0's public API): the scope a call's block
// runs in, for as long as the call lasts. CallsManager.addCall makes it.
package androidx.core.telecom

import android.telecom.DisconnectCause
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface CallControlScope : CoroutineScope {
    suspend fun setActive(): CallControlResult

    suspend fun answer(callType: Int): CallControlResult

    suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult

    suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult

    val currentCallEndpoint: Flow<CallEndpointCompat>

    val availableEndpoints: Flow<List<CallEndpointCompat>>
}
