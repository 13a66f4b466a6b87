// Stand-in for com.google.android.libraries.identity.googleid.GetGoogleIdOption (Google ID for Credential
// Manager): the request option "sign in with a Google account"; the CredentialManager stand-in answers it.
package com.google.android.libraries.identity.googleid

import androidx.credentials.CredentialOption

class GetGoogleIdOption private constructor() : CredentialOption() {
    class Builder {
        /** Taken and not looked at (see the CredentialManager stand-in). */
        fun setFilterByAuthorizedAccounts(filterByAuthorizedAccounts: Boolean): Builder = this

        fun build(): GetGoogleIdOption = GetGoogleIdOption()
    }
}
