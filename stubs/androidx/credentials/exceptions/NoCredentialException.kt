// Stand-in for androidx.credentials.exceptions.NoCredentialException (Jetpack Credential Manager): the
// phone holds no credential for the request.
package androidx.credentials.exceptions

class NoCredentialException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage)
