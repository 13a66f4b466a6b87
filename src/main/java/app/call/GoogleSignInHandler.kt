package app.call

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.GoogleAuthProvider
import com.elvevex.myhomephone.ParentSignInActivity

// Signs in to Firebase with the Google ID token; errors lead to a second credential
// request or to the email sign-up fallback.
class GoogleSignInHandler(
    val activity: ParentSignInActivity,
    val isRetry: Boolean,
) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    override fun onResult(result: GetCredentialResponse) {
        // createFrom throws when the credential data is not a Google ID token; that becomes null
        // here.
        val credential = runCatching {
            GoogleIdTokenCredential.createFrom(result.credential.data)
        }.getOrNull()
        if (credential == null) {
            activity.showError("Google 계정을 확인하지 못했어요.")
            return
        }
        // The success and failure listeners take tags 5 and 6.
        activity.auth
            .signInWithCredential(GoogleAuthProvider.getCredential(credential.idToken, null))
            .addOnSuccessListener(SignInResultHandler(activity, 5))
            .addOnFailureListener(SignInFailureListener(activity, 6))
    }

    override fun onError(e: GetCredentialException) {
        when {
            // Cancelling is not an error: nothing is logged, and only an empty info message is
            // shown.
            e is GetCredentialCancellationException -> activity.showMessage("")
            // Only on the first NoCredentialException the credential is requested again with
            // filterByAuthorizedAccounts set to false, from all the phone's accounts.
            e is NoCredentialException && !isRetry -> activity.requestGoogleCredential(
                filterByAuthorizedAccounts = false,
            )
            // Reached only when isRetry is true, so a second missing credential ends with the
            // email sign-up hint.
            e is NoCredentialException -> activity.showError(
                "이 폰에 Google 계정이 없어요. 폰 설정에서 Google 계정을 추가하거나, 아래에서 이메일로 가입해 주세요.",
                e,
            )
            else -> activity.showError(
                "Google 로그인을 열지 못했어요. 아래에서 이메일로 가입할 수도 있어요.",
                e,
            )
        }
    }
}
