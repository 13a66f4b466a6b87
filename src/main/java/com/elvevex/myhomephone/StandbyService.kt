/*
 * Runs a foreground standby service that holds a hub socket, rings for incoming calls and tracks
 * one call at a time. Intents to onStartCommand come from push messages, the web screen and
 * notification buttons, and they drive the @Volatile state fields: startRinging sets
 * ringingCallId, acceptCall sets acceptedCallId, and PLACE_CALL sets outgoingMemberId, with
 * sendAnswer, sendCall and flushPending delivering whatever still waits for the socket. endCall
 * and stopRinging reset that state and then reach stopIfIdle, which stops the service once nothing
 * rings or waits and neither the web screen nor keepAlive holds it. The companion's
 * currentCallSnapshot reads these fields from other code, and onDestroy clears the delayed tasks
 * posted on the three main-looper handlers.
 */
package com.elvevex.myhomephone

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallEndpointCompat
import com.ksides.mandulonglong.R
import kotlin.concurrent.thread
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.call.ActiveCallInfo
import app.call.CallHelper
import app.call.ChatMessage
import app.call.ChatStore
import app.call.ServiceAction
import app.call.EventLog
import app.call.HubSocketClient
import app.call.MemberInfo
import app.call.NetworkChangeCallback
import app.call.StandbyCallbackTask
import app.call.StandbyTask
import app.call.CallSnapshot
import app.call.TelecomCallManager
import app.call.MainLog
import app.call.WebRtcCall
import app.dispatch.DispatchTask

class StandbyService : Service() {
    /**
     * Registered as the default-network callback in onCreate and unregistered in onDestroy.
     */
    var networkCallback: NetworkChangeCallback? = null

    @JvmField
    var socket: HubSocketClient? = null

    /**
     * Built over the same hub socket; endCall hangs it up, and releaseResources and onDestroy tear
     * it down.
     */
    var callCoordinator: WebRtcCall? = null

    @JvmField
    var telecomController: TelecomCallManager? = null

    @Volatile
    var incomingCallId: String? = null

    @Volatile
    var activeCall: ActiveCallInfo? = null

    /**
     * Partial wake lock held from onCreate until onDestroy.
     */
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Creation time of the service, reported in the snapshot.
     */
    var startedAt = 0L

    @Volatile
    var ringingCallId: String? = null

    @Volatile
    @JvmField
    var webConnected = false

    @Volatile
    @JvmField
    var callInProgress = false

    @Volatile
    var inCallSince = 0L

    @Volatile
    var callStartedAt = 0L

    @Volatile
    var acceptedCallId: String? = null

    @Volatile
    var acceptSent = false

    @Volatile
    var outgoingMemberId: String? = null

    @Volatile
    var callSent = false

    @Volatile
    var hangupPending = false

    @Volatile
    var remoteHangup = false

    @Volatile
    var statusExpiresAt = 0L

    @Volatile
    var peerName: String? = ""

    @Volatile
    var callMode = "full"

    /**
     * Main-thread handler for the follow-up tasks; onDestroy removes everything still queued on
     * it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var members: List<MemberInfo> = emptyList()

    @Volatile
    // A field, so its setter does not clash with setStatusText, which also times the text out.
    @JvmField
    var statusText = ""

    // The hub socket is open (set on open, cleared on close or failure); disconnected is the reverse.
    @Volatile
    var hubConnected = false

    @Volatile
    var disconnected = false

    /**
     * A WEB_ALIVE intent that reports a lost page socket clears everything queued here.
     */
    val webHandler = Handler(Looper.getMainLooper())

    /**
     * Holds only the 50-second ring timeout, so clearing it on each new ring and in stopRinging
     * keeps an old timeout from ending a newer ring.
     */
    val ringTimeoutHandler = Handler(Looper.getMainLooper())

    /**
     * Resets call state on one of two paths: with no live or incoming call (only a pending accept
     * or outgoing request), it ends the Telecom call only if an accept was recorded; otherwise it
     * clears the call, the ring, the Telecom call and CallService.
     */
    fun endCall(callId: String?) {
        MainLog.stopTone(this, "통화 종료")
        callStartedAt = 0L
        outgoingMemberId = null
        callSent = false
        // Read before the next line clears it, so the short path still knows whether an accept was
        // recorded.
        val wasAccepted = acceptedCallId != null
        acceptedCallId = null
        acceptSent = false
        // The media side is hung up on both paths.
        callCoordinator?.hangUp()
        if (!callInProgress && incomingCallId == null) {
            if (wasAccepted) {
                telecomController?.endCall("받았지만 연결 전에 끝남")
            }
            stopIfIdle()
            return
        }
        callInProgress = false
        incomingCallId = null
        peerName = ""
        activeCall = null
        stopRinging()
        telecomController?.endCall("통화 종료")
        stopService(Intent(this, CallService::class.java))
        // This delayed task is dropped if onDestroy clears the handler first.
        mainHandler.postDelayed(StandbyTask(this, 1), 2000L)
        stopIfIdle()
        EventLog.log(this, "통화 정리" + if (callId != null) " ($callId)" else "")
    }

    /**
     * A failed send leaves acceptSent false, so a later sendAnswer, for example from flushPending,
     * tries again.
     */
    fun sendAnswer() {
        val callId = acceptedCallId
        if (callId != null && !acceptSent) {
            val s = socket
            if (s != null && s.connected) {
                if (s.send(JSONObject().put("type", "answerCall").put("callId", callId))) {
                    acceptSent = true
                    EventLog.log(this, "수락 전송됨: " + callId)
                }
            }
        }
    }

    /**
     * Same retry rule as sendAnswer: callSent turns true only after a successful send.
     */
    fun sendCall() {
        val toMemberId = outgoingMemberId
        if (toMemberId != null && !callSent) {
            val s = socket
            if (s != null && s.connected) {
                if (s.send(JSONObject().put("type", "call").put("toMemberId", toMemberId))) {
                    callSent = true
                    EventLog.log(this, "발신: -> " + toMemberId)
                }
            }
        }
    }

    // Stops the service once nothing is ringing, pending or in progress; stale calls are reset first.
    fun stopIfIdle() {
        if (ringingCallId == null) {
            // Example: a call placed at time t and checked at t+30 s returns here; at t+61 s it is
            // logged, callStartedAt is cleared and the checks below run.
            if (callStartedAt != 0L) {
                if (System.currentTimeMillis() - callStartedAt < 60000L) return
                EventLog.log(this, "!! 통화가 60초 안에 시작되지 않음 — 대기 상태로 되돌림")
                callStartedAt = 0L
            }
            if (callInProgress) {
                // A call older than an hour is treated as stale and torn down.
                if (System.currentTimeMillis() - inCallSince <= 3600000L) return
                EventLog.log(this, "!! 통화가 한 시간을 넘김 — 통화 중 아님으로 처리")
                callInProgress = false
                incomingCallId = null
                activeCall = null
                callCoordinator?.hangUp()
                telecomController?.endCall("한 시간 초과")
                stopService(Intent(this, CallService::class.java))
            }
            // Even with no call, the service stays while the web screen holds the socket or
            // keepAlive is set (activeCount above zero).
            if (!webConnected && !keepAlive) {
                EventLog.log(this, "푸시 모드: 할 일 없음 -> 대기 서비스 종료")
                // The foreground notification is removed before the service stops itself.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * A failed call goes through the normal endCall cleanup.
     */
    fun onCallFailed(callId: String, reason: String?) {
        EventLog.log(
            this,
            "!! 통화 실패: " + callId + " — " + reason
        )
        endCall(callId)
    }

    fun updateStandbyStatus(reason: String) {
        // Called when the hub socket closed or failed.
        hubConnected = false
        disconnected = true
        // The reason parameter is not used; only webConnected picks the text.
        val status = if (webConnected) "화면에서 사용 중" else "끊김 — 재연결 중"
        showStandbyNotification(status)
    }

    // Shows the standby notification for the hub connection's state.
    fun updateNotification() {
        showStandbyNotification(if (hubConnected) "연결됨" else if (webConnected) "화면에서 사용 중" else "끊김 — 재연결 중")
    }

    // Tells the open screens (the chat store's listeners, on the main thread) that the state changed.
    fun publishState() {
        ChatStore.mainHandler.post(DispatchTask(3))
    }

    // Sends what waited for the socket: an accepted answer, an outgoing call and the pending chats.
    fun flushPending() {
        sendAnswer()
        sendCall()
        resendPendingChats()
    }

    // Lets go of the ring, the call and the hub socket before the service stops for good (the
    // device's registration is gone), and drops the lock-screen quick dial with it.
    fun releaseResources() {
        stopRinging()
        callCoordinator?.teardown()
        socket?.stop()
        CallHelper.updateQuickDialNotification(this)
    }

    /**
     * Ignores a ring with the id already ringing and any ring while an incoming call is set;
     * otherwise it starts sound, vibration, the id-2 notification and the Telecom call, logs
     * reasons the ring may go unnoticed, and arms the follow-up and timeout tasks.
     */
    fun startRinging(callId: String, fromName: String, mode: String?) {
        if (callId == ringingCallId) {
            EventLog.log(this, "같은 통화 중복 도착 -> 무시: " + callId)
            return
        }
        if (incomingCallId != null) {
            EventLog.log(this, "통화 중에 도착한 벨 -> 무시: " + callId)
            return
        }
        ringingCallId = callId
        peerName = fromName
        // CallHelper holds a single ringtone and vibrator, so leftovers from an earlier ring are
        // stopped before they are replaced.
        runCatching { CallHelper.ringtone?.stop() }
        CallHelper.ringtone = null
        runCatching { CallHelper.vibrator?.cancel() }
        CallHelper.vibrator = null
        // A failure is logged rather than thrown, so vibration and the notification still run.
        runCatching {
            // With no stored default ringtone URI, the system default for the ringtone type is
            // used.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
            val ringtone = RingtoneManager.getRingtone(
                this,
                uri ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            )
            if (ringtone != null) {
                ringtone.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                // Loops until stopRinging stops it.
                ringtone.isLooping = true
                ringtone.play()
            }
            CallHelper.ringtone = ringtone
        }.exceptionOrNull()?.let { EventLog.log(this, "벨소리 재생 실패: " + it.message) }
        runCatching {
            // From API 31 the vibrator comes from VibratorManager.
            val vibrator = if (Build.VERSION.SDK_INT >= 31) {
                getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                getSystemService(Vibrator::class.java)
            }
            CallHelper.vibrator = vibrator
            // The pattern is 0 ms delay, 700 ms on, 700 ms off; repeat index 0 repeats it until
            // cancel is called.
            vibrator?.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0L, 700L, 700L), 0),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            )
        }.exceptionOrNull()?.let { EventLog.log(this, "진동 실패: " + it.message) }
        val nm = getSystemService(NotificationManager::class.java)
        // Id 2 is the incoming-call notification; stopRinging and onCreate cancel the same id.
        nm.notify(2, CallHelper.buildIncomingCallNotification(this, callId, fromName))
        EventLog.log(this, "벨 울림 시작: " + callId + " (" + fromName + ")")
        telecomController?.placeCall(callId, fromName, true)

        // Collect reasons the ring may not be seen or heard
        val problems = ArrayList<String>()
        val sdk = Build.VERSION.SDK_INT
        // These checks only feed the log line below; the ring goes ahead whatever they find.
        if (sdk >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            problems.add("알림 권한 없음")
        }
        // Reports a missing channel, a channel turned off, or importance below high, with the
        // number in the log.
        val channel = nm.getNotificationChannel("incoming_call_v2")
        if (channel == null) {
            problems.add("수신 채널 없음")
        } else if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
            problems.add("수신 채널 꺼짐")
        } else if (channel.importance < NotificationManager.IMPORTANCE_HIGH) {
            problems.add("수신 채널 중요도 낮음(" + channel.importance + ")")
        }
        if (sdk >= 34 && !nm.canUseFullScreenIntent()) {
            problems.add("전체화면 인텐트 불가")
        }
        val filter = nm.currentInterruptionFilter
        // Any filter other than ALL or UNKNOWN counts as do-not-disturb, which is a problem only
        // if the channel cannot bypass it.
        if (filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
            && (channel == null || !channel.canBypassDnd())
        ) {
            problems.add("방해금지 중이고 우회 불가")
        }
        val audio = getSystemService(AudioManager::class.java)
        if (audio.ringerMode == AudioManager.RINGER_MODE_SILENT) {
            problems.add("무음 모드")
        }
        if (audio.getStreamVolume(AudioManager.STREAM_RING) == 0) {
            problems.add("벨 볼륨 0")
        }
        if (problems.isEmpty()) {
            EventLog.log(this, "벨 조건 정상: " + callId)
        } else {
            EventLog.log(this, "!! 벨 조건 문제: " + callId + " — " + problems.joinToString(", "))
        }
        IncomingCallActivity.currentCallId = null

        // Follow-up for this call id four seconds later on the main handler.
        mainHandler.postDelayed(StandbyCallbackTask(this, callId, 2), 4000L)

        // Clears the previous ring's timeout before arming a 50-second one for this id.
        ringTimeoutHandler.removeCallbacksAndMessages(null)
        ringTimeoutHandler.postDelayed(StandbyCallbackTask(this, callId, 3), 50000L)
    }

    /**
     * Local cleanup runs even when the socket is missing or the hang-up could not be sent.
     */
    fun hangUp(callId: String) {
        val s = socket
        if (s == null || !s.sendHangup(callId)) {
            EventLog.log(this, "!! 종료를 허브에 못 보냄 (소켓 없음): " + callId)
        }
        endCall(callId)
    }

    /**
     * Repeats are ignored (the id is already accepted or is already the incoming call). A local
     * accept also answers the Telecom call; a remote one only records the accept.
     */
    fun acceptCall(callId: String, remote: Boolean) {
        if (acceptedCallId == callId || incomingCallId == callId) return
        EventLog.log(this, "수락: " + callId + (if (remote) " (원격)" else ""))
        // Starts the 60-second window checked by stopIfIdle.
        callStartedAt = System.currentTimeMillis()
        acceptedCallId = callId
        acceptSent = false
        if (!remote) {
            val telecom = telecomController
            if (telecom != null) {
                // Set before stopRinging runs below, because stopRinging ends any Telecom call
                // that has not been answered.
                telecom.answered = true
                val control = telecom.activeCall
                if (control == null) {
                    EventLog.log(telecom.appContext, "!! Telecom 수락 못 함: 통화 제어가 없음")
                } else {
                    // The answer runs in the Telecom call's coroutine scope, so it finishes after
                    // this method returns.
                    control.launch { control.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL) }
                }
            }
        }
        stopRinging()
        sendAnswer()
        // With no send yet, the answer stays pending for flushPending, and the socket is started
        // if the device is registered.
        if (!acceptSent) {
            EventLog.log(this, "수락 대기: 허브 연결을 기다리는 중")
            if (CallHelper.isRegistered(this)) {
                socket?.start()
            }
        }

        // Follow-up for this call id after 20 seconds.
        mainHandler.postDelayed(StandbyCallbackTask(this, callId, 1), 20000L)
    }

    /**
     * Reloads the store and copies the pending messages while holding the ChatStore lock, then
     * sends them outside it; send results are ignored and nothing here clears their pending flag.
     */
    fun resendPendingChats() {
        val pending = ArrayList<ChatMessage>()
        synchronized(ChatStore) {
            ChatStore.load(this)
            for (message in ChatStore.messages) {
                if (message.pending) {
                    pending.add(message)
                }
            }
        }
        for (message in pending) {
            socket?.send(
                JSONObject().put("type", "chatSend").put("toMemberId", message.peer)
                    .put("kind", message.kind).put("body", message.body).put("clientMsgId", message.clientMsgId)
            )
        }
    }

    /**
     * Example: set at 10,000 ms, it expires at 18,000 ms, and after that the snapshot's notice is
     * empty.
     */
    fun setStatusText(text: String) {
        statusText = text
        statusExpiresAt = System.currentTimeMillis() + 8000L
    }

    /**
     * Clears the timeout, the ring id, sound, vibration and notification 2, and ends the Telecom
     * call only if it was never answered. The final stopIfIdle may stop the service.
     */
    fun stopRinging() {
        ringTimeoutHandler.removeCallbacksAndMessages(null)
        ringingCallId = null
        runCatching { CallHelper.ringtone?.stop() }
        CallHelper.ringtone = null
        runCatching { CallHelper.vibrator?.cancel() }
        CallHelper.vibrator = null
        getSystemService(NotificationManager::class.java).cancel(2)
        val telecom = telecomController
        if (telecom != null && telecom.hasCall && !telecom.answered) {
            telecom.endCall("벨이 멎음")
        }
        stopIfIdle()
    }

    fun showStandbyNotification(status: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12, and FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        val open = PendingIntent.getActivity(
            this,
            0,
            CallHelper.createHomeIntent(this, ""),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n: Notification = Notification.Builder(this, "standby")
            .setContentTitle("만두롱롱").setContentText(status)
            .setSmallIcon(R.drawable.ic_stat_call).setOngoing(true).setShowWhen(false)
            .setContentIntent(open).build()
        // Id 1 is the foreground notification from onCreate, so this replaces its text in place.
        nm.notify(1, n)
    }

    /**
     * The service cannot be bound; all control comes through intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Calls startForeground first, as startForegroundService requires, then takes the wake lock,
     * clears any leftover ring notification, and builds Telecom, the hub socket and the WebRTC
     * call over that socket.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        startedAt = System.currentTimeMillis()
        // From API 34 the foreground service type must be given.
        if (Build.VERSION.SDK_INT >= 34) startForeground(
            1, Notification.Builder(this, "standby")
                .setContentTitle("만두롱롱").setContentText("연결 중…")
                .setSmallIcon(R.drawable.ic_stat_call).setOngoing(true).setShowWhen(false)
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        CallHelper.createHomeIntent(this, ""),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                ).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        )
        else startForeground(
            1, Notification.Builder(this, "standby")
                .setContentTitle("만두롱롱").setContentText("연결 중…")
                .setSmallIcon(R.drawable.ic_stat_call).setOngoing(true).setShowWhen(false)
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        CallHelper.createHomeIntent(this, ""),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                ).build()
        )
        val pm = getSystemService(PowerManager::class.java)
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myhome-phone:standby")
        // Acquired without a timeout; onDestroy releases it.
        runCatching { wl.acquire() }
        wakeLock = wl
        EventLog.log(this, "=== StandbyService 시작 ===")


        getSystemService(NotificationManager::class.java).cancel(2)
        telecomController = TelecomCallManager(this, this)
        val hub: HubSocketClient = HubSocketClient(this, this)
        callCoordinator = WebRtcCall(this, hub, this)
        // Started before it is stored in socket.
        hub.start()
        socket = hub
        val connectivityManager =
            getSystemService(ConnectivityManager::class.java)
        if (connectivityManager != null) {
            val cb = NetworkChangeCallback(this)
            runCatching { connectivityManager.registerDefaultNetworkCallback(cb) }
            networkCallback = cb
        }
        CallHelper.updateQuickDialNotification(this)
        if (CallHelper.isRegistered(this)) {
            val appContext = applicationContext
            // Age of the stored ICE server time. Outside 0 to 1,800,000 ms (30 minutes) it is
            // refreshed on a background thread; a missing value (0) or a future time (negative
            // age) also refreshes. Example: stored 40 minutes ago gives 2,400,000 ms, so it
            // refreshes.
            val age = System.currentTimeMillis() - appContext.applicationContext
                .getSharedPreferences("myhome-phone", 0).getLong("iceServersAt", 0L)
            if (age !in 0L..1800000L) {
                thread(name = "ice-refresh") { ServiceAction(appContext, 2).invoke() }
            }
        }
    }

    override fun onDestroy() {
        // Queued tasks are dropped first, so none runs against the destroyed service.
        mainHandler.removeCallbacksAndMessages(null)
        webHandler.removeCallbacksAndMessages(null)
        ringTimeoutHandler.removeCallbacksAndMessages(null)
        val cb = networkCallback
        if (cb != null) {
            runCatching {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
            }
        }
        EventLog.log(this, "=== StandbyService 종료 ===")
        val telecom = telecomController
        if (telecom != null) {
            telecom.release()
            telecom.scope.cancel()
        }
        // Cleared before stopRinging below, so that call finds no Telecom call to end.
        telecomController = null
        callCoordinator?.teardown()
        stopRinging()
        socket?.stop()
        socket = null
        runCatching { wakeLock?.release() }
        wakeLock = null
        // After this, currentCallSnapshot returns null.
        instance = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent; the service keeps running and does nothing
        // else.
        if (intent == null) return START_STICKY
        val action = intent.action ?: return START_STICKY
        when (action) {
            "com.elvevex.myhomephone.RELEASE_SOCKET" -> {
                // Logs only on the change to true; the service's own socket is stopped so the page
                // holds the connection.
                if (!webConnected) EventLog.log(this, "WebView 에 소켓 양보")
                webConnected = true
                System.currentTimeMillis()
                socket?.stop()
                showStandbyNotification("화면에서 사용 중")
            }

            "com.elvevex.myhomephone.RECLAIM_SOCKET" -> {
                // Leaving the screen stops the socket as well; stopRinging then runs stopIfIdle,
                // which may end the service.
                EventLog.log(this, "푸시 모드: 화면을 벗어나 소켓 유지 안 함")
                webConnected = false
                socket?.stop()
                stopRinging()
            }

            "com.elvevex.myhomephone.WEB_ALIVE" -> {
                System.currentTimeMillis()
                // A missing extra counts as connected, so only an explicit false report takes this
                // path.
                val connected = intent.getBooleanExtra("webConnected", true)
                if (!connected) {
                    webHandler.removeCallbacksAndMessages(null)
                    if (webConnected) {
                        EventLog.log(this, "소켓 회수: 페이지가 소켓 끊김을 보고")
                        webConnected = false
                        stopRinging()
                        if (callInProgress) {
                            callInProgress = false
                            telecomController?.endCall("소켓 회수")
                        }
                        stopService(Intent(this, CallService::class.java))
                        // The early return skips nothing, because the method returns START_STICKY
                        // below in any case.
                        if (CallHelper.isRegistered(this)) {
                            val s = socket
                            if (s != null) {
                                s.start()
                                return START_STICKY
                            }
                        }
                    }
                }
            }

            "com.elvevex.myhomephone.PUSH_RING" -> {
                val callId = intent.getStringExtra("callId") ?: ""
                val fromName = intent.getStringExtra("fromName") ?: "전화"
                // Blank ids and the id already ringing are ignored, but the socket is still
                // started below if the device is registered.
                if (!callId.isBlank() && callId != ringingCallId) {
                    EventLog.log(this, "푸시로 벨: " + callId + " (" + fromName + ")")
                    startRinging(callId, fromName, "")
                }
                if (CallHelper.isRegistered(this)) {
                    val s = socket
                    if (s != null) s.start()
                }
            }

            "com.elvevex.myhomephone.PUSH_TOKEN" -> {
                val s = socket
                // Registration is re-sent only over a connected socket.
                if (s != null && s.connected) {
                    EventLog.log(this, "FCM 토큰 -> 허브 재등록")
                    s.sendRegister()
                }
            }

            "com.elvevex.myhomephone.ANSWER" -> {
                val id = intent.getStringExtra("callId") ?: ""
                // A blank id does nothing.
                if (!id.isBlank()) {
                    acceptCall(id, false)
                    return START_STICKY
                }
            }

            "com.elvevex.myhomephone.HANGUP" -> {
                val id = intent.getStringExtra("callId")
                // The target is the intent's non-blank id, then incomingCallId, then the active
                // call's id. Example: with no extra and incomingCallId set to c7, the hang-up goes
                // to c7.
                val target = id?.takeIf { !it.isBlank() }
                    ?: incomingCallId ?: activeCall?.callId
                if (target != null) socket?.sendHangup(target)
                // With no call id yet but an outgoing request already sent, the hang-up is only
                // marked.
                if (target == null && outgoingMemberId != null && callSent) hangupPending = true
                stopRinging()
                endCall(target)
            }

            "com.elvevex.myhomephone.DECLINE" -> {
                val callId = intent.getStringExtra("callId")
                EventLog.log(this, "거절: " + callId)
                if (callId != null) {
                    // A decline is sent only with an id; ringing stops either way.
                    socket?.send(JSONObject().put("type", "declineCall").put("callId", callId))
                }
                stopRinging()
            }

            "com.elvevex.myhomephone.WEB_RING" -> {
                val callId = intent.getStringExtra("callId") ?: ""
                val fromName = intent.getStringExtra("fromName") ?: "전화"
                // Same duplicate rule as PUSH_RING, but the socket is not started.
                if (!callId.isBlank() && callId != ringingCallId) {
                    EventLog.log(this, "[web] 벨 요청: " + callId + " (" + fromName + ")")
                    startRinging(callId, fromName, "")
                }
            }

            "com.elvevex.myhomephone.WEB_RING_STOP" -> {
                if (ringingCallId != null) EventLog.log(this, "[web] 벨 중지 요청")
                stopRinging()
            }

            "com.elvevex.myhomephone.SIMULATE_RING" -> {
                mainHandler.postDelayed(StandbyTask(this, 0), 55000L)
                EventLog.log(this, "로컬 벨 테스트")
                // The timestamp gives each test ring a fresh id, so the duplicate check never
                // drops it.
                startRinging("local-test-" + System.currentTimeMillis(), "벨 테스트", "home")
                return START_STICKY
            }

            "com.elvevex.myhomephone.PLACE_CALL" -> {
                val toMemberId = intent.getStringExtra("toMemberId") ?: ""
                if (!toMemberId.isBlank()) {
                    // Accepted only when idle: no outgoing request, no live call and nothing
                    // ringing.
                    if (outgoingMemberId == null && !callInProgress && ringingCallId == null) {
                        val member = members.firstOrNull { it.memberId == toMemberId }
                        peerName = if (member != null) {
                            member.name
                        } else {
                            // Falls back to the saved roster, and to an empty name if neither list
                            // has the member.
                            CallHelper.loadRoster(this)?.firstOrNull { it.memberId == toMemberId }?.name ?: ""
                        }
                        // Written as a field, so no expiry time is set.
                        statusText = ""
                        outgoingMemberId = toMemberId
                        callSent = false
                        callStartedAt = System.currentTimeMillis()
                        val appContext = applicationContext
                        // The toast is posted on MainLog's main handler.
                        MainLog.mainHandler.post {
                            Toast.makeText(appContext, "발신 탭", Toast.LENGTH_SHORT).show()
                        }
                        // If the socket is not connected, the request waits for flushPending and
                        // the socket is started when registered.
                        sendCall()
                        if (!callSent) {
                            EventLog.log(this, "발신 대기: 허브 연결을 기다리는 중 -> " + toMemberId)
                            if (CallHelper.isRegistered(this)) socket?.start()
                        }
                        // Follow-up for the callee's member id after 20 seconds.
                        mainHandler.postDelayed(
                            StandbyCallbackTask(
                                this,
                                toMemberId,
                                0
                            ), 20000L
                        )
                    } else EventLog.log(this, "발신 무시: 이미 통화가 진행 중")
                } else EventLog.log(this, "발신 취소: memberId 없음")
            }

            "com.elvevex.myhomephone.STOP" -> {
                EventLog.log(this, "대기 중지 요청")
                stopRinging()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // Not sticky, so the system does not restart the service after this stop.
                return START_NOT_STICKY
            }

            else -> {}
        }
        return START_STICKY
    }

    override fun onTaskRemoved(intent: Intent?) {
        // Only logs; the service keeps running after its task is removed.
        EventLog.log(this, "작업 목록에서 제거됨 (서비스는 유지)")
        super.onTaskRemoved(intent)
    }

    companion object {
        @Volatile
        @JvmField
        var instance: StandbyService? = null

        @Volatile
        @JvmField
        var keepAlive = false

        /**
         * Changed only inside the synchronized updateActiveCount.
         */
        var activeCount = 0

        // The decline action, as the incoming-call screen names it.
        const val ACTION_REJECT = "com.elvevex.myhomephone.DECLINE"

        // === start ===
        // 대기 서비스를 포그라운드 서비스로 시작한다.
        @JvmStatic
        fun start(context: Context): Unit = with(context) {
            // This action matches no branch in onStartCommand; onCreate makes the startForeground
            // call that startForegroundService requires.
            val intent = Intent(this, StandbyService::class.java).setAction("com.elvevex.myhomephone.START")
            startForegroundService(intent)
        }

        // === currentCallSnapshot ===
        // 대기 서비스의 연결·통화 상태를 한 번에 읽는다. 서비스가 없으면 null이다.
        @JvmStatic
        fun currentCallSnapshot(): CallSnapshot? {
            val service = StandbyService.instance ?: return null
            val connected = service.socket?.connected == true
            val connectedSince = service.socket?.connectedAt ?: 0L
            val connectCount = service.socket?.connectCount ?: 0
            val disconnectCount = service.socket?.disconnectCount ?: 0
            val lastEventAt = service.socket?.lastMessageAt ?: 0L
            val lastError = service.socket?.lastError ?: ""
            val fatalError = service.socket?.fatalError ?: ""
            // Null unless an outgoing request exists with no live call; then it is the active
            // call's id, or empty.
            val outgoingTarget = if (service.outgoingMemberId != null && !service.callInProgress) service.activeCall?.callId ?: "" else null
            val onSpeaker = service.telecomController?.endpointType == CallEndpointCompat.TYPE_SPEAKER
            // Counts as on unless an audio track exists and reports itself disabled.
            val micOn = service.callCoordinator?.audioTrack?.enabled() != false
            // 이 기기로 울리고 있는 호출만 고른다
            val ringing = service.ringingCallId
            // The ringing id if one exists, otherwise an empty string for a live call that was not
            // placed from here, otherwise null.
            val ringingCallId = if (ringing != null) ringing else if (service.callInProgress && service.outgoingMemberId == null) "" else null
            val peerName = service.peerName ?: ""
            val hasPendingAnswer = service.acceptedCallId != null
            val notice = if (System.currentTimeMillis() < service.statusExpiresAt) service.statusText else ""
            return CallSnapshot(
                connected, connectedSince, connectCount, disconnectCount, lastEventAt, lastError, fatalError,
                service.startedAt, if (service.callInProgress) service.incomingCallId ?: service.activeCall?.callId else null, outgoingTarget, service.outgoingMemberId ?: "", service.inCallSince,
                onSpeaker, micOn, ringingCallId, peerName, hasPendingAnswer, notice,
            )
        }

        // === updateActiveCount ===
        // 활성 수를 세고, 0이 되면 2초 뒤 대기 서비스에 알린다.
        @Synchronized
        fun updateActiveCount(active: Boolean) {
            // Example: at 2, an inactive report gives 1 and keepAlive stays true; at 0 it gives
            // -1, which is coerced to 0, so keepAlive turns false.
            val next = (StandbyService.activeCount + if (active) 1 else -1).coerceAtLeast(0)
            StandbyService.activeCount = next
            StandbyService.keepAlive = next > 0
            if (StandbyService.keepAlive) return
            val service = StandbyService.instance
            if (service != null) {
                // When the count reaches zero and the service exists, a task is posted two seconds
                // later on its main handler.
                service.mainHandler.postDelayed(StandbyTask(service, 3), 2000L)
            }
        }
    }
}
