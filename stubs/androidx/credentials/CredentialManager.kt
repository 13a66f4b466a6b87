// Stand-in for androidx.credentials.CredentialManager (Jetpack Credential Manager; here only Google
// sign-in through the googleid option), with only the members the app calls. The real one hands every
// request to Android's own credential service, which never answers under Robolectric.
//
// Setting: the Java system property `myhome.googleAccount` is the email of the phone's Google account.
// Asked for a GetGoogleIdOption, the stand-in answers a Google ID token credential for that account
// (named by the part before '@'); with the property unset or blank it answers
// NoCredentialException, as a phone without a Google account does. filterByAuthorizedAccounts is not
// looked at. The ID token is "google." + base64url-without-padding(UTF-8 JSON {"sub", "email", "name"}),
// which the FirebaseAuth stand-in reads in signInWithCredential.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.Executor

interface CredentialManager {
    fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    )

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = GoogleAccountCredentialManager
    }
}

private object GoogleAccountCredentialManager : CredentialManager {
    override fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty("myhome.googleAccount").orEmpty().trim()
        if (email.isEmpty() || request.credentialOptions.none { it is GetGoogleIdOption }) {
            executor.execute { callback.onError(NoCredentialException("no Google account on this phone")) }
            return
        }
        val name = email.substringBefore('@')
        val claims = JSONObject().put("sub", "google-$email").put("email", email).put("name", name)
        val idToken = "google." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(claims.toString().toByteArray(Charsets.UTF_8))
        val data = Bundle().apply { putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken) }
        val credential = CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }
}
