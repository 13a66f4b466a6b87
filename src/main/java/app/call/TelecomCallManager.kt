package app.call

import android.content.Context
import android.net.Uri
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallsManager
import app.telecom.call.AddCallCoroutine
import app.telecom.hangup.HangUpCoroutine
import com.elvevex.myhomephone.StandbyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Android Telecom 에 통화를 등록하고 끊는 관리자.
 */
class TelecomCallManager(owner: StandbyService, @JvmField val service: StandbyService) {

    /** 서비스의 애플리케이션 컨텍스트. */
    @JvmField
    val appContext: Context = owner.applicationContext

    /** 앱과 통화를 Telecom 에 등록하는 관리자. */
    @JvmField
    val registrar: CallsManager = CallsManager(appContext)

    /**
     * SupervisorJob keeps one failed call coroutine from cancelling the scope for later calls.
     */
    @JvmField
    val scope: CoroutineScope = CoroutineScope(SupervisorJob())

    @JvmField
    var callJob: Job? = null

    /** 현재 등록해 둔 Telecom 통화 제어. 종료 때 비운다. */
    @Volatile
    @JvmField
    var activeCall: CallControlScope? = null

    @Volatile
    @JvmField
    var activeCallId: String? = null

    /** 앱을 Telecom 에 등록했는지. */
    @JvmField
    var registered: Boolean = false

    @Volatile
    @JvmField
    var connected: Boolean = false

    @Volatile
    @JvmField
    var ringing: Boolean = false

    /** 현재 등록된 통화가 수신 방향인지. */
    @Volatile
    @JvmField
    var incoming: Boolean = false

    @Volatile
    @JvmField
    var endpointType: Int = -1

    /** 사용자가 이 통화를 받았는지. 받은 통화는 벨이 멎어도 끊지 않는다. */
    @Volatile
    @JvmField
    var answered: Boolean = false

    /** Telecom 에 등록했거나 등록 중인 통화가 있는지. */
    val hasCall: Boolean
        get() = activeCallId != null

    /** 서비스가 끝날 때 남은 통화를 끊는다. */
    fun release() {
        endCall("서비스 종료")
    }

    companion object {
        /** 오디오 출력 종류 값을 사람이 읽는 라벨로. */
        @JvmStatic
        fun describeEndpoint(manager: TelecomCallManager, type: Int): String = when (type) {
            1 -> "이어피스(1)"
            2 -> "블루투스(2)"
            3 -> "유선이어폰(3)"
            4 -> "스피커(4)"
            5 -> "스트리밍(5)"
            else -> "알 수 없음($type)"
        }
    }

    /**
     * 통화를 Telecom 에 등록한다. 같은 통화 ID는 다시 등록하지 않는다.
     *
     * @param phone 통화 표시 이름이자 `myhomephone:` 주소로 쓰는 값.
     * @param incoming true 면 수신 통화로, false 면 발신 통화로 등록한다.
     */
    fun placeCall(callId: String, phone: String, incoming: Boolean) {
        // Registration is retried on each placeCall until it succeeds. On failure the call is
        // still attempted.
        if (!registered) {
            runCatching { registrar.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE) }
                .onSuccess {
                    registered = true
                    EventLog.log(appContext, "Telecom 등록됨")
                }
                .onFailure { EventLog.log(appContext, "!! Telecom 등록 실패: ${it.message}") }
        }

        // A repeated id for the active call is ignored, so the same call is never added twice.
        if (activeCallId == callId) {
            return
        }

        val sharedPreferences =
            appContext.applicationContext.getSharedPreferences("myhome-phone", 0)

        // A non-empty stored id means an earlier registration was never cleared. It is passed on
        // to AddCallCoroutine.
        val previousCallId = sharedPreferences.getString("telecomRegisteredCall", "")
            ?.takeIf { it.isNotEmpty() }

        if (previousCallId != null) {
            EventLog.log(
                appContext,
                "!! Telecom: 지난 통화 등록이 해제되지 않은 채 남아 있음 -> $previousCallId ${
                    if (previousCallId == activeCallId) {
                        "(같은 인스턴스)"
                    } else {
                        "(다른 인스턴스가 등록함)"
                    }
                }",
            )
        }
        // reset clears activeCallId, so it must run before the new id is set. It also cancels any
        // earlier add job.
        reset()
        activeCallId = callId
        this.incoming = incoming

        // Direction 1 is incoming and 2 is outgoing in CallAttributesCompat.
        val request = CallAttributesCompat(
            phone,
            Uri.fromParts("myhomephone", phone, null),
            if (!incoming) 2 else 1,
        )
        callJob = scope.launch { AddCallCoroutine(this@TelecomCallManager, request, previousCallId, callId).run(this) }
    }

    /**
     * 등록해 둔 Telecom 통화를 끊는다. [reason] 은 로그에 남긴다.
     */
    fun endCall(reason: String) {
        val call = activeCall
        val id = activeCallId
        // Fields are cleared before use, so a second endCall finds nothing and does no second
        // hang-up.
        activeCall = null
        activeCallId = null
        // With no call control only the pending add job is cancelled, and the stored id is left in
        // place.
        if (call == null) {
            if (id != null) {
                EventLog.log(appContext, "Telecom 종료 생략 ($reason): 통화 제어가 없음")
            }
            val job = callJob
            if (job != null) {
                job.cancel()
            }
            callJob = null
            return
        }
        EventLog.log(appContext, "Telecom 통화 종료 ($reason): $id")

        // Clearing the stored id marks the registration as released, so the next placeCall logs no
        // leftover.
        appContext.applicationContext.getSharedPreferences("myhome-phone", 0)
            .edit()
            .putString("telecomRegisteredCall", "")
            .apply()

        // The hang-up runs inside the call's own scope.
        call.launch(block = HangUpCoroutine(this, call))
    }

    fun reset() {
        activeCall = null
        activeCallId = null
        connected = false
        ringing = false
        incoming = false
        answered = false
        // -1 means no call state is known.
        endpointType = -1

        val job = callJob
        if (job != null) {
            job.cancel()
        }
        callJob = null
    }
}
