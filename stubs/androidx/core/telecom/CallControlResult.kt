// Stand-in for androidx.core.telecom.CallControlResult (core-telecom 1.0.0's public API): the outcome of a
// CallControlScope request.
package androidx.core.telecom

sealed class CallControlResult {
    class Success : CallControlResult()

    class Error(val errorCode: Int) : CallControlResult()
}
