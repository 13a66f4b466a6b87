/*
 * Wraps a failure message as an ActionResult; toString gives Failed(message=...).
 */
package app.call

internal data class FailedResult(val message: String) : ActionResult {
    override fun toString(): String = "Failed(message=$message)"
}
