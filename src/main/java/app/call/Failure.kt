/*
 * A Result case that carries only an error message.
 */
package app.call

data class Failure(
    val message: String,
) : Result
