package app.call

import com.elvevex.myhomephone.FamilyActivity

class FamilyActivityCallback(
    @JvmField val activity: FamilyActivity,
    @JvmField val before: Member,
    @JvmField val after: Member,
    @JvmField val kind: Int
) : (Any?) -> Unit {
    /**
     * kind 0 gets the chosen nickname, applies the move and chains a kind 1 callback. kind 1 logs
     * the name change and reloads.
     */
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val nickname: String = p1 as String
                FamilyActivity.runApiTask(
                    activity,
                    AccountTask(activity, before, after, nickname, 1),
                    FamilyActivityCallback(activity, before, after, 1)
                )
            }
            else -> {
                EventLog.log(activity, "호칭 변경: ${before.name} -> ${after.name}")
                activity.reload()
            }
        }
    }
}
