package app.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import app.dispatch.TaskRunnable
import com.elvevex.myhomephone.StandbyService
import java.math.BigInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * The live call's media layer.
 *
 * Owns the [PeerConnection], the local tracks and the call-quality stats. When a
 * call cannot go on it gives it up through [StandbyService].
 */
class WebRtcCall(context: StandbyService, val hub: HubSocketClient, val service: StandbyService) {
    val appContext: Context = context.applicationContext
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    var peerConnection: PeerConnection? = null
    var audioTrack: AudioTrack? = null
    var videoTrack: VideoTrack? = null

    var connectTimeoutTask: ConnectionTimeoutTask? = null
    var timeoutTask: TaskRunnable? = null
    @JvmField
    var currentStats: StatsSnapshot? = null
    var callId: String? = null
    var pendingSdp: String? = null
    var negotiationId: String? = null
    val pendingCandidates = ArrayList<IceCandidate>()
    var active = false
    // cross-thread "is there a call right now?"
    val activeCallId = AtomicReference<String?>(null)
    // the connected call last rebuilt through retryPeer, so each call is retried once
    var lastRetriedCallId: String? = null

    /**
     * Build a peer connection for the current call that makes no offer of its own: the hub's next
     * start for the call brings the negotiation and names the offerer.
     */
    fun createPeerConnection() {
        ConnectRunnable(this, callId ?: return, negotiationId ?: "", "", 0).run()
    }

    fun cancelTimeout() {
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        timeoutTask = null
    }

    fun cancelConnectTimeout() {
        connectTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        connectTimeoutTask = null
    }

    val levelPollTask = StatsPoller(this, 0)
    val statsPollTask = StatsPoller(this, 1)

    /** Hang up: plays the end tone if a call was active, then finishes on the main thread. */
    fun hangUp() {
        // getAndSet lets only the first of several hang-ups, from any thread, play the end tone;
        // the runnable is posted every time.
        if (activeCallId.getAndSet(null) != null) CallUiHelper.playTone(appContext, 28, 240, "종료", 0)
        mainHandler.post(StatsRunnable(this))
    }

    /**
     * Close the call's media. Safe to call when no call is up.
     */
    fun teardown() {
        // cancel the stats poller and emit the summary while stats still exist
        mainHandler.removeCallbacks(statsPollTask)
        currentStats?.let {
            // Cleared before logging, so a second teardown finds no stats and writes no second
            // summary.
            currentStats = null
            // A call that never counted a second writes no summary.
            if (it.samples != 0L) {
                // Run first so an open drop window is counted in dropCount and the longest drop.
                logPacketLoss(it) // close the last open drop window
                val totalPackets = it.totalPacketsReceived + it.totalPacketsLost
                // Percent with one decimal, truncated: 3 lost of 200 total gives 3*1000/200 = 15,
                // then 1.5%. Zero packets gives 0.0 instead of dividing by zero.
                val lossPct = if (totalPackets > 0L) (it.totalPacketsLost * 1000 / totalPackets) / 10.0 else 0.0
                val concealPct = if (it.totalSamplesReceived > 0L) (it.totalConcealed * 1000 / it.totalSamplesReceived) / 10.0 else 0.0
                EventLog.log(appContext, "[품질] 통화 요약: ${it.samples}초 중 끊김 ${it.badSamples}초" +
                        "(${it.dropCount}번, 가장 길게 ${it.longestDropSeconds}초, 패킷 안 옴 ${it.stalledSamples}초), 손실 ${lossPct}%, " +
                        "메움 ${concealPct}%(최악 ${it.peakConcealPct}%), 최대 지터 ${it.peakJitter}ms, 최대 왕복 ${it.peakRtt}ms" +
                        (it.file?.let { f -> ", 기록 ${f.name}" } ?: ""))
            }
        }
        mainHandler.removeCallbacks(levelPollTask)
        // These companion values are read across threads; zeroing them stops readers seeing the
        // old call's audio levels.
        remoteLevel = 0f
        localLevel = 0f
        cancelConnectTimeout()
        cancelTimeout()
        // a failing dispose is ignored
        peerConnection?.let { runCatching { it.dispose() } }
        peerConnection = null
        callId = null
        pendingSdp = null
        negotiationId = null
        pendingCandidates.clear()
        active = false
        activeCallId.set(null)
    }

    /**
     * Turn a closed drop window into a history line and reset it for the next
     * one. No-op if no window is open.
     * @param stats the call's stats holder whose current window is closed
     */
    fun logPacketLoss(stats: StatsSnapshot) {
        val seconds = stats.currentDropSeconds
        // Zero seconds means no window is open, so nothing is counted or logged.
        if (seconds == 0) return
        stats.dropCount += 1
        stats.longestDropSeconds = maxOf(stats.longestDropSeconds, seconds)
        val type = networkType()
        // Logged before the reset below, because the message reads the current window's fields.
        EventLog.log(appContext, "[품질] 끊김 ${stats.currentDropSeconds}초: " +
                "${if (stats.currentGapSeconds > 0) "패킷 안 옴 ${stats.currentGapSeconds}초, " else ""}" +
                "최악 손실 ${stats.currentLossPercent}%, 최악 메움 ${stats.currentConcealPercent}% ($type)")
        stats.apply {
            currentDropSeconds = 0
            currentConcealPercent = 0
            currentLossPercent = 0
            currentGapSeconds = 0
        }
    }

    /** Make the local audio track and a disabled video track, once. */
    fun createLocalTracks() {
        // Guarded on the audio track alone, since both tracks are made together.
        if (audioTrack != null) return // already made them
        val factory = WebRtcFactoryProvider.getFactory(appContext)
        // mic
        audioTrack = factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints()))
        // video track starts switched off
        val videoSource = WebRtcFactoryProvider.getFactory(appContext).createVideoSource(false)
        videoTrack = factory.createVideoTrack("video0", videoSource).apply { setEnabled(false) }
        EventLog.log(appContext, "미디어 준비됨 (음성 + 영상 트랙(꺼짐))")
    }

    /**
     * The current network, for drop notes.
     */
    fun networkType(): String = runCatching {
        val cm = appContext.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "네트워크 없음"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                "와이파이 신호 ${caps.signalStrength}dBm"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "이동통신"
            else -> "기타"
        }
    }.getOrDefault("알 수 없음")

    /**
     * Send an offer/answer description tagged with its call and negotiation ids.
     * If it cannot be sent, the call is given up.
     */
    fun sendDescription(type: String, targetCallId: String, negotiationId: String, sdp: String) {
        val msg = JSONObject()
            .put("type", type).put("callId", targetCallId).put("negotiationId", negotiationId)
            .put("description", JSONObject().put("type", type).put("sdp", sdp))
        // A sent message ends here; only a failed send gives the call up.
        if (hub.send(msg)) return
        EventLog.log(appContext, "!! $type 전송 실패 (소켓 없음) -> 통화 포기 $targetCallId")
        // Media is torn down before the service is told of the failure and ends the call.
        teardown()
        service.onCallFailed(targetCallId, "통화 서버와 연결이 끊겨서 연결하지 못했어요.")
        service.endCall(targetCallId)
    }

    companion object {
        @Volatile
        @JvmField
        var remoteLevel = 0f

        @Volatile
        @JvmField
        var localLevel = 0f

        /** Log that [what] failed for [call], with the [reason] if there is one. */
        @JvmStatic
        fun logFailure(what: String, call: WebRtcCall, reason: String?) {
            EventLog.log(call.appContext, "!! $what 실패: ${reason ?: "이유 없음"}")
        }

        /** A stats value as a long; 0 if it is not a number. */
        @JvmStatic
        fun toLong(value: Any?): Long = when (value) {
            is Number -> value.toLong()
            is BigInteger -> value.toLong()
            else -> 0L
        }
    }
}
