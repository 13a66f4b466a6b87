/*
 * Combines three screen callbacks into one function object chosen by kind, each branch casting
 * activity, first and second to the types it needs. Kinds 0 and 1 write to EventLog and reload the
 * family screen, and kind 1 also shows a message naming both linked sides. Any other kind takes a
 * sign-in token result and continues account entry on a new background thread. A wrong type for
 * any argument throws ClassCastException when invoked.
 */
package app.call

import android.app.Activity
import com.google.firebase.auth.GetTokenResult
import com.elvevex.myhomephone.FamilyActivity
import com.elvevex.myhomephone.ParentSignInActivity
import kotlin.concurrent.thread

// 각 호출부의 람다를 kind 분기로 통합한다.
class ConnectionChangeHandler(
    val activity: Activity, val first: Any?, val second: Any?, val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (kind) {
            0 -> {
                activity as FamilyActivity
                EventLog.log(
                    activity,
                    "연결 가능 변경: ${(first as FriendInfo).name} ${(second as ArrayList<Member>).size}명",
                )
                activity.reload()
            }
            1 -> {
                activity as FamilyActivity
                val member = first as Member
                val friend = second as FriendMember
                EventLog.log(activity, "친구 연결: ${member.name} - ${friend.name}")
                activity.showMessage("${member.name} ↔ ${friend.name} 연결됨")
                activity.reload()
            }
            else -> {
                activity as ParentSignInActivity
                val profile = first as FamilyProfile?
                val selected = second as MemberRef
                // Here arg must be a GetTokenResult. A null token is passed on as an empty string.
                val tokenResult = arg as GetTokenResult
                // AccountTask with code 4 runs on a thread named account-enter and receives the
                // token, the possibly null profile and the selected member.
                thread(
                    name = "account-enter",
                    block = AccountTask(
                        activity,
                        tokenResult.token ?: "",
                        profile,
                        selected,
                        4,
                    )::invoke,
                )
            }
        }
    }
}
