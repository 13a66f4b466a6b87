package app.call

import com.elvevex.myhomephone.FamilyActivity
import kotlin.concurrent.thread

// Handles the text a family step produced; kind selects the step.
class FamilyEventHandler(
    val activity: FamilyActivity,
    val value: String,
    val kind: Int,
) : (String) -> Unit {
    override fun invoke(result: String) {
        when (kind) {
            0 -> {
                // A member was added: create an invite code for it.
                EventLog.log(activity, "가족 추가: $value")
                // An empty result means no member id came back, so the list is reloaded and no
                // invite is created.
                if (result.isEmpty()) {
                    activity.reload()
                } else {
                    val action = FamilyApiAction(activity, result, 1)
                    val onFailure = FamilyActionLambda(activity, 3)
                    // The success callback gets both the name and the new member id.
                    val onSuccess = FamilyCallCallback(activity, value, result, 1)
                    // Skips the request while another one is still running.
                    if (!activity.isBusy) {
                        // Set before the thread starts, so a second call made at once already sees
                        // busy.
                        activity.isBusy = true
                        thread { AccountTask(action, activity, onSuccess, onFailure).invoke() }
                    }
                }
            }
            // The result goes on to ApiTask; its output comes back to kind 2, the branch
            // below.
            1 -> FamilyActivity.runApiTask(
                activity,
                ApiTask(activity, value, result, 5),
                FamilyEventHandler(activity, value, 2),
            )
            else -> {
                EventLog.log(activity, "친구 가족 초대: $value")
                activity.showMessage("$value 초대 코드를 만들었어요: $result")
                activity.reload()
            }
        }
    }
}
