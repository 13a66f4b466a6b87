package app.call

/**
 * The outcome of POST /api/account/enter (AccountTask), shown by TaskRunnable kind 14: NeedsProfile,
 * FailureResult, PeopleChoice or EnteredState. Not sealed: EnteredState and PeopleChoice are Java
 * classes, and javac refuses Java subtypes of a Kotlin sealed type.
 */
interface ParentSignInState

/** 404 NO_ACCOUNT: the account has no family yet, so the profile and consent panel comes next. */
object NeedsProfile : ParentSignInState
