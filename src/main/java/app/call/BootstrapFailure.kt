/*
 * A JoinResult case that carries only an error message.
 */
package app.call

data class BootstrapFailure(
    val message: String,
) : JoinResult
