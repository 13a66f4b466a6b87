package app.call

/** Who uses this phone, as /api/account/enter is told it (AccountTask). */
sealed interface MemberRef

/** Not chosen yet: sent as who "?", so the server may ask to choose. */
object AnyMember : MemberRef

/** The signed-in parent's own member: nothing is sent. */
object NoMember : MemberRef
