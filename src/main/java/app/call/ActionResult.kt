package app.call

/** Result of a family API call: [ActionSuccess] with the payload, or [FailedResult] with the message. */
sealed interface ActionResult

data class ActionSuccess(val value: Any?) : ActionResult
