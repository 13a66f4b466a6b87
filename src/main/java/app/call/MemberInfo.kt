package app.call

/**
 * Holds one member's profile and online state; toString labels it Member and prints all seven
 * fields in declaration order.
 */
data class MemberInfo(
    val memberId: String,
    val name: String,
    val photoKey: String,
    val online: Boolean,
    val role: String,
    val nickname: String,
    val group: String,
) {
    override fun toString(): String =
        "Member(memberId=$memberId, name=$name, photoKey=$photoKey, online=$online, " +
            "role=$role, nickname=$nickname, group=$group)"
}
