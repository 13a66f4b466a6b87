/*
 * Runs one of several deferred actions chosen by taskType, each reading its inputs from the three
 * captured fields cast to the types that action expects. The actions cover finishing an
 * intent-service job and completing its TaskCompletionSource, applying and sending ICE candidates
 * for a WebRtcCall, reacting to the first remote audio track and to ICE state changes, and
 * updating enrollment and settings screens. The call actions compare the session's negotiationId
 * with the one carried by the event and drop events from an older negotiation. Each action sits in
 * its own branch and shares state only through the session or activity passed in.
 */
package app.call.signaling

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.call.WebRtcCall
import app.call.CallUiHelper
import app.call.BackgroundJob
import app.call.DeviceMemberSuccess
import app.call.EventLog
import app.call.MainLog
import app.call.BootstrapFailure
import app.call.ActionSuccess
import app.call.FamilyPreview
import app.call.JoinResult
import app.call.JoinSuccess
import app.call.PeerConnectionObserver
import app.call.SignInFailure
import app.call.SignalMarker
import app.call.StatsReportLogger
import app.call.StatsRunnable
import app.call.StatsSnapshot
import app.dispatch.TaskRunnable
import com.google.android.gms.tasks.TaskCompletionSource
import com.ksides.mandulonglong.R
import com.elvevex.myhomephone.CallService
import com.elvevex.myhomephone.EnrollActivity
import com.elvevex.myhomephone.SettingsActivity
import com.google.firebase.messaging.EnhancedIntentService
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SignalingTask(
    @JvmField val owner: Any?,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
    @JvmField val taskType: Int,
    ) : Runnable {

    // taskType selects which deferred action runs on the captured values
    override fun run() {
        when (taskType) {
            1 -> {
                // The casts throw ClassCastException if a producer pairs this taskType with values
                // of other types, so creators must pass owner, payload and extra in exactly this
                // order.
                val service = owner as EnhancedIntentService
                val intent = payload as Intent
                @Suppress("UNCHECKED_CAST")
                val source = extra as TaskCompletionSource<Any?>
                try {
                    service.handleIntent(intent)
                } finally {
                    source.setResult(null)
                }
            }
            5 -> {
                val negotiationId = owner as String
                val session = payload as WebRtcCall
                val candidate = extra as JSONObject?
                if (negotiationId == session.negotiationId && candidate != null) {
                    // optString and optInt never throw on a missing key: a missing sdpMLineIndex
                    // becomes 0. The keys match the ones case 8 writes.
                    val iceCandidate = IceCandidate(
                        candidate.optString("sdpMid"),
                        candidate.optInt("sdpMLineIndex"),
                        candidate.optString("candidate")
                    )
                    val peerConn = session.peerConnection
                    // A candidate can only be applied after the remote description is set. Until
                    // then it is queued in session.pendingCandidates.
                    if (peerConn != null && peerConn.remoteDescription != null) {
                        peerConn.addIceCandidate(iceCandidate)
                    } else {
                        session.pendingCandidates.add(iceCandidate)
                    }
                }
            }
            6 -> {
                val session = owner as WebRtcCall
                val peer = payload as PeerConnectionObserver
                val track = extra as MediaStreamTrack
                val statsPollTask = session.statsPollTask
                val levelPollTask = session.levelPollTask
                val context = session.appContext
                val handler = session.mainHandler
                val callId = peer.callId
                // Setting active to true right away makes this branch run once per session, so a
                // second audio track or a repeated callback does nothing.
                if (session.negotiationId == peer.negotiationId && track.kind() == "audio" && !session.active) {
                    session.active = true
                    session.cancelConnectTimeout()
                    EventLog.log(context, "상대 음성 도착 -> 연결됨 $callId")
                    // getAndSet stores the new callId and returns the old one, so the tone plays
                    // only when this call id differs from the last one that connected.
                    if (session.activeCallId.getAndSet(callId) != callId) {
                        CallUiHelper.playTone(context, 24, 160, "연결", 0)
                    }
                    EventLog.log(session.service, "통화 연결됨: $callId")
                    MainLog.stopTone(context, "연결됨")
                    // the in-call service keeps the call in the foreground until the call ends
                    context.startForegroundService(
                        Intent(context, CallService::class.java)
                            .putExtra("peer", session.service.peerName).putExtra("callId", callId),
                    )

                    // The stats runnable is posted six seconds after connection, separate from the
                    // per-second poll started below.
                    handler.postDelayed(StatsRunnable(session, peer), 6000L)
                    // Any pending delayed run of the level poll is dropped, and it runs once
                    // right away.
                    handler.removeCallbacks(levelPollTask)
                    handler.post(levelPollTask)
                    // 통화 품질을 초 단위로 CSV 파일에 기록
                    val csvFile = runCatching {
                        // Everything in runCatching is best effort: any I/O failure yields null,
                        // the log line records the missing file, and the call goes on without a
                        // CSV.
                        val dir = File(context.filesDir, "calls").apply { mkdirs() }
                        // 최근 29개 파일만 남기고 나머지는 지운다
                        val old = dir.listFiles()?.sortedByDescending { it.lastModified() } ?: emptyList()
                        if (old.size > 29) {
                            old.drop(29).forEach { it.delete() }
                        }
                        val ts = SimpleDateFormat("MMdd-HHmmss", Locale.US).format(Date())
                        // take(8) keeps at most the first eight characters, and a shorter id is
                        // used whole. The name has the form month-day-hour-minute-second, a dash,
                        // then that prefix, with a .csv extension.
                        val short = callId.take(8)
                        File(dir, "$ts-$short.csv").apply {
                            // The header has thirteen columns, and every row written later must
                            // follow this order.
                            writeText("time,packets,lost,lossPct,concealPct,jitterMs,rttMs,bufferMs,bytesIn,bytesOut,remoteLevel,localLevel,network\n")
                        }
                    }.getOrNull()
                    EventLog.log(context, "[품질] 초 단위 기록 시작: ${csvFile?.name ?: "파일 없음"}")
                    // The snapshot holds the CSV file, or null, before the poll below starts
                    // reading it.
                    session.currentStats = StatsSnapshot(csvFile)
                    // Removing first and then posting leaves exactly one pending poll, which
                    // starts one second later.
                    handler.removeCallbacks(statsPollTask)
                    handler.postDelayed(statsPollTask, 1000L)
                }
            }
            7 -> {
                val session = owner as WebRtcCall
                val peer = payload as PeerConnectionObserver
                val newState = extra as PeerConnection.IceConnectionState
                val callId = peer.callId
                if (session.negotiationId == peer.negotiationId) {
                    when (newState) {
                        // On failure both timers are cancelled before the service is told, so no
                        // timeout fires for a call that has already been reported failed.
                        PeerConnection.IceConnectionState.FAILED -> {
                            session.cancelTimeout()
                            session.cancelConnectTimeout()
                            EventLog.log(session.appContext, "!! ice-failed: $callId 직접 연결 실패")
                            session.service.onCallFailed(callId, "통화 연결에 실패했어요.")
                        }
                        PeerConnection.IceConnectionState.COMPLETED,
                        PeerConnection.IceConnectionState.CONNECTED -> {
                            session.cancelTimeout()
                            // getStats runs only when a peer connection exists; the safe call
                            // skips it otherwise.
                            session.peerConnection?.getStats(StatsReportLogger(session, 1))
                        }
                        PeerConnection.IceConnectionState.DISCONNECTED -> {
                            session.cancelTimeout()
                            // The 8-second run is stored in session.timeoutTask before it is
                            // posted, so the session keeps a reference to the pending run.
                            // cancelTimeout runs first here, as it does in the other states.
                            val reconnectTask = TaskRunnable(8, session, peer)
                            session.timeoutTask = reconnectTask
                            session.mainHandler.postDelayed(reconnectTask, 8000L)
                        }
                        else -> {}
                    }
                }
            }
            8 -> {
                val session = owner as WebRtcCall
                val peer = payload as PeerConnectionObserver
                val candidate = extra as IceCandidate
                if (session.negotiationId == peer.negotiationId) {
                    // The field names match the keys case 5 reads on the receiving side, so both
                    // ends agree on the format.
                    val candidateJson = JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    val message = JSONObject()
                        .put("type", "iceCandidate")
                        .put("callId", peer.callId)
                        .put("negotiationId", peer.negotiationId)
                        .put("candidate", candidateJson)
                    // The message carries both callId and negotiationId so the far end can run the
                    // same stale-negotiation check as case 5.
                    session.hub.send(message)
                }
            }
            9 -> {
                val button = owner as Button
                val result = payload as SignalMarker
                val activity = extra as EnrollActivity
                // The button is re-enabled before the result is examined, so it comes back for
                // either outcome. Any other SignalMarker type changes nothing else.
                button.isEnabled = true
                when (result) {
                    is DeviceMemberSuccess -> {
                        activity.status.text = ""
                        activity.openHomeIfRegistered()
                    }
                    is SignInFailure -> {
                        activity.status.text = result.message
                    }
                }
            }
            10 -> {
                val button = owner as Button
                val result = payload as JoinResult
                val activity = extra as EnrollActivity
                button.isEnabled = true
                when (result) {
                    is JoinSuccess -> {
                        activity.adminPasswordInput.setText("")
                        // When promoted is false, the warning tells the user to make this phone an
                        // admin by hand.
                        val message = if (result.promoted) null else "등록은 됐는데 관리자 지정에 실패했어요.\n관리 화면에서 이 폰을 \"관리자로 지정\"해주세요."
                        activity.statusText = message
                        // Because || short-circuits, openHomeIfRegistered runs only when promoted
                        // is true. The role views are refreshed if there is a warning, or if the
                        // home screen was not opened.
                        if (message != null || !activity.openHomeIfRegistered()) {
                            activity.updateRoleViews()
                        }
                    }
                    is BootstrapFailure -> {
                        activity.status.text = result.message
                    }
                }
            }
            11 -> {
                val activity = owner as EnrollActivity
                val token = payload as String
                val preview = extra as FamilyPreview?
                if (activity.inviteToken == token) {
                    // A null preview counts as an expired or used invite: the token and role are
                    // cleared, a message is shown, and the method returns before the join view is
                    // touched.
                    if (preview == null) {
                        activity.inviteToken = null
                        activity.role = null
                        activity.statusText = "초대가 끝났거나 이미 사용됐어요. 초대한 분께 새 초대를 부탁해 주세요."
                        activity.updateRoleViews()
                        return
                    }
                    activity.findViewById<TextView>(R.id.linkWho).text = "${preview.familyName} 가족의\n${preview.memberName} 님으로 들어갑니다"
                    // The join control stays disabled until a valid preview has been shown.
                    activity.findViewById<View>(R.id.linkJoin).isEnabled = true
                }
            }
            else -> {
                // Every taskType not listed above, such as 2, 3, 4 or 12, lands here and must
                // carry the SettingsActivity, LinearLayout and ActionSuccess values.
                val activity = owner as SettingsActivity
                val container = payload as LinearLayout
                val family = extra as ActionSuccess
                // The activity may have closed while the work ran, so a finishing or destroyed
                // activity gets no new views.
                if (activity.isFinishing || activity.isDestroyed) return
                val row = activity.createSettingRow("가족과 계정 삭제", "삭제", BackgroundJob(4, activity, family))
                (row.getChildAt(1) as TextView).setTextColor(activity.getColor(R.color.call_red))
                container.addView(row)
            }
        }
    }
}
