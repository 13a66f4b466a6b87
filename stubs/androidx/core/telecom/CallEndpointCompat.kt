// Stand-in for androidx.core.telecom.CallEndpointCompat (core-telecom 1.0.0's public API): an audio route a call
// can use.
package androidx.core.telecom

import android.os.ParcelUuid

class CallEndpointCompat(val name: CharSequence, val type: Int, val identifier: ParcelUuid) {
    companion object {
        const val TYPE_UNKNOWN = -1
        const val TYPE_EARPIECE = 1
        const val TYPE_BLUETOOTH = 2
        const val TYPE_WIRED_HEADSET = 3
        const val TYPE_SPEAKER = 4
        const val TYPE_STREAMING = 5
    }

    override fun toString(): String = "CallEndpoint(name=[$name], type=[$type], identifier=[$identifier])"
}
