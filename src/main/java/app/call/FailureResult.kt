package app.call

/** 실패 결과와 그 메시지. */
data class FailureResult(val message: String) : ParentSignInState {
    /**
     * Prints the message unquoted, e.g. "Failure(message=timeout)".
     */
    override fun toString(): String = "Failure(message=$message)"
}
