package app.call

import com.elvevex.myhomephone.ParentSignInActivity

/**
 * 로그인 작업이 성공했을 때 부르는 콜백. [kind] 로 처리할 동작을 고른다.
 */
internal class SignInResultHandler(
    private val activity: ParentSignInActivity,
    private val kind: Int,
) : (Any?) -> Unit {
    /**
     * Any kind outside 0 to 4 simply finishes sign-in with no profile name.
     */
    override fun invoke(result: Any?) {
        when (kind) {
            0 -> {
                val user = activity.auth.currentUser
                // Sign-in finishes only for a current user with a verified email. Otherwise the
                // verify step is shown again.
                if (user != null && user.isEmailVerified) {
                    activity.finishSignIn(null, null)
                } else {
                    activity.showVerifyStep()
                }
            }
            1 -> activity.showVerifyStep()
            2 -> activity.showMessage("비밀번호를 다시 정하는 메일을 보냈어요.")
            3 -> {
                val user = activity.auth.currentUser
                if (user != null && user.isEmailVerified) {
                    activity.finishSignIn(null, null)
                } else {
                    activity.showMessage("아직 링크를 누르지 않은 것으로 나와요. 메일함(스팸함 포함)을 확인해 주세요.")
                }
            }
            // This kind expects result to be a String. Any other value throws a ClassCastException.
            4 -> activity.finishSignIn(null, NewMember(result as String))
            else -> activity.finishSignIn(null, null)
        }
    }
}
