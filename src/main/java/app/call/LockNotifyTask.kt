/*
 * Handles the result of a lock-dial update: it logs it, shows a message and reloads the family
 * screen.
 */
package app.call

import com.elvevex.myhomephone.FamilyActivity

class LockNotifyTask(
    @JvmField val activity: FamilyActivity,
    @JvmField val member: Member,
    @JvmField val enabled: Boolean,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // A non-Unit value throws ClassCastException here.
        value as Unit
        // Like the request, this uses the inverse of enabled: enabled = false logs the "on" word
        // and shows the unlocked-dial message.
        val state = if (!enabled) "켬" else "끔"
        EventLog.log(activity, "잠금 전화 $state: ${member.name}")
        activity.showMessage(
            if (!enabled) {
                "${member.name} 폰은 이제 잠겨 있어도 전화를 걸 수 있어요."
            } else {
                "${member.name} 폰은 잠금을 풀어야 전화를 걸 수 있어요."
            },
        )
        activity.reload()
    }
}
