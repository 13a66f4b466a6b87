/*
 * Two-step callback for changing how the viewer addresses the target. Kind 0 receives the new
 * nickname and runs an AccountTask. That task's result comes back to a kind 1 instance, which logs
 * the change and reloads the activity.
 */
package app.call

import com.elvevex.myhomephone.FamilyActivity

class FamilyActivityCallback(
    @JvmField val activity: FamilyActivity,
    @JvmField val viewer: Member,
    @JvmField val target: Member,
    @JvmField val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val nickname: String = value as String
                FamilyActivity.runApiTask(
                    activity,
                    AccountTask(activity, viewer, target, nickname, 1),
                    FamilyActivityCallback(activity, viewer, target, 1)
                )
            }
            else -> {
                EventLog.log(activity, "호칭 변경: ${viewer.name} -> ${target.name}")
                activity.reload()
            }
        }
    }
}
