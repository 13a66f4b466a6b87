// Stand-in for androidx.core.telecom.CallControlResult (core-telecom 1.0.0's public API): the outcome of a
// CallControlScope request.
package androidx.core.telecom

sealed class CallControlResult {
    class Success : CallControlResult() {
        override fun toString(): String = "CallControlResult.Success"
    }

    class Error(val errorCode: Int) : CallControlResult() {
        override fun toString(): String = "CallControlResult.Error(errorCode=$errorCode)"
    }
}
