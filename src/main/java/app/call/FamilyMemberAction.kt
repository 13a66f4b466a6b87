/*
 * Runs one action on a single family member each time it is invoked, with the branch picked by
 * kind. Kind 0 returns the result of an authenticated delete request; every other branch returns
 * Unit after showing a code, starting a background task or opening a dialog. Follow-up steps are
 * handed to listener and callback objects built with this activity and member, so the dialog or
 * task carries the work on from there.
 */
package app.call

import android.app.AlertDialog
import com.elvevex.myhomephone.FamilyActivity
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * 가족 구성원 하나에 대한 동작. [kind]로 고른다.
 * 0: 삭제 요청, 1: 코드 보기 또는 요청, 2: 이름 바꾸기, 3: 다른 구성원에게 보이는 호칭 목록, 그 외: 내보내기 확인.
 */
class FamilyMemberAction(
    val activity: FamilyActivity,
    val member: Member,
    val kind: Int
) : () -> Any? {

    /**
     * Puts the arguments in the other order and fixes kind to 1, the show-or-request-code branch.
     */
    constructor(member: Member, activity: FamilyActivity) : this(activity, member, 1)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val body = JSONObject().put("memberId", member.memberId)
                // This is the only branch whose value comes from a request; the request runs on
                // whatever thread calls invoke().
                FamilyApi.withoutPayload(FamilyApi.postAuthenticated(activity, "/api/family/members/delete", body))
            }
            1 -> {
                val token = member.inviteToken
                val name = member.name
                // A stored, non-empty token is shown at once with its expiry, and nothing is
                // requested. An empty token starts a request through AccountTask, with a separate
                // callback for success and for failure.
                if (token.length > 0) {
                    activity.showInviteCode(name, token, member.inviteExpiresAt)
                } else {
                    val memberId = member.memberId
                    val action = FamilyApiAction(activity, memberId, 1)
                    val onFailure = FamilyActionLambda(activity, 3)
                    val onSuccess = FamilyCallCallback(activity, name, memberId, 1)
                    // 요청이 이미 진행 중이면 다시 시작하지 않는다.
                    if (!activity.isBusy) {
                        // The flag is set on the calling thread before the worker starts, so a
                        // repeat call on that thread sees it at once and returns without a second
                        // task.
                        activity.isBusy = true
                        thread { AccountTask(action, activity, onSuccess, onFailure).invoke() }
                    }
                }
                Unit
            }
            2 -> {
                CallUiHelper.showInputDialog(
                    activity,
                    "\uc774\ub984 \ubc14\uafb8\uae30",
                    "",
                    "",
                    member.name,
                    false,
                    onDone = FamilyNameHandler(activity, member, 0),
                )
                Unit
            }
            3 -> {
                val name = member.name
                // Members are matched by memberId, so the chosen member is left out even if
                // another member has the same name.
                val others = activity.members.filter { it.memberId != member.memberId }
                if (others.isEmpty()) {
                    activity.showMessage(name + " \ub9d0\uace0 \ub2e4\ub978 \uad6c\uc131\uc6d0\uc774 \uc5c6\uc5b4\uc694.")
                } else {
                    val labels = others.map { other ->
                        val alias = member.nicknames[other.memberId] ?: ""
                        if (alias.length == 0) {
                            other.name + " \u2014 \uc774\ub984 \uadf8\ub300\ub85c"
                        } else {
                            other.name + " \u2014 " + alias
                        }
                    }
                    AlertDialog.Builder(activity)
                        .setTitle(name + "\uc758 \ud3f0\uc5d0 \ubcf4\uc774\ub294 \ud638\uce6d")
                        .setItems(labels.toTypedArray(), FamilyDialogListener(ArrayList(others), activity, member, 2))
                        .setNegativeButton("\ub2eb\uae30", null)
                        .show()
                }
                Unit
            }
            else -> {
                // Any kind other than 0 to 3, including negative values, lands here. The dialog
                // only asks; a positive answer goes to DialogClickListener with kind 2.
                AlertDialog.Builder(activity)
                    .setTitle(member.name + " \ub2d8\uc744 \ub0b4\ubcf4\ub0bc\uae4c\uc694?")
                    .setMessage("\uadf8 \uc0ac\ub78c\uc758 \ud3f0\uc740 \ub354 \uc774\uc0c1 \uc804\ud654\ub97c \uac78 \uc218\ub3c4 \ubc1b\uc744 \uc218\ub3c4 \uc5c6\uac8c \ub429\ub2c8\ub2e4.")
                    .setPositiveButton("\ub0b4\ubcf4\ub0b4\uae30", DialogClickListener(activity, member, 2))
                    .setNegativeButton("\ucde8\uc18c", null)
                    .show()
                Unit
            }
        }
    }
}
