package app.call

/**
 * 구성원 한 명.
 */
data class Member(
    @JvmField
    val memberId: String,
    @JvmField
    val name: String,
    val photoKey: String,
    val role: String,
    val online: Boolean,
    val hasDevice: Boolean,
    @JvmField
    val nicknames: Map<String, String>,
    val inviteCode: String,
    val inviteExpiresAt: Long,
    val inviteToken: String,
    val lockDial: Boolean?,
)
