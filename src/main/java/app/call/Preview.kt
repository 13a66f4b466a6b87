package app.call

/**
 * Family name and member name kept together.
 */
data class Preview(val familyName: String, val memberName: String)
