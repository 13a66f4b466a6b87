// Stand-in for androidx.core.telecom.CallEndpointCompat (core-telecom 1.0.0's public API): an audio route a call
// can use; the stand-in offers the earpiece and the speaker.
package androidx.core.telecom

import android.os.ParcelUuid

class CallEndpointCompat(val name: CharSequence, val type: Int, val identifier: ParcelUuid) {
    companion object {
        const val TYPE_EARPIECE = 1
        const val TYPE_SPEAKER = 4
    }
}
