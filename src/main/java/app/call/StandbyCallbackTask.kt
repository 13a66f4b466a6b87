/*
 * Runs one delayed check on a call for the shared StandbyService, with action choosing the check.
 * The two timeout branches and the ring branch act only while callTag still matches a field on the
 * service (outgoingMemberId, acceptedCallId or ringingCallId). If the call has moved on by the
 * time the task runs, those branches do nothing. The timeout branches set a status text and then
 * call endCall. The check branch only writes to EventLog.
 */
package app.call

import android.app.KeyguardManager
import android.app.NotificationManager
import com.elvevex.myhomephone.IncomingCallActivity
import com.elvevex.myhomephone.StandbyService

class StandbyCallbackTask(
    val service: StandbyService,
    val callTag: String,
    val action: Int // 0 = outgoing timeout, 1 = accept timeout, 2 = notification check, other = ring timeout
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                // 발신 통화가 20초 안에 연결되지 않았으면 포기
                service.apply {
                    // The call is abandoned when this member is still the outgoing target and
                    // either callSent is false or activeCall is null. For example, callSent true
                    // with a non-null activeCall leaves the call alone.
                    if (outgoingMemberId == callTag && (!callSent || activeCall == null)) {
                        EventLog.log(
                            this,
                            "!! 발신이 20초 안에 걸리지 않음 -> 포기",
                        )
                        setStatusText("연결하지 못했어요. 인터넷을 확인해 주세요.")
                        // This branch passes null, while the accept branch passes callTag, which
                        // there is matched against acceptedCallId.
                        endCall(null)
                    }
                }
            }

            1 -> {
                // 수락이 20초 안에 확인되지 않으면 포기
                service.apply {
                    if (acceptedCallId == callTag) {
                        EventLog.log(
                            this,
                            "!! 수락이 20초 안에 확인되지 않음 -> 포기: $callTag",
                        )
                        setStatusText("연결하지 못했어요. 인터넷을 확인해 주세요.")
                        endCall(callTag)
                    }
                }
            }

            2 -> {
                // 수신 후 알림이 실제로 게시됐는지, 수신 화면이 떴는지 확인
                service.apply {
                    val isRinging = ringingCallId == callTag
                    val nm = getSystemService(NotificationManager::class.java)
                    if (isRinging) {
                        // 수신 알림 id 는 2. 확인에 실패하면 게시된 것으로 본다.
                        val posted = runCatching {
                            // If NotificationManager is null, the !! throw also ends up in
                            // runCatching and counts as posted.
                            nm!!.activeNotifications.any { it.id == 2 }
                        }.getOrDefault(true)
                        if (!posted) {
                            EventLog.log(
                                this,
                                "!! 알림이 게시되지 않음: $callTag — 채널이 차단됐거나 시스템이 거부함",
                            )
                        }
                    }
                    // This check is not gated on isRinging, so it still logs for a call that
                    // stopped ringing before the task ran.
                    if (IncomingCallActivity.currentCallId == callTag) {
                        EventLog.log(this, "수신 화면 떴음: $callTag")
                    } else {
                        // 수신 화면이 안 떴음. 잠금 상태였는지에 따라 원인을 다르게 기록한다.
                        val keyguard = getSystemService(KeyguardManager::class.java)
                        // A null KeyguardManager counts as unlocked.
                        val isLocked = keyguard?.isKeyguardLocked == true
                        EventLog.log(
                            this,
                            "!! 수신 화면 안 뜸: $callTag — 알림만 표시됨 " + if (isLocked) {
                                "(잠금 상태였는데도 — 전체화면 인텐트 실패)"
                            } else {
                                "(화면이 켜져 있어 정상 동작일 수 있음)"
                            },
                        )
                    }
                }
            }

            else -> {
                // 벨 시간이 지났는데 아직 울리고 있으면 벨 멈춤
                service.apply {
                    if (ringingCallId == callTag) {
                        EventLog.log(this, "벨 시간 초과 -> 중지: $callTag")
                        // This branch only stops the ringing; unlike the timeout branches, it
                        // neither calls endCall nor sets a status text.
                        service.stopRinging()
                    }
                }
            }
        }
    }
}
