// Stand-in for androidx.credentials.GetCredentialResponse (Jetpack Credential Manager): the credential
// a request was answered with.
package androidx.credentials

class GetCredentialResponse(val credential: Credential)
