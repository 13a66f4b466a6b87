package app.call

/** retryable 은 재시도 의미가 있는지. */
data class SignInFailure(val message: String, val retryable: Boolean) : SignalMarker {
    /**
     * Replaces the data-class default so the text reads Failure(...) instead of the class name.
     */
    override fun toString(): String = "Failure(message=$message, retryable=$retryable)"
}
