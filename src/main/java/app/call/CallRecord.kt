package app.call

data class CallRecord(
    @JvmField
    val callId: String,
    val startedAt: Long,
    val direction: String,
    val peerName: String,
    @JvmField
    val peerMemberId: String,
    val answeredAfterMs: Long?,
    val talkedMs: Long?,
    val missed: Boolean,
    val reason: String,
) {
    /**
     * Prints every property in declaration order, with the prefix Call instead of the class name.
     */
    override fun toString(): String =
        "Call(callId=$callId, startedAt=$startedAt, direction=$direction, peerName=$peerName, " +
            "peerMemberId=$peerMemberId, answeredAfterMs=$answeredAfterMs, talkedMs=$talkedMs, " +
            "missed=$missed, reason=$reason)"
}
