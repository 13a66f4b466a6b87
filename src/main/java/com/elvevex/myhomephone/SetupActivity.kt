/*
 * Shows a diagnostic screen with this device's identity, a pass/fail checklist, the standby
 * service's status and the recent event log. onCreate binds the views and gives each button its
 * own index in SetupClickListener. onResume creates the notification channels and then posts
 * refreshTask to the main-thread handler. postAgain lets the task be queued again on that same
 * handler, so the removeCallbacks in onPause cancels any pending refresh while the screen is not
 * visible. refresh rebuilds every section from scratch each time it runs, reading shared
 * preferences, system services, StandbyService's snapshot and EventLog.
 */
package com.elvevex.myhomephone

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.dispatch.ActivityRefreshTask
import com.ksides.mandulonglong.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.call.CallHelper
import app.call.EventLog
import app.call.SetupClickListener

class SetupActivity : Activity() {

  /**
   * Bound to the main looper, so refresh touches views on the UI thread; every post must go
   * through this handler for onPause to cancel it.
   */
  private val handler = Handler(Looper.getMainLooper())

  /** Posts the refresh task again on this screen's handler, so onPause still removes it. */
  fun postAgain(task: Runnable, delayMs: Long) = handler.postDelayed(task, delayMs)

  private lateinit var identity: TextView
  /**
   * Left non-private, unlike identity and logView, so code outside this class can reach them;
   * onCreate assigns them before any refresh is posted.
   */
  lateinit var status: TextView
  lateinit var checklist: TextView
  private lateinit var logView: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setup)

    identity = findViewById(R.id.identity)
    status = findViewById(R.id.status)
    checklist = findViewById(R.id.checklist)
    logView = findViewById(R.id.log)

    findViewById<Button>(R.id.testRing).setOnClickListener(SetupClickListener(this, 0))
    findViewById<Button>(R.id.soundTest).setOnClickListener(SetupClickListener(this, 1))
    // 모드 전환 버튼은 쓰지 않으므로 숨긴다.
    findViewById<Button>(R.id.toggleMode).visibility = View.GONE
    findViewById<Button>(R.id.restartStandby).setOnClickListener(SetupClickListener(this, 2))
    findViewById<Button>(R.id.shareLog).setOnClickListener(SetupClickListener(this, 3))
    findViewById<Button>(R.id.clearLog).setOnClickListener(SetupClickListener(this, 4))
    findViewById<Button>(R.id.fixNotifications).setOnClickListener(SetupClickListener(this, 5))
    findViewById<Button>(R.id.fixMicrophone).setOnClickListener(SetupClickListener(this, 6))
    findViewById<Button>(R.id.fixBattery).setOnClickListener(SetupClickListener(this, 7))
    findViewById<Button>(R.id.fixFullScreen).setOnClickListener(SetupClickListener(this, 8))
    findViewById<Button>(R.id.fixDnd).setOnClickListener(SetupClickListener(this, 9))
  }

  override fun onResume() {
    super.onResume()
    // Runs before the refresh is posted, so the channel importance check in refresh can see any
    // channel created here.
    CallHelper.createNotificationChannels(this)
    handler.post(refreshTask)
  }

  override fun onPause() {
    // Pending refreshes are removed first, so none runs after the activity is paused.
    handler.removeCallbacks(refreshTask)
    super.onPause()
  }

  // 화면 내용을 다시 채우는 작업
  private val refreshTask = ActivityRefreshTask(this, 11)

  /** 식별 정보, 점검 항목, 대기 서비스 상태, 최근 로그를 화면에 채운다. */
  fun refresh() {
    val nm = getSystemService(NotificationManager::class.java)
    val pm = getSystemService(PowerManager::class.java)

    // 1. 내 정보
    val hostInfo = "허브: ${CallHelper.getBaseUrl()}" + '\n' +
      "대기 방식: push" +
      (if (!CallHelper.getPushToken(this).isBlank()) " (푸시 토큰 있음)" else " (푸시 토큰 없음)") + '\n' +
      "deviceId: ${CallHelper.getDeviceId(this).let { if (it.isBlank()) "(미등록)" else it }}" + '\n' +
      "memberId: ${
        applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
          .getString("memberId", "").orEmpty().let { if (it.isBlank()) "(미등록)" else it }
      }"
    identity.text = hostInfo

    // 2. 점검 항목
    val channel = nm.getNotificationChannel("incoming_call_v2")
    // Each entry pairs a label with a pass flag. The notification-permission check passes
    // automatically below API 33, and the full-screen check passes below 34. The channel entry
    // passes only if incoming_call_v2 exists with importance at least IMPORTANCE_HIGH; for
    // example, importance 3 shows [X] with (현재 3).
    val checks = arrayOf(
      "알림 권한 (POST_NOTIFICATIONS)" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED),
      "마이크 권한 (RECORD_AUDIO)" to (
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
      ),
      "배터리 최적화 예외" to pm.isIgnoringBatteryOptimizations(getPackageName()),
      "전체화면 인텐트" to (Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent()),
      "방해금지 접근" to nm.isNotificationPolicyAccessGranted,
      "수신 채널 중요도 HIGH" + (channel?.let { " (현재 ${it.importance})" } ?: " (채널 없음)") to (
        channel != null && channel.importance >= NotificationManager.IMPORTANCE_HIGH
      ),
      "기기 등록됨 (토큰 보유)" to CallHelper.isRegistered(this),
    )
    val cl = StringBuilder()
    var shown = 0
    // Appends one line per check in array order; the trimEnd below drops the final newline.
    while (shown < checks.size) {
      val (label, ok) = checks[shown]
      cl.append(checkMark(ok)).append(" ").append(label).append('\n')
      shown++
    }
    checklist.text = cl.toString().trimEnd('\n')

    // 3. 대기 서비스 상태
    val call = StandbyService.currentCallSnapshot()
    // A null snapshot means the service is not running. A non-blank fatalError takes priority over
    // all connection details. The 연결 유지 line appears only while connected.
    status.text = when {
      call == null -> "대기 서비스: 실행 중 아님"
      call.fatalError.isNotBlank() -> "대기 서비스: 중단됨" + "\n\n" +
        "  ${call.fatalError}"
      else -> "대기 서비스: 실행 중" + '\n' +
        "  서비스 기동: ${formatTime(call.serviceStartedAtMs)} " +
        "(${elapsedSince(call.serviceStartedAtMs)})" + '\n' +
        "  WebSocket: " + (if (call.connected) "연결됨" else "끊김") + '\n' +
        (if (call.connected)
          "  연결 유지: ${elapsedSince(call.connectedSinceMs)}" + '\n' else "") +
        "  연결 ${call.connectCount}회 / 끊김 ${call.disconnectCount}회" + '\n' +
        "  마지막 수신: " +
        (if (call.lastEventAtMs == 0L) "없음"
         else "${formatTime(call.lastEventAtMs)} (${elapsedSince(call.lastEventAtMs)} 전)") + '\n' +
        "  벨 울리는 중: ${call.ringingCallId ?: "아니오"}" + '\n' +
        "  마지막 오류: ${call.lastError.takeIf { !it.isBlank() } ?: "없음"}"
    }

    // 4. 최근 이벤트 로그
    logView.text = EventLog.readRecentLog(this, 200)
  }

  companion object {
    private fun checkMark(ok: Boolean) = if (ok) "[O]" else "[X]"

    /**
     * A value of 0 means unset and prints "-"; Locale.US keeps the output the same whatever the
     * device locale.
     */
    private fun formatTime(ms: Long): String =
      if (ms == 0L) "-" else SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date(ms))

    /**
     * Keeps only the two largest units. Example: 3725 seconds gives 0 days, 1 hour and 2 minutes,
     * so it returns "1시간 2분" and drops the 5 seconds. A value of 0 prints "-".
     */
    private fun elapsedSince(ms: Long): String {
      if (ms == 0L) return "-"
      val sec = (System.currentTimeMillis() - ms) / 1000
      val days = sec / 86400
      val hours = (sec % 86400) / 3600
      val min = (sec % 3600) / 60
      val s = sec % 60
      return when {
        days > 0 -> "${days}일 ${hours}시간 ${min}분"
        hours > 0 -> "${hours}시간 ${min}분"
        min > 0 -> "${min}분 ${s}초"
        else -> "${s}초"
      }
    }
  }
}
