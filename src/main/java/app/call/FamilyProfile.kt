/*
 * Holds a parent name and a family name as an immutable value.
 */
package app.call

data class FamilyProfile(val parentName: String, val familyName: String)
