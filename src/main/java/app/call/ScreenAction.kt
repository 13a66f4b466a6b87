package app.call

import com.elvevex.myhomephone.ParentSignInActivity

/**
 * The "who uses this phone?" chooser's "+ 새 가족 추가" button: asks the new member's name, then
 * SignInResultHandler (kind 4) enters the account as that new member. Only kind 2 has a caller.
 */
class ScreenAction(val activity: ParentSignInActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        CallUiHelper.showInputDialog(
            activity, "새 가족 추가", hint = "예: 민준, 엄마", positiveLabel = "추가",
            onDone = SignInResultHandler(activity, 4),
        )
    }
}
