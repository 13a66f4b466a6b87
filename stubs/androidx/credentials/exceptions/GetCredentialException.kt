// Stand-in for androidx.credentials.exceptions.GetCredentialException (Jetpack Credential Manager):
// the failure of a credential request.
package androidx.credentials.exceptions

abstract class GetCredentialException(val type: String, val errorMessage: CharSequence? = null) :
    Exception(errorMessage?.toString())
