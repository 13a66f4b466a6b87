// Stand-in for androidx.core.telecom.CallAttributesCompat (core-telecom 1.0.0's public API): the attributes a call
// is added to Telecom with.
package androidx.core.telecom

import android.net.Uri

class CallAttributesCompat(
    val displayName: CharSequence,
    val address: Uri,
    val direction: Int,
    val callType: Int = CALL_TYPE_AUDIO_CALL,
    val callCapabilities: Int = SUPPORTS_SET_INACTIVE,
) {
    companion object {
        const val DIRECTION_INCOMING = 1
        const val DIRECTION_OUTGOING = 2
        const val CALL_TYPE_AUDIO_CALL = 1
        const val SUPPORTS_SET_INACTIVE = 1 shl 1
    }

    override fun toString(): String =
        "CallAttributesCompat{displayName=[$displayName], address=[$address], direction=[$direction], " +
            "callType=[$callType], capabilities=[$callCapabilities]}"
}
