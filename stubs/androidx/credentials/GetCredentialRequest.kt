// Stand-in for androidx.credentials.GetCredentialRequest (Jetpack Credential Manager): the options a
// credential request asks for.
package androidx.credentials

class GetCredentialRequest(val credentialOptions: List<CredentialOption>)
