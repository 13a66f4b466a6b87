package app.call

/**
 * A reply with its status [code] and its [body] text.
 */
data class Reply(val code: Int, val body: String)
