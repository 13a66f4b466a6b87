/*
 * Keeps one WebSocket to the hub open while running is true. start() sets the flag and connects,
 * stop() clears it and drops pending retries and the socket, and scheduleReconnect() posts a
 * delayed connect() on the main looper. Most fields are @Volatile, so a value written on one
 * thread is seen on others. Each outgoing message gets a version and a fresh request id in send().
 */
package app.call

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.elvevex.myhomephone.StandbyService
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/** 허브와 WebSocket 연결 유지와 재연결. */
class HubSocketClient(
    val context: StandbyService,
    val service: StandbyService,
) {
    var socket: WebSocket? = null
    @JvmField
    @Volatile var connected = false
    @Volatile var lastMessageAt = 0L
    @Volatile var connectCount = 0
    @Volatile var disconnectCount = 0
    @Volatile var connectedAt = 0L
    // Set once the hub's "registered" answer has told this member's role (kept in isHead).
    @Volatile var roleKnown = false
    @Volatile var closing = false
    @Volatile var registered = false
    /**
     * OkHttp pings every 15 seconds and fails the socket if no pong comes back in time.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Gates connect() and scheduleReconnect(). compareAndSet turns a second start() into a no-op.
     */
    val running = AtomicBoolean(false)
    // 재연결 대기 시간: 1초에서 시작해 재시도마다 두 배, 최대 20초.
    var retryDelay = 1000L
    val handler = Handler(Looper.getMainLooper())
    @Volatile var lastError = ""
    // Why the hub refused this device (close 4003), shown as the service's fatal error.
    @Volatile var fatalError = ""
    // Whether this member is head, as the hub's "registered" answer said.
    @Volatile var isHead = false

    fun scheduleReconnect() {
        if (!running.get()) return
        // The current delay is used and the next one is doubled, so the waits run 1000, 2000,
        // 4000, 8000, 16000 ms, then 20000 ms from then on, because 32000 is capped. Nothing in
        // this class resets it; NetworkChangeCallback sets it back to 1000.
        val delaySnapshot = retryDelay
        retryDelay = (delaySnapshot * 2).coerceAtMost(20000L)
        EventLog.log(context, "WS 재연결 대기 ${delaySnapshot}ms")
        // Runs connect() on the main thread; stop() and NetworkChangeCallback remove pending runs
        // with removeCallbacksAndMessages.
        handler.postDelayed({ connect() }, delaySnapshot)
    }

    fun start() {
        // fatalError is cleared only when this call actually starts the client.
        if (!running.compareAndSet(false, true)) return
        fatalError = ""
        connect()
    }

    fun stop() {
        running.set(false)
        // Pending reconnects are removed before the socket closes, and the running flag makes any
        // that still run return at once.
        handler.removeCallbacksAndMessages(null)
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, "stopped")
        socket = null
        connected = false
    }

    fun connect() {
        if (!running.get()) return
        if (!CallHelper.isRegistered(context)) {
            EventLog.log(context, "WS 연결 안 함: 아직 등록되지 않은 기기")
            // Not left running, so the next start() after enrolment connects.
            running.set(false)
            return
        }
        // Maps an http or https base to ws or wss; a base with neither scheme is used unchanged.
        val base = CallHelper.getBaseUrl()
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val url = "$base/api/hub/socket"
        EventLog.log(context, "WS 연결 시도 -> $url [${networkDescription()}]")
        socket = client.newWebSocket(
            Request.Builder().url(url).build(),
            LoggingListener(this)
        )
    }

    /**
     * Builds a transport name followed by a suffix for each missing capability: not validated,
     * metered, and background data restricted on a metered network. No suffix means the capability
     * is present.
     */
    fun networkDescription(): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "?"
        val net = cm.activeNetwork ?: return "없음"
        val caps = cm.getNetworkCapabilities(net) ?: return "알 수 없음"
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "셀룰러"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "이더넷"
            else -> "기타"
        }
        val validated = if (caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "" else "/미검증"
        val unmetered = if (caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) "" else "/종량제"
        val restricted = if (cm.isActiveNetworkMetered &&
            cm.restrictBackgroundStatus ==
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            "/백그라운드데이터차단" } else ""
        return type + validated + unmetered + restricted
    }

    fun send(message: JSONObject): Boolean {
        // Both fields are written into the caller's object, so sending the same object again
        // overwrites its requestId.
        message.put("v", 3)
        // 메시지마다 새 요청 id를 붙인다.
        message.put("requestId", UUID.randomUUID().toString().replace("-", ""))
        // This is false when there is no socket or OkHttp declines the message, for example once
        // the socket is closing.
        val sent = socket?.send(message.toString()) == true
        if (!sent) EventLog.log(context, "WS 전송 실패: ${message.optString("type")}")
        return sent
    }

    fun sendHangup(callId: String): Boolean =
        send(JSONObject().put("type", "hangup").put("callId", callId))

    /**
     * The send result is not checked; a failure shows only in the event log.
     */
    fun sendRegister() {
        send(
            JSONObject()
                .put("type", "register")
                .put("deviceId", CallHelper.getDeviceId(context))
                .put("token", CallHelper.getAuthToken(context))
                .put("standbyMode", "push")
                .put("pushToken", CallHelper.getPushToken(context))
                .put("client", "native+telecom")
        )
    }

}
