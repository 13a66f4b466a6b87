package app.call

// An existing family member, referred to by its id.
data class Member2(
    val memberId: String,
) : MemberRef {
    /**
     * Prints only the id, labelled Member rather than Member2.
     */
    override fun toString(): String = "Member(memberId=$memberId)"
}
