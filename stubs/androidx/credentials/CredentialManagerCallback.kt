// Stand-in for androidx.credentials.CredentialManagerCallback (Jetpack Credential Manager): the callback
// of CredentialManager.getCredentialAsync.
package androidx.credentials

interface CredentialManagerCallback<R : Any?, E : Any> {
    fun onResult(result: R)

    fun onError(e: E)
}
