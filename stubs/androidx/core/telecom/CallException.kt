// Stand-in for androidx.core.telecom.CallException (core-telecom 1.0.0's public API): why Telecom refused a call
// or a request. The stand-in throws none; its codes are the ones it answers in CallControlResult.Error.
package androidx.core.telecom

class CallException(val code: Int, message: String? = null) : RuntimeException(message) {
    companion object {
        const val ERROR_UNKNOWN = 1
        const val ERROR_CALL_IS_NOT_BEING_TRACKED = 3
    }
}
