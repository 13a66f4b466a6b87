/*
 * Holds two strings, mine and theirs, printed as Pair(mine=…, theirs=…).
 */
package app.call

data class SidedPair(
    val mine: String,
    val theirs: String,
) {
    override fun toString(): String = "Pair(mine=$mine, theirs=$theirs)"
}
