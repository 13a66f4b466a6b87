package app.call

import app.call.signaling.SdpObserver
import com.elvevex.myhomephone.FamilyActivity
import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

/**
 * Runs one of two jobs chosen by kind. Kind 0 expects a WebRtcCall and three Strings (call id,
 * negotiation id, offerer device id). Any other kind expects a FamilyActivity, an ActionResult, a
 * success callback and an optional failure callback. A wrong type throws ClassCastException.
 */
class ConnectRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val call = first as WebRtcCall
                val callId = second as String
                val negotiationId = third as String
                val offererDeviceId = fourth as String

                call.createLocalTracks()
                call.callId = callId
                // 이전 콜에서 걸어 둔 작업을 지운다.
                call.mainHandler.removeCallbacks(call.statsPollTask)
                call.mainHandler.removeCallbacks(call.levelPollTask)
                // The peaks are shared by all calls, so they start at zero or the new call would
                // inherit old maxima.
                WebRtcCall.remoteLevel = 0f
                WebRtcCall.localLevel = 0f
                call.cancelConnectTimeout()
                call.cancelTimeout()
                // 남은 연결이 있으면 버리기 전에 먼저 정리해 둔다.
                call.peerConnection?.let { runCatching { it.dispose() } }
                call.peerConnection = null
                // 이전 콜의 후보가 새 콜로 넘어오지 않도록 비워 둔다.
                call.pendingCandidates.clear()
                call.active = false
                call.negotiationId = negotiationId

                // 캐시된 ICE 서버 목록을 쓰고, 없으면 저장해 둔 목록이나 기본 목록을 쓴다.
                val appContext = call.appContext
                var servers: List<PeerConnection.IceServer> = emptyList()
                var iceServers = IceServerConfig.iceServers
                if (iceServers == null) {
                    val context = appContext.applicationContext
                    val cacheAge = System.currentTimeMillis() -
                        context.applicationContext.getSharedPreferences("myhome-phone", 0)
                            .getLong("iceServersAt", 0L)
                    val cachedServers = context.applicationContext.getSharedPreferences("myhome-phone", 0)
                        .getString("iceServers", null)
                    // The cache is used only if it is 0 to 72,000,000 ms (20 hours) old. A
                    // negative age counts as stale. A parse failure leaves the list empty, so the
                    // default list is used.
                    if (cachedServers != null && cacheAge in 0L until 72_000_001L) {
                        servers = runCatching { IceServerConfig.parseIceServers(context, JSONObject(cachedServers)) }
                            .getOrDefault(servers)
                    }
                    iceServers = if (servers.isEmpty()) IceServerConfig.defaultIceServers else servers
                    // Once iceServers is set, later calls skip the preference read.
                    IceServerConfig.iceServers = iceServers
                }

                val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    // ICE 후보를 계속 모은다.
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                }
                // 옵저버는 이 콜의 callId와 negotiationId를 붙들고 간다.
                val factory = WebRtcFactoryProvider.getFactory(appContext)
                val observer = PeerConnectionObserver(call, callId, negotiationId)
                val pc = factory.createPeerConnection(rtcConfig, observer)
                // Without a connection, no tracks, timeout or offer are set up.
                if (pc == null) {
                    EventLog.log(call.appContext, "!! PeerConnection 생성 실패")
                    call.service.onCallFailed(callId, "통화 연결을 만들지 못했어요.")
                } else {
                    call.peerConnection = pc

                    // Both tracks share one stream id so the far side groups them into one stream.
                    val trackIds = listOf("stream0")
                    call.audioTrack?.let { pc.addTrack(it, trackIds) }
                    call.videoTrack?.let { pc.addTrack(it, trackIds) }
                    // 30초 뒤에 연결 상태를 확인하는 작업을 걸어 둔다.
                    val timeout = ConnectionTimeoutTask(call, negotiationId, callId)
                    call.connectTimeoutTask = timeout
                    call.mainHandler.postDelayed(timeout, 30_000L)
                }

                // 지정된 기기 쪽에서만 offer를 만든다.
                if (pc != null) {
                    val ownDeviceId = appContext.applicationContext
                        .getSharedPreferences("myhome-phone", 0)
                        .getString("deviceId", "") ?: ""
                    // Only the device named by offererDeviceId sends the offer, so both ends never
                    // offer at once.
                    if (offererDeviceId == ownDeviceId) {
                        val constraints = MediaConstraints()
                        val onCreated = LocalDescriptionSetter(pc, call, callId, negotiationId, 0)
                        pc.createOffer(
                            SdpObserver(call, onCreated, "createOffer", 14),
                            constraints,
                        )
                    }
                }
            }
            else -> {
                val activity = first as FamilyActivity
                val onSuccess = third as (Any?) -> Unit
                // Cleared before either branch so the activity is usable again after success or
                // failure.
                activity.isBusy = false
                when (val outcome = second as ActionResult) {
                    is ActionSuccess -> onSuccess(outcome.value)
                    is FailedResult -> {
                        activity.showError(outcome.message)
                        (fourth as (() -> Unit)?)?.invoke()
                    }
                }
            }
        }
    }
}
