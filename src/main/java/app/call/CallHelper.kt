/*
 * Collects shared call logic in one singleton: it reads registration values from the myhome-phone
 * preferences, holds a proximity wake lock during earpiece calls, builds the standby, incoming and
 * ongoing-call notifications, keeps the lock-screen quick-dial notification in step with the
 * stored roster, and fetches the push token and update info. State lives in the object's mutable
 * fields and in two preference files, myhome-phone and update. Callers set inCall and
 * proximityEnabled and then call updateProximityLock. createNotificationChannels must run before
 * the standby or incoming notifications are posted, because those builders only name their channel
 * IDs.
 */
package app.call

import android.app.Activity
import android.app.AlertDialog
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Vibrator
import android.view.View
import android.widget.RemoteViews

import com.google.firebase.messaging.FirebaseMessaging
import com.ksides.mandulonglong.R
import com.elvevex.myhomephone.CallService
import com.elvevex.myhomephone.CallTileService
import com.elvevex.myhomephone.HomeActivity
import com.elvevex.myhomephone.IncomingCallActivity
import com.elvevex.myhomephone.ReadyActivity
import com.elvevex.myhomephone.StandbyService

import org.json.JSONArray

import kotlin.concurrent.thread

object CallHelper {
    /**
     * Non-null exactly while this object holds the proximity lock; updateProximityLock compares it
     * with the wanted state to decide whether to acquire or release.
     */
    var proximityLock: PowerManager.WakeLock? = null
    /**
     * Together with proximityEnabled, decides whether the lock should be held; neither field acts
     * on its own until updateProximityLock runs.
     */
    @JvmField
    var inCall: Boolean = false
    @JvmField
    var proximityEnabled: Boolean = false
    /**
     * Receives the wanted state (inCall && proximityEnabled) on every updateProximityLock call,
     * even when acquiring the lock then fails.
     */
    var proximityCallback: ((Boolean) -> Unit)? = null

    var ringtone: Ringtone? = null
    var vibrator: Vibrator? = null

    // 잠금화면 빠른 전화 알림의 얼굴 슬롯
    val faceIds = intArrayOf(R.id.face0, R.id.face1, R.id.face2)

    fun getBaseUrl(): String {
        val raw =
            System.getProperty("myhome.baseUrl", "https://downloads.example")
                .trimEnd('/')
        return raw
    }

    @JvmStatic
    fun isRegistered(context: Context): Boolean {
        // deviceId + authToken 둘 다 있어야 등록 완료로 간주
        val hasId =
            !getDeviceId(context).isBlank()
        val hasAuth = !getAuthToken(context).isBlank()
        return hasId && hasAuth
    }

    /**
     * A missing key yields an empty string, never null, so isRegistered can test with isBlank
     * alone.
     */
    fun getDeviceId(context: Context): String {
        val deviceId =
            context.applicationContext
                .getSharedPreferences(
                    "myhome-phone",
                    Context.MODE_PRIVATE
                ).getString("deviceId", "") ?: ""
        return deviceId
    }

    fun getAuthToken(context: Context): String {
        val token =
            context.applicationContext
                .getSharedPreferences(
                    "myhome-phone",
                    Context.MODE_PRIVATE
                ).getString("token", "") ?: ""
        return token
    }

    /**
     * Stays empty until fetchFcmToken's asynchronous listener has stored a token.
     */
    fun getPushToken(context: Context): String {
        val token =
            context.applicationContext
                .getSharedPreferences(
                    "myhome-phone",
                    Context.MODE_PRIVATE
                ).getString("pushToken", "") ?: ""
        return token
    }

    @JvmStatic
    fun updateProximityLock(context: Context) {
        val shouldHold = inCall && proximityEnabled
        // 콜백에는 잠금 획득 여부와 무관하게 항상 현재 상태를 알림
        proximityCallback?.invoke(shouldHold)
        // Acts only when the wanted state differs from the held state, so repeated calls with
        // unchanged flags do nothing beyond the callback.
        if (shouldHold != (proximityLock?.isHeld == true)) {
            if (shouldHold) {
                val pm = context.getSystemService(PowerManager::class.java) ?: return
                runCatching {
                        @Suppress("DEPRECATION")
                        val lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "myhomephone:proximity")
                        // With reference counting off, one release frees the lock however many
                        // times it was acquired.
                        lock.setReferenceCounted(false)
                        // The one-hour timeout releases the lock automatically if the release path
                        // is never reached.
                        lock.acquire(60 * 60 * 1000L)
                        proximityLock = lock
                        EventLog.log(context, "근접 센서 화면 끄기 시작 (이어피스)")
                    }
                    .onFailure { EventLog.log(context, "근접 락 실패: ${it.message}") }
            } else {
                proximityLock?.let { lock ->
                    proximityLock = null
                    runCatching {
                            // This flag keeps the screen off until the sensor no longer reports a
                            // nearby object, so the screen does not light against the ear.
                            lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                            EventLog.log(context, "근접 센서 화면 끄기 해제")
                        }.onFailure {
                            EventLog.log(context, "근접 락 해제 실패: ${it.message}")
                        }
                }
            }
        }
    }

    @JvmStatic
    fun buildOngoingCallNotification(
        service: CallService,
        displayName: String,
        callId: String,
        showEndAction: Boolean,
    ): Notification {
        // contentIntent는 HomeActivity로 보내 사용자가 들어가 모니터링/중지할 수 있도록 한다.
        val contentIntent =
            PendingIntent.getActivity(
                service,
                0,
                createHomeIntent(service, callId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        val hangupPi =
            PendingIntent.getService(
                service,
                callId.hashCode(),
                Intent(service, StandbyService::class.java)
                    .setAction("com.elvevex.myhomephone.HANGUP")
                    .putExtra("callId", callId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        val builder =
            Notification
                .Builder(
                    service,
                    "standby"
                ).setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(displayName)
                .setContentText("통화 중")
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(contentIntent)
                .setUsesChronometer(true)
                .setWhen(System.currentTimeMillis())
        // On API 31 and later, CallStyle supplies the hang-up button itself; older versions get a
        // plain action instead. In both cases the button appears only when asked for and a callId
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && showEndAction && callId.isNotEmpty()) {
            val callerPerson = Person.Builder().setName(displayName).build()
            builder.setStyle(
                Notification.CallStyle.forOngoingCall(
                    callerPerson,
                    hangupPi,
                )
            )
        } else if (showEndAction && callId.isNotEmpty()) {
            builder.addAction(
                Notification.Action
                    .Builder(null, "종료", hangupPi)
                    .build()
            )
        }
        return builder.build()
    }

    fun createNotificationChannels(wrapper: ContextWrapper) {
        val nm = wrapper.getSystemService(NotificationManager::class.java)
        val standby =
            NotificationChannel(
                "standby",
                "대기 중",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "전화를 기다리는 중임을 알리는 상시 알림"
                setShowBadge(false)
            }
        nm.createNotificationChannel(standby)
        val incoming =
            NotificationChannel(
                "incoming_call_v2",
                "수신 전화",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "전화가 오면 울리는 벨"
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
                // Starts at once, vibrates 700 ms, pauses 700 ms.
                vibrationPattern = longArrayOf(0L, 700L, 700L)
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        nm.createNotificationChannel(incoming)
    }

    fun buildIncomingCallNotification(
        service: Service,
        callId: String,
        callerName: String,
    ): Notification {
        val callerPerson =
            Person
                .Builder()
                .setName(callerName)
                .setImportant(true)
                .build()

        // Base request code: the full-screen, answer and decline intents use hash, hash+1 and
        // hash+2. PendingIntent matching ignores extras, so a shared code would merge the answer
        // intent, which carries autoAnswerTap, into the full-screen one.
        val requestCode = callId.hashCode()

        val fullScreenPi =
            PendingIntent.getActivity(
                service,
                requestCode,
                createIncomingCallIntent(service, callId, callerName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        val answerPi =
            PendingIntent.getActivity(
                service,
                callId.hashCode() + 1,
                createIncomingCallIntent(
                    service,
                    callId,
                    callerName,
                ).putExtra("autoAnswerTap", true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        val declinePi =
            PendingIntent.getService(
                service,
                callId.hashCode() + 2,
                with(CallUiHelper) { service.declineIntent(callId) },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        val builder =
            Notification
                .Builder(
                    service,
                    "incoming_call_v2"
                ).setSmallIcon(R.drawable.ic_stat_call)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // CallStyle draws its own decline and answer buttons, so actions are added by hand
            // only below API 31.
            builder.setStyle(Notification.CallStyle.forIncomingCall(callerPerson, declinePi, answerPi))
        } else {
            builder.addAction(Notification.Action.Builder(null, "거절", declinePi).build())
            builder.addAction(Notification.Action.Builder(null, "받기", answerPi).build())
        }
        return builder
            .setContentTitle(callerName)
            .setContentText("전화가 왔어요")
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(fullScreenPi, true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setDeleteIntent(declinePi)
            .setOngoing(false)
            .setTimeoutAfter(50_000L)
            .build()
    }

    fun createIncomingCallIntent(service: Service, callId: String, callerName: String): Intent =
        Intent(service, IncomingCallActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("callId", callId)
            .putExtra("fromDisplayName", callerName)

    @JvmStatic
    fun createHomeIntent(context: Context, callId: String): Intent =
        Intent(context, HomeActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("callId", callId)

    @JvmStatic
    fun updateQuickDialNotification(context: Context) {
        val app = context.applicationContext
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        // 알림에는 명단 앞쪽 최대 3명만 표시
        val top = loadRoster(app).orEmpty().take(3)
        val enabled =
            app.applicationContext
                .getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                .getBoolean("lockDial", false)
        // Shown only when the parent-set lockDial flag is on, both registration values are
        // present, and the roster has at least one entry.
        if (enabled && isRegistered(app) && top.isNotEmpty()) {
            val channel =
                NotificationChannel(
                        "quick_dial",
                        "잠금화면에서 전화 걸기",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        description = "잠금을 풀지 않고 전화를 걸 수 있는 버튼"
                        setShowBadge(false)
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    }
            nm.createNotificationChannel(channel)

            val expanded = RemoteViews(app.packageName, R.layout.notification_quick_dial)
            // Icons are sized in dp: at density 2.0 the mascot is 34*2 = 68 px and each face is
            // 24*2 = 48 px.
            val density = app.resources.displayMetrics.density
            expanded.setImageViewBitmap(
                R.id.mascot,
                IconRenderer.renderGrid(IconRenderer.chickGrid, (34 * density).toInt(), emptyMap()),
            )
            // 명단보다 남는 얼굴 슬롯은 숨김
            for (index in 0 until 3) {
                val faceId = faceIds[index]
                // With a two-person roster, slots 0 and 1 get faces and slot 2 is hidden.
                if (index >= top.size) {
                    expanded.setViewVisibility(faceId, View.GONE)
                    continue
                }
                expanded.setViewVisibility(faceId, View.VISIBLE)
                // The face grid is chosen by the member's ID through IconRenderer.slotFor, not by
                // position in the roster.
                val grid = IconRenderer.animalGrids[IconRenderer.slotFor(top[index].memberId)]
                val gridSize = (24 * density).toInt()
                expanded.setImageViewBitmap(faceId, IconRenderer.renderGrid(grid, gridSize, emptyMap()))
            }
            // The names are put in the mascot's content description, so screen readers announce
            // whom the button calls.
            expanded.setContentDescription(
                R.id.mascot,
                "전화 걸기: ${top.joinToString(", ") { it.name }}",
            )
            val note =
                Notification
                    .Builder(
                        app,
                        "quick_dial"
                    ).setSmallIcon(R.drawable.ic_stat_call)
                    .setColor(0xFFFF9FB8.toInt())
                    .setStyle(Notification.DecoratedCustomViewStyle())
                    .setCustomContentView(expanded)
                    .setCustomBigContentView(expanded)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    // 터치 시 앱 첫 화면 열기
                    .setContentIntent(
                        PendingIntent.getActivity(
                            app,
                            100,
                            createHomeIntent(app, ""),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    ).build()
            // A failed notify is only logged; the cancels below still run.
            runCatching { nm.notify(40, note) }
                .onFailure { EventLog.log(app, "!! 잠금화면 전화 걸기 알림 실패: ${it.message}") }
            // 41, 42번 알림은 항상 제거
            for (extra in 1..2) {
                nm.cancel(40 + extra)
            }
        } else {
            // 꺼져 있거나 미등록/명단 없음: 40~42번 알림 모두 제거
            for (extra in 0..2) {
                nm.cancel(40 + extra)
            }
        }
    }

    fun loadRoster(context: Context): ArrayList<ChatEntry>? {
        val app = context.applicationContext
        // Returns null when no roster is stored or the stored text is not a JSON array, which
        // callers can tell apart from an empty roster.
        val raw = app.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE).getString("roster", null) ?: return null
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return null
        // Non-object elements and objects without a memberId are skipped: for
        // [{"memberId":"a"},{"name":"x"},5] only one entry is kept. Other missing fields become
        // empty strings.
        val entries = (0 until arr.length()).mapNotNullTo(ArrayList(), fun(i): ChatEntry? { val o = arr.optJSONObject(i) ?: return null
                    val memberId = o.optString("memberId")
                    if (memberId.isEmpty()) return null
                    return ChatEntry(
                        memberId,
                        o.optString("name"),
                        o.optString("photoKey"),
                        o.optString("nickname"),
                        o.optString("group"),
                    )})
        // 아이콘 렌더러에 현재 명단의 멤버 ID 순서를 전달
        IconRenderer.iconNames = entries.map { it.memberId }
        return entries
    }

    fun setLockDial(service: Service, enabled: Boolean) {
        val prefs = service.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
        // An unchanged value returns early, so there is no log line and no notification refresh.
        if (prefs.getBoolean("lockDial", false) == enabled) return
        service.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
            .edit().putBoolean("lockDial", enabled).apply()
        EventLog.log(service, "잠금화면에서 전화 걸기: ${if (enabled) "켬" else "끔"} (부모가 정함)")
        updateQuickDialNotification(service)
    }

    fun fetchFcmToken(context: Context) {
        val app = context.applicationContext
        runCatching {
            val messaging = FirebaseMessaging.getInstance()
            // The token arrives later on the listener, so pushToken may still be empty right after
            // this call returns; a failed task stores nothing and logs nothing.
            messaging.token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                if (token != null) {
                    app.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                        .edit().putString("pushToken", token).apply()
                }
            }
        }.onFailure {
            EventLog.log(app, "FCM 사용 불가: ${it.message}")
        }
    }

    private const val INSTALLER_PLAY = "com.android.vending" // Play 스토어 설치 프로그램

    @JvmStatic
    fun isPlayStoreInstall(context: Context): Boolean =
        runCatching {
            context.packageManager
                .getInstallSourceInfo(context.packageName)
                .installingPackageName == INSTALLER_PLAY
        }.getOrDefault(false)

    @JvmStatic
    fun isUpdatePending(context: Context): Boolean {
        val latest =
            context
                .getSharedPreferences("update", Context.MODE_PRIVATE)
                .getInt("latest", 0)
        // Play-store installs never report update info. Otherwise the stored latest must exceed
        // 13, and the default of 0 means it has never been fetched.
        return !isPlayStoreInstall(context) && latest > 13
    }

    @JvmStatic
    fun isLatestVersionKnown(context: Context): Boolean =
        context.getSharedPreferences("update", Context.MODE_PRIVATE).getInt("latest", 0) > 0

    @JvmStatic
    fun checkForUpdate(activity: Activity, force: Boolean, onChecked: () -> Unit) {
        val app = activity.applicationContext
        // Play-store installs return before any check, and onChecked is not invoked on this path.
        if (isPlayStoreInstall(app)) return
        val now = System.currentTimeMillis()
        val prefs = app.getSharedPreferences("update", Context.MODE_PRIVATE)
        // 강제 확인이 아니면 6시간에 한 번만 확인
        if (force || now - prefs.getLong("checkedAt", 0L) >= 6 * 60 * 60 * 1000L) {
            // The timestamp is saved before the fetch runs, so a failed fetch still waits out the
            // full interval.
            prefs.edit().putLong("checkedAt", now).apply()
            // The fetch runs on a new background thread, so onChecked should not assume it is on
            // the main thread.
            thread { BackgroundJob(6, app, onChecked).invoke() }
        }
    }

    fun openUpdateDownload(context: Context) {
        val prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE)
        val latest = prefs.getInt("latest", 0)
        EventLog.log(context, "업데이트 받기 누름: $latest")
        runCatching {
            // 서버가 알려 준 파일 이름이 있으면 그 파일, 없으면 버전 쿼리를 붙인 기본 APK
            val name = prefs.getString("file", "") ?: ""
            // A stored file name x.apk gives base/dl/x.apk. With no name and latest 14, it gives
            // base/dl/mandulonglong.apk?v=14.
            val url =
                if (name.isNotEmpty())
                    "${getBaseUrl()}/dl/$name"
                else
                    "${getBaseUrl()}/dl/mandulonglong.apk?v=$latest"
            // Any failure here, such as no app able to open the URL, is swallowed by runCatching
            // without a log entry.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    // 홈의 "메뉴": 다른 화면에서 열 수 없는 것들(전화 준비 확인, API 33 이상에서는 빠른 설정 타일 추가)을 고른다.
    @JvmStatic
    fun handleMenuClick(activity: HomeActivity) {
        val labels = arrayListOf("전화 준비 확인")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) labels.add("빠른 설정에 전화 타일 추가")
        AlertDialog.Builder(activity)
            .setItems(labels.toTypedArray()) { _, which ->
                if (which == 0) {
                    activity.startActivity(Intent(activity, ReadyActivity::class.java))
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // 결과는 기록만 한다.
                    activity.getSystemService(StatusBarManager::class.java)?.requestAddTileService(
                        ComponentName(activity, CallTileService::class.java),
                        activity.getString(R.string.app_name),
                        Icon.createWithResource(activity, R.drawable.ic_stat_call),
                        activity.mainExecutor,
                        CalendarResultConsumer(activity)::accept,
                    )
                }
            }
            .show()
    }
}
