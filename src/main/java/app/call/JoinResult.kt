package app.call

/**
 * Result of the hidden admin set-up: [JoinSuccess] once this phone is registered, or
 * [BootstrapFailure] with the message to show.
 */
sealed interface JoinResult
