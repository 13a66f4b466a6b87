/*
 * Handles one member callback: kind 0 takes the argument as a new name and runs a kind 4 ApiTask
 * to update it; other kinds log the member's name and reload.
 */
package app.call

import com.elvevex.myhomephone.FamilyActivity

// 각 호출부의 람다를 kind 분기로 통합한다.
class FamilyNameHandler(val activity: FamilyActivity, val member: Member, val kind: Int) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (kind) {
            0 -> FamilyActivity.runApiTask(
                activity,
                ApiTask(activity, member, arg as String),
                FamilyHandler(activity, 4),
            )
            else -> {
                EventLog.log(activity, "가족 내보냄: ${member.name}")
                activity.reload()
            }
        }
    }
}
