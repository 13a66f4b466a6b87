/*
 * Pairs a family name with a member name.
 */
package app.call

data class FamilyPreview(val familyName: String, val memberName: String)
