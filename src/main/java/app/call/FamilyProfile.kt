package app.call

/**
 * As a data class, two profiles are equal when both names match.
 */
data class Profile(val parentName: String, val familyName: String)
