// Stand-in for androidx.credentials.CredentialOption (Jetpack Credential Manager): the base of the
// options in a GetCredentialRequest.
package androidx.credentials

abstract class CredentialOption
