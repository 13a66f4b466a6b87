// Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenCredential (Google ID for
// Credential Manager): a Google account's ID token credential, read back from a credential's data.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CustomCredential

class GoogleIdTokenCredential private constructor(val idToken: String, data: Bundle) :
    CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        internal const val BUNDLE_KEY_ID_TOKEN = "idToken"

        /** Throws when the data holds no Google ID token. */
        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            val idToken = data.getString(BUNDLE_KEY_ID_TOKEN)
            require(!idToken.isNullOrEmpty()) { "no Google ID token in the credential data" }
            return GoogleIdTokenCredential(idToken, data)
        }
    }
}
