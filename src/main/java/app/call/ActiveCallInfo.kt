/*
 * Holds one active call's identifiers and status; the answered device may be null, and toString
 * prints every field labelled ActiveCall.
 */
package app.call

data class ActiveCallInfo(
    val callId: String,
    val status: String,
    val fromDeviceId: String,
    val answeredDeviceId: String?,
    val toMemberId: String,
) {
    override fun toString(): String =
        "ActiveCall(callId=$callId, status=$status, fromDeviceId=$fromDeviceId, " +
            "answeredDeviceId=$answeredDeviceId, toMemberId=$toMemberId)"
}
