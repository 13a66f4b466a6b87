/*
 * Holds a member's id and name, plus whether it is oneself.
 */
package app.call

data class Person(
    val memberId: String,
    val name: String,
    val isSelf: Boolean,   // 본인 여부
)
