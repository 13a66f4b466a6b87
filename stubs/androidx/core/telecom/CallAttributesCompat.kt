// Stand-in for androidx.core.telecom.CallAttributesCompat (core-telecom 1.0.0's public API): the attributes a call
// is added to Telecom with.
package androidx.core.telecom

import android.net.Uri

class CallAttributesCompat(val displayName: CharSequence, val address: Uri, val direction: Int) {
    companion object {
        const val DIRECTION_INCOMING = 1
        const val CALL_TYPE_AUDIO_CALL = 1
    }
}
