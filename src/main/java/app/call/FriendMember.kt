/*
 * Immutable record pairing a member ID and name with an offered flag.
 */
package app.call

data class FriendMember(val memberId: String, @JvmField val name: String, val offered: Boolean)
