package app.call

import android.content.Context
import androidx.core.telecom.CallControlScope
import com.google.firebase.auth.FirebaseUser
import com.elvevex.myhomephone.FamilyActivity
import com.elvevex.myhomephone.ParentSignInActivity
import com.elvevex.myhomephone.SettingsActivity
import kotlinx.coroutines.launch
import kotlin.concurrent.thread

/** 친구 가족 연결을 끊은 뒤 로그를 남기고 화면을 다시 불러온다. */
class FamilyUnlinkAction(
    val activity: FamilyActivity,
    val family: FriendInfo,
) : Function1<Unit, Unit> {
    override fun invoke(it: Unit) {
        EventLog.log(activity, "친구 가족 끊음: " + family.name)
        activity.reload()
    }
}

/** 확인 메일 발송에 성공하면 안내 문구를 띄우고 확인 화면으로 바꾼다. */
class VerificationSentAction(
    val activity: ParentSignInActivity,
    val user: FirebaseUser,
) : Function1<Void?, Unit> {
    override fun invoke(result: Void?) {
        // If the user has no email, the template prints "null".
        activity.showMessage("${user.email} 로 확인 메일을 보냈어요.")
        activity.showPanel(activity.verifyGroup)
    }
}

/** 확인란에 "삭제"를 입력했을 때만 백그라운드 스레드에서 작업을 돌린다. */
class DeleteConfirmAction(
    val activity: SettingsActivity,
    val familyName: String,
) : Function1<String, Unit> {
    override fun invoke(typed: String) {
        // Only an exact match runs the task. Any other text, including extra spaces, does nothing.
        if (typed == "삭제") {
            thread { BackgroundJob(5, activity, familyName).invoke() }
        }
    }
}

/** Telecom 통화 등록 직후 실행되는 블록. */
class CallbackAction(
    val manager: TelecomCallManager,
    val callId: String,
) : Function1<CallControlScope, Unit> {
    override fun invoke(call: CallControlScope) {
        manager.activeCall = call
        // The registered call id is persisted. apply() writes asynchronously.
        manager.appContext
            .applicationContext
            .getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
            .edit()
            .putString("telecomRegisteredCall", callId)
            .apply()
        EventLog.log(manager.appContext, "Telecom 통화 등록됨: $callId")
        // Activation runs only while the call is ringing and the user has not yet accepted.
        if (manager.ringing && !manager.answered) {
            call.launch { TelecomCoroutine(call, manager).activateAfterRegister() }
        }
        // Each launch is a separate coroutine on the call. Event collection runs on its own,
        // independent of activation.
        call.launch { TelecomCoroutine(call, manager).idle() }
        call.launch { TelecomCoroutine(call, manager).collectEvents() }
    }
}
