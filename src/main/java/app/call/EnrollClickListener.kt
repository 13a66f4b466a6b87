/*
 * Handles taps on the enrollment screen, choosing its path by the action number given at
 * construction. Enroll, admin bootstrap and invite join first check input on the UI thread, then
 * disable a button, set a status line and hand the network work to a new named background thread.
 * Errors are shown in activity.status and stop the tap before any button is disabled. The
 * invite-mode path and the parent sign-in path only change the screen state or start an activity.
 */
package app.call

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Button
import com.ksides.mandulonglong.R
import com.elvevex.myhomephone.EnrollActivity
import com.elvevex.myhomephone.ParentSignInActivity
import java.util.regex.Pattern
import kotlin.concurrent.thread

/** Enroll-screen callbacks. Actions: 0 enroll, 1 invite mode, 2 parent sign-in, 3 admin bootstrap, other invite-link join. */
class EnrollClickListener(
    @JvmField val activity: EnrollActivity,
    @JvmField val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val normalized = activity.codeInput.text.toString().trim()
                // The trimmed code must be exactly six ASCII digits: " 123456 " passes, while
                // "12345" or "12a456" show the error and return.
                if (!Pattern.compile("^[0-9]{6}\$").matcher(normalized).matches()) {
                    activity.status.text = "6자리 숫자를 입력해주세요."
                    return
                }
                val typedName = activity.deviceNameInput.text.toString().trim()
                // A blank name falls back to the device model, and then to a fixed word if the
                // model is null.
                val deviceName = if (!typedName.isBlank()) typedName else (Build.MODEL ?: "폰")
                // The button is disabled before the thread starts, so a second tap cannot start a
                // second enrollment.
                activity.submitButton.isEnabled = false
                activity.status.text = "등록하는 중…"
                // thread() starts at once; ApiTask gets the code, the name and the 0 selector.
                thread(name = "enroll") { ApiTask(activity, normalized, deviceName, 0).invoke() }
            }
            1 -> {
                activity.role = EnrollMode.INVITE
                activity.updateRoleViews()
            }
            2 -> {
                activity.startActivity(Intent(activity, ParentSignInActivity::class.java))
            }
            3 -> {
                // The password is not trimmed, so its spaces are kept; the member name is trimmed.
                val adminPassword = activity.adminPasswordInput.text.toString()
                val adminName = activity.adminMemberInput.text.toString().trim()
                when {
                    adminPassword.isBlank() -> {
                        activity.status.text = "관리자 암호를 입력해주세요."
                        return
                    }
                    adminName.isBlank() -> {
                        activity.status.text = "아이가 부를 이름을 입력해주세요 (예: 아빠)."
                        return
                    }
                    else -> {
                        val adminDeviceName = activity.adminDeviceInput.text.toString().trim()
                        val deviceName =
                            if (adminDeviceName.isBlank()) "$adminName 폰" else adminDeviceName
                        // The admin button is looked up here and passed to PendingAction along
                        // with the inputs.
                        val button: Button = activity.findViewById(R.id.adminSubmit)
                        button.isEnabled = false
                        activity.status.text = "설정하는 중…"
                        thread(
                            name = "admin-bootstrap",
                            block = PendingAction(
                                activity,
                                adminPassword,
                                adminName,
                                deviceName,
                                button,
                            ),
                        )
                        return
                    }
                }
            }
            else -> {
                // Without an invite token the tap does nothing: no status text and the button
                // stays enabled.
                val inviteToken = activity.inviteToken ?: return
                val joinButton: Button = activity.findViewById(R.id.linkJoin)
                joinButton.isEnabled = false
                activity.status.text = "들어가는 중…"
                // This runs the same ApiTask class as enrollment, with selector 1 and the join
                // button.
                thread(name = "invite-join") { ApiTask(activity, inviteToken, joinButton, 1).invoke() }
            }
        }
    }
}
