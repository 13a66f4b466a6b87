/*
 * Runs one of several small UI and call-handling tasks as a Runnable: the integer kind picks the
 * branch, and target and argument are cast to whatever types that branch expects. The branches
 * finish a scheduler job, retry a WebRTC call that lost its peer connection, fail a call after an
 * ICE timeout, forward a session description, and stop a ringing tone. Others update enrollment,
 * family, parent sign-in and settings screens from results. The class keeps no state of its own;
 * every effect lands on the objects passed in, so whoever builds an instance must pair each kind
 * with the matching object types.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.Toast
import app.call.ActionResult
import app.call.ActionSuccess
import app.call.ActiveCallInfo
import app.call.PeopleChoice
import app.call.BackgroundJob
import app.call.DeviceMemberSuccess
import app.call.EventLog
import app.call.FailedResult
import app.call.SignalMarker
import app.call.Member
import app.call.NeedsProfile
import app.call.ParentSignInState
import app.call.PeerConnectionObserver
import app.call.MainLog
import app.call.ScreenAction
import app.call.SettingsActionHandler
import app.call.FailureResult
import app.call.SignInFailure
import app.call.EnteredState
import app.call.WebRtcCall
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.ksides.mandulonglong.R
import com.elvevex.myhomephone.EnrollActivity
import com.elvevex.myhomephone.FamilyActivity
import com.elvevex.myhomephone.HomeActivity
import com.elvevex.myhomephone.ParentSignInActivity
import com.elvevex.myhomephone.SettingsActivity
import com.elvevex.myhomephone.StandbyService
import org.json.JSONObject
import org.webrtc.SessionDescription

/**
 * The target and argument fields are untyped, so a kind paired with the wrong objects fails only
 * when run() casts them, with a ClassCastException. Kinds 0 and 7 to 15 have their own branches,
 * and any other value falls into the settings-deletion branch.
 */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            }
            7 -> {
                val activeCall = target as ActiveCallInfo?
                val client = argument as WebRtcCall
                // Retry a connected call of this device that has no peer connection yet
                if (activeCall != null) {
                    // A retry needs three things: the call is connected, this device is one of its
                    // two ends, and the client has no peer connection. The lastRetriedCallId check
                    // then limits the retry to once per call id; a second report of the same call
                    // is ignored.
                    val callId = activeCall.callId
                    val prefs = client.appContext.applicationContext
                        .getSharedPreferences("myhome-phone", 0)
                    val deviceId = prefs.getString("deviceId", "") ?: ""
                    val involvesThisDevice = activeCall.answeredDeviceId == deviceId ||
                        activeCall.fromDeviceId == deviceId
                    if (activeCall.status == "connected" && involvesThisDevice &&
                        client.peerConnection == null && client.lastRetriedCallId != callId
                    ) {
                        // The retry marker and the current call id are recorded before the peer
                        // connection is created and the retryPeer message is sent. That way a
                        // repeated report of the same call id during the retry is already blocked.
                        client.lastRetriedCallId = callId
                        client.callId = callId
                        client.createPeerConnection()
                        EventLog.log(client.appContext, "협상 없는 통화 발견 -> retryPeer $callId")
                        client.hub.send(
                            JSONObject().put("type", "retryPeer").put("callId", callId),
                        )
                    }
                }
            }
            8 -> {
                val client = target as WebRtcCall
                val peer = argument as PeerConnectionObserver
                // The timeout task has just fired, so the client's reference to it is cleared
                // before the call is reported as failed.
                client.timeoutTask = null
                val callId = peer.callId
                EventLog.log(client.appContext, "!! ICE 끊김이 8초간 회복되지 않음 $callId")
                client.service.onCallFailed(callId, "인터넷 연결이 끊어졌어요.")
            }
            9 -> {
                // The cast is unchecked because of the function type, so a wrong callback shape
                // would only fail when it is invoked.
                val callback = target as (SessionDescription) -> Unit
                callback.invoke(argument as SessionDescription)
            }
            10 -> {
                val activity = target as EnrollActivity
                val result = argument as SignalMarker
                // The submit button is re-enabled before the result is examined, so it comes back
                // even for result types this branch does not handle.
                activity.submitButton.isEnabled = true
                when (result) {
                    is DeviceMemberSuccess -> {
                        activity.codeInput.setText("")
                        Toast.makeText(
                            activity,
                            "등록됐어요",
                            Toast.LENGTH_SHORT,
                        ).show()
                        // On success the screen moves home when the device is registered;
                        // otherwise it stays and refreshes the role views.
                        if (!activity.openHomeIfRegistered()) {
                            activity.updateRoleViews()
                        }
                    }
                    is SignInFailure -> {
                        activity.status.text = result.message
                    }
                }
            }
            11 -> {
                val activity = target as EnrollActivity
                val token = argument as String
                activity.handleInviteLink(token)
            }
            12 -> {
                val activity = target as FamilyActivity
                val member = argument as Member
                activity.showInviteCode(member.name, member.inviteToken, member.inviteExpiresAt)
            }
            13 -> {
                val context = target as Context
                val reason = argument as String
                val handler = MainLog.mainHandler
                val repeatTask = MainLog.toneTask
                // Pending repeat and timeout callbacks are removed first, so none of them runs
                // against a released tone.
                if (repeatTask != null) {
                    handler.removeCallbacks(repeatTask)
                }
                MainLog.toneTask = null
                val timeoutTask = MainLog.timeoutTask
                if (timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask)
                }
                MainLog.timeoutTask = null
                val tone = MainLog.tone
                if (tone != null) {
                    // The shared tone field is cleared before the tone is stopped. A later call
                    // with this kind then finds no tone and does nothing, so it does not log
                    // again.
                    MainLog.tone = null
                    // runCatching swallows any exception from stopping or releasing, so the log
                    // line below is still written.
                    runCatching {
                        tone.stopTone()
                        tone.release()
                    }
                    EventLog.log(context, "발신음 멈춤 ($reason)")
                }
            }
            14 -> {
                val state = target as ParentSignInState
                val activity = argument as ParentSignInActivity
                when (state) {
                    is PeopleChoice -> {
                        activity.showError("")
                        val members = state.people
                        // The choice panel is rebuilt from scratch each time: a heading, an
                        // explanation, one button per family member, then a button for adding a
                        // new family member.
                        activity.chooseGroup.removeAllViews()
                        ParentSignInActivity.addChoice(
                            activity,
                            activity.makeLabel("이 폰은 누가 쓰나요?", 18.0f, R.color.ink, true),
                        )
                        ParentSignInActivity.addChoice(
                            activity,
                            activity.makeLabel(
                                "아이가 쓸 폰이면 아이를 고르세요. 그 폰에는 부모님 로그인이 남지 않습니다.",
                                14.0f,
                                R.color.ink_sub,
                                false,
                            ),
                        )
                        for (member in members) {
                            var label = member.name
                            if (member.isSelf) {
                                label = "$label (나)"
                            }
                            ParentSignInActivity.addChoice(
                                activity,
                                activity.makeButton(label, member.isSelf, BackgroundJob(2, activity, member)),
                            )
                        }
                        ParentSignInActivity.addChoice(
                            activity,
                            activity.makeButton("+ 새 가족 추가", false, ScreenAction(activity, 2)),
                        )
                        activity.showPanel(activity.chooseGroup)
                    }
                    is EnteredState -> {
                        val returning = state.self
                        // The logged message checks created before self, so a newly created family
                        // is logged as such even if self is also true.
                        EventLog.log(
                            activity,
                            if (state.created) {
                                "새 가족 만듦"
                            } else if (returning) {
                                "계정으로 돌아옴"
                            } else {
                                "부모 로그인으로 가족 폰 등록"
                            },
                        )
                        // The device is marked enrolled only when the parent is not returning to
                        // their own account.
                        if (!returning) {
                            activity.session().markEnrolled()
                        }
                        // The intent carries an empty callId extra, and the sign-in activity
                        // finishes after launching home.
                        val intent = Intent(activity, HomeActivity::class.java).setFlags(335544320)
                            .putExtra("callId", "")
                        activity.startActivity(intent)
                        activity.finish()
                    }
                    NeedsProfile -> {
                        activity.showError("")
                        activity.showPanel(activity.profileGroup)
                    }
                    is FailureResult -> {
                        activity.showError(state.message)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            15 -> {
                val activity = target as SettingsActivity
                val layout = argument as LinearLayout
                // The task may run after the settings screen has started closing, so the version
                // row is rendered only while the activity is still alive.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    SettingsActivity.renderVersion(layout, activity)
                }
            }
            else -> {
                val result = target as ActionResult
                val activity = argument as SettingsActivity
                if (result is FailedResult) {
                    Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
                } else if (result is ActionSuccess) {
                    EventLog.log(activity, "가족과 계정 삭제됨")
                    // After a successful deletion, the standby service is sent its STOP action
                    // before the signed-in user is removed.
                    activity.startService(
                        Intent(activity, StandbyService::class.java)
                            .setAction("com.elvevex.myhomephone.STOP"),
                    )
                    val clearAppData = SettingsActionHandler(activity, 2)
                    val user = FirebaseAuth.getInstance().currentUser
                    // With no signed-in Firebase user, app data is cleared at once. Otherwise
                    // clearing waits for the user deletion task to complete; that listener fires
                    // on both success and failure.
                    if (user == null) {
                        clearAppData.invoke()
                    } else {
                        user.delete()
                            .addOnCompleteListener(HttpResult(clearAppData, 18))
                    }
                } else {
                    throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}
