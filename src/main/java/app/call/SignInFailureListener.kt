/*
 * Picks the error text that ParentSignInActivity.showError shows with the exception, by the kind
 * fixed at construction. Any unlisted kind gets the Google sign-in message.
 */
package app.call

import com.google.android.gms.tasks.OnFailureListener
import com.elvevex.myhomephone.ParentSignInActivity

/** 로그인 작업이 실패했을 때 부르는 콜백. [kind] 로 보여 줄 안내를 고른다. */
internal class SignInFailureListener(
    private val activity: ParentSignInActivity,
    private val kind: Int,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        when (kind) {
            0 -> activity.showError("로그인하지 못했어요. 이메일과 비밀번호를 확인해 주세요.", e)
            1 -> activity.showError("가입하지 못했어요. 이미 가입한 이메일이면 로그인을 눌러 주세요.", e)
            2 -> activity.showError("로그인 정보를 확인하지 못했어요.", e)
            3 -> activity.showError("메일을 보내지 못했어요.", e)
            4 -> activity.showError("확인하지 못했어요. 인터넷을 확인해 주세요.", e)
            // Only this kind also changes panels: after the error it shows verifyGroup.
            5 -> {
                activity.showError("메일을 보내지 못했어요. 잠시 뒤에 다시 시도해 주세요.", e)
                activity.showPanel(activity.verifyGroup)
            }
            else -> activity.showError("Google로 로그인하지 못했어요.", e)
        }
    }
}
