package app.call

// An existing family member, referred to by its id.
data class ExistingMember(
    val memberId: String,
) : MemberRef {
    /**
     * Prints only the id, labelled Member rather than ExistingMember.
     */
    override fun toString(): String = "Member(memberId=$memberId)"
}
