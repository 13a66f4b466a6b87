/*
 * Runs one of three deferred jobs chosen by kind, and each branch starts by recasting owner, extra
 * and payload to the types that kind expects. Kind 0 moves queued ICE candidates into the call's
 * current peer connection and, for an offer, starts an answer whose SDP goes to
 * LocalDescriptionSetter. Kind 1 chains admin API posts and an invite redemption into one result
 * handed to the UI thread. Other kinds pass an ApiTask and a FamilyCallCallback to
 * FamilyActivity.runApiTask, and each branch uses password and memberName for its own purpose.
 */
package app.call

import android.widget.Button
import app.call.signaling.SdpObserver
import app.call.signaling.SignalingTask
import com.elvevex.myhomephone.EnrollActivity
import com.elvevex.myhomephone.FamilyActivity
import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * [kind]에 따라 나뉘는 지연 액션.
 *   0: 원격 SDP 가 적용된 뒤 대기 중이던 ICE 후보를 붙이고, 받은 것이 offer 면 answer 를 만든다.
 *   1: 관리자 부트스트랩.
 *   그 외: [FamilyActivity.runApiTask] 호출.
 */
class PendingAction(
    private val owner: Any,
    private val extra: Any,
    private val payload: Any,
    private val password: String,
    private val memberName: String,
    private val kind: Int,
) : () -> Unit {
    /**
     * Puts deviceName into extra and the button into payload with kind fixed at 1, matching the
     * casts in the bootstrap branch.
     */
    constructor(activity: EnrollActivity, password: String, memberName: String, deviceName: String, button: Button) : this(
        activity, deviceName, button, password, memberName, 1,
    )

    /**
     * 관리자 부트스트랩(kind 1) 순서:
     *   1) 관리자 상태를 받아 같은 이름의 구성원이 있으면 그 memberId 를 재사용하고, 없으면 새로 만든다.
     *   2) 그 구성원의 초대 코드를 발급한다.
     *   3) 이 폰이 그 코드로 직접 입장한다([InviteApi.redeemInvite]).
     *   4) 입장한 기기를 관리자로 승격한다. 실패해도 부트스트랩은 성공으로 끝나고 로그만 남긴다.
     * 결과는 UI 스레드에서 버튼에 반영한다.
     */
    override fun invoke() {
        when (kind) {
            0 -> {
                val call = owner as WebRtcCall
                val type = extra as SessionDescription.Type
                val connection = payload as PeerConnection
                // Candidates go to call.peerConnection, not the payload connection, and only once
                // it has a remote description; otherwise they stay queued for a later run.
                val candidates = call.pendingCandidates
                val current: PeerConnection? = call.peerConnection
                if (current != null && current.remoteDescription != null) {
                    for (cand in candidates) {
                        current.addIceCandidate(cand)
                    }
                    if (candidates.isNotEmpty()) {
                        EventLog.log(
                            call.appContext,
                            "대기 중이던 ICE 후보 " + candidates.size + "개 적용",
                        )
                        // Clearing after the loop means each queued candidate is applied once; an
                        // empty queue logs nothing.
                        candidates.clear()
                    }
                }
                if (type == SessionDescription.Type.OFFER) {
                    // Here password and memberName fill the callId and negotiationId slots of
                    // LocalDescriptionSetter, and kind 1 selects its answer branch.
                    val onCreated = LocalDescriptionSetter(connection, call, password, memberName, 1)
                    val sdpObserver = SdpObserver(
                        call,
                        onCreated,
                        "createAnswer",
                        14,
                    )
                    connection.createAnswer(sdpObserver, MediaConstraints())
                }
            }
            1 -> {
                val activity = owner as EnrollActivity
                val deviceName = extra as String
                val button = payload as Button
                // A null ApiClient.post result is treated as the server being unreachable;
                // otherwise its code and body are checked, and every request sends the admin
                // password under auth.
                val state = ApiClient.post(
                    activity,
                    "/api/admin/state",
                    JSONObject().put("auth", JSONObject().put("password", password)),
                )
                // The block yields a BootstrapFailure at the first failing step through
                // return@run, or a JoinSuccess after redemption.
                val result: Any = run {
                    if (state == null) return@run BootstrapFailure("서버에 연결할 수 없어요.")
                    if (state.code == 403) return@run BootstrapFailure("관리자 암호가 맞지 않아요.")
                    if (state.code == 429) {
                        // A missing or unparsable retryAfterMs counts as 0, and the minutes shown
                        // are retryAfterMs divided by 60000 plus 1: 90000 ms gives 2, 0 ms gives
                        // 1.
                        val retryAfterMs = runCatching { JSONObject(state.body).optLong("retryAfterMs") }
                            .getOrDefault(0L)
                        return@run BootstrapFailure(
                            "시도가 많아 잠겼어요. " + (retryAfterMs / 60000 + 1L) + "분 뒤에 다시 해주세요.",
                        )
                    }
                    if (state.code != 200) return@run BootstrapFailure("관리자 확인 실패 (" + state.code + ")")

                    // The first member whose name equals memberName exactly is reused; a body that
                    // fails to parse counts as no match, so a new member is created.
                    val existingId: String? = runCatching {
                        val members = JSONObject(state.body).getJSONArray("members")
                        for (i in 0 until members.length()) {
                            val member = members.getJSONObject(i)
                            if (member.optString("name") == memberName) {
                                return@runCatching member.optString("memberId")
                            }
                        }
                        null
                    }.getOrNull()

                    val memberId: String = if (existingId == null) {
                        val created = ApiClient.post(
                            activity,
                            "/api/admin/members/create",
                            JSONObject().put("auth", JSONObject().put("password", password)).put("name", memberName),
                        ) ?: return@run BootstrapFailure("서버에 연결할 수 없어요.")
                        if (created.code != 200) return@run BootstrapFailure("구성원 생성 실패 (" + created.code + ")")
                        runCatching { JSONObject(created.body).getJSONObject("member").getString("memberId") }
                            .getOrElse { return@run BootstrapFailure("구성원 응답이 이상해요.") }
                    } else {
                        existingId
                    }

                    val invite = ApiClient.post(
                        activity,
                        "/api/admin/invites/create",
                        JSONObject().put("auth", JSONObject().put("password", password)).put("memberId", memberId),
                    ) ?: return@run BootstrapFailure("서버에 연결할 수 없어요.")
                    if (invite.code != 200) return@run BootstrapFailure("초대 코드 발급 실패 (" + invite.code + ")")
                    val code = runCatching { JSONObject(invite.body).getJSONObject("invite").getString("code") }
                        .getOrElse { return@run BootstrapFailure("초대 코드 응답이 이상해요.") }

                    // The phone redeems the freshly issued code under deviceName; a SignInFailure
                    // passes its message straight into BootstrapFailure.
                    when (val redeemed = InviteApi.redeemInvite(activity, "code", code, deviceName)) {
                        is DeviceMemberSuccess -> {
                            val promotion = ApiClient.post(
                                activity,
                                "/api/admin/devices/promote",
                                JSONObject().put("auth", JSONObject().put("password", password))
                                    .put("deviceId", redeemed.deviceId).put("isAdmin", true),
                            )
                            // A null promotion response counts as not promoted, and its code then
                            // shows as null in the log line.
                            val promoted = promotion != null && promotion.code == 200
                            if (!promoted) {
                                EventLog.log(activity, "관리자 승격 실패 (" + promotion?.code + ") — 수동 승격 필요")
                            }
                            EventLog.log(
                                activity,
                                "관리자 부트스트랩 완료 (member=" + memberId + ", 재사용=" + (existingId != null) +
                                    ", 승격=" + promoted + ")",
                            )
                            // The second field records whether an existing member was reused, the
                            // third whether promotion succeeded.
                            JoinSuccess(memberId, existingId != null, promoted)
                        }
                        is SignInFailure -> BootstrapFailure(redeemed.message)
                    }
                }
                // Every outcome, each early failure included, reaches the button through this
                // single runOnUiThread call.
                activity.runOnUiThread(SignalingTask(button, result, activity, 10))
            }
            else -> {
                // password and memberName go unchanged to FamilyCallCallback.
                val familyActivity = owner as FamilyActivity
                val friendInfo = extra as FriendInfo
                val pair = payload as SidedPair
                FamilyActivity.runApiTask(
                    familyActivity,
                    ApiTask(familyActivity, friendInfo, pair, 2),
                    FamilyCallCallback(familyActivity, password, memberName, 0),
                )
            }
        }
    }
}
