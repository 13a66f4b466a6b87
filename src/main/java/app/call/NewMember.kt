/*
 * Refers to a member by name instead of id; toString labels it New.
 */
package app.call

data class NewMember(
    val name: String
) : MemberRef {
    override fun toString(): String = "New(name=$name)"
}
