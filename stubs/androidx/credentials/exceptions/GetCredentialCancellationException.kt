// Stand-in for androidx.credentials.exceptions.GetCredentialCancellationException (Jetpack Credential
// Manager): the user closed the credential picker.
package androidx.credentials.exceptions

class GetCredentialCancellationException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", errorMessage)
