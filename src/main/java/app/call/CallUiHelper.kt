package app.call

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ksides.mandulonglong.R
import com.elvevex.myhomephone.HomeActivity
import com.elvevex.myhomephone.StandbyService

// === CallUiHelper ===
// 화면 조각 만들기, 대기 서비스 시작과 상태 읽기를 돕는 함수 모음이다.
object CallUiHelper {

    fun Context.createFieldContainer(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_input)
        setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        layoutParams = matchWidthParams().apply { topMargin = dpToPx(10) }
    }

    fun Context.createChip(label: String, danger: Boolean, action: () -> Unit): TextView = TextView(this).apply {
        text = label
        textSize = 14f
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(if (danger) R.color.call_red else R.color.accent_text))
        setBackgroundResource(R.drawable.bg_chip)
        minHeight = dpToPx(36)
        setPadding(dpToPx(14), 0, dpToPx(14), 0)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dpToPx(8) }
        isClickable = true
        setOnClickListener { action() }
    }

    fun Context.createRow(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = matchWidthParams().apply { topMargin = dpToPx(12) }
    }

    // 걸려 온 통화를 거절하도록 대기 서비스에 보낼 인텐트다.
    fun Context.declineIntent(callId: String): Intent =
        Intent(this, StandbyService::class.java).setAction("com.elvevex.myhomephone.DECLINE").putExtra("callId", callId)

    // === dpToPx ===
    fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    fun matchWidthParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    // === createTitleView ===
    // 굵은 제목 글자다.
    fun Context.createTitleView(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(R.color.ink))
        layoutParams = matchWidthParams().apply { topMargin = dpToPx(28) }
    }

    // === readWasHead ===
    // 서비스의 연결이 재연결 중이면 그 값을 따르고, 아니면 SharedPreferences에 저장된 값을 읽는다.
    fun HomeActivity.readWasHead(): Boolean {
        val socket = StandbyService.instance?.socket
        // While the socket is reconnecting, its paused flag takes precedence over the stored
        // "wasHead" value.
        if (socket != null && socket.reconnecting) return socket.paused
        return applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE).getBoolean("wasHead", false)
    }

    fun Context.createBodyText(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 14f
        setLineSpacing(0f, 1.3f)
        setTextColor(getColor(R.color.ink_sub))
        layoutParams = matchWidthParams()
    }

    // === playTone ===
    // 짧은 효과음을 울리고 그 사실을 기록한다. 재생이 끝난 뒤 생성기를 놓아 준다.
    fun Context.playTone(toneType: Int, durationMs: Int, tag: String, stream: Int) {
        runCatching {
            val stone = ToneGenerator(stream, 70)
            stone.startTone(toneType, durationMs)
            EventLog.log(this@playTone, "통화음: $tag")
            // The generator is released 300 ms after the tone should end, so a 200 ms tone is
            // freed at 500 ms. A failure in creating or starting it is logged, not thrown.
            Handler(Looper.getMainLooper()).postDelayed({ stone.release() }, durationMs + 300L)
        }.exceptionOrNull()?.let { e ->
            EventLog.log(this@playTone, "통화음 실패 ($tag): ${e.message}")
        }
    }

    // 한 줄 입력을 받는 대화 상자다. 확인을 누르면 입력값을 onDone에 넘긴다.
    fun Activity.showInputDialog(
        title: String, message: String = "", hint: String = "", initial: String = "",
        allowEmpty: Boolean = false, positiveLabel: String = "확인", onDone: (String) -> Unit,
    ) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            this.hint = hint
            textSize = 17f
            setTextColor(getColor(R.color.ink))
            setHintTextColor(getColor(R.color.ink_faint))
            setBackgroundResource(R.drawable.bg_field)
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
            setText(initial)
            // This puts the cursor after the prefilled text.
            setSelection(initial.length)
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(8), dpToPx(24), 0)
            if (message.isNotEmpty()) addView(createBodyText(message).apply { setPadding(0, 0, 0, dpToPx(12)) })
            addView(input, matchWidthParams())
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(wrap)
            .setPositiveButton(positiveLabel) { _, _ ->
                val value = input.text.toString().trim()
                // Input is trimmed, so whitespace-only input counts as empty. Unless allowEmpty is
                // set, the dialog closes without calling onDone.
                if (value.isNotEmpty() || allowEmpty) onDone(value)
            }
            .setNegativeButton("취소", null)
            .show()
        input.requestFocus()
    }

    // === startStandbyService ===
    // 대기 서비스를 포그라운드 서비스로 시작한다.
    fun Context.startStandbyService() {
        val intent = Intent(this, StandbyService::class.java).setAction("com.elvevex.myhomephone.START")
        // On Android 8 and later, the started service must call startForeground soon after, or the
        // system stops it.
        startForegroundService(intent)
    }

    // === currentCallSnapshot ===
    // 대기 서비스의 연결·통화 상태를 한 번에 읽는다. 서비스가 없으면 null이다.
    fun currentCallSnapshot(): CallSnapshot? {
        // Without a running service instance there is no snapshot at all.
        val service = StandbyService.instance ?: return null
        val connected = service.socket?.connected == true
        val connectedSince = service.socket?.connectedSince ?: 0L
        val retryCount = service.socket?.retryCount ?: 0
        val failureCount = service.socket?.failureCount ?: 0
        val lastSuccessAt = service.socket?.lastSuccessAt ?: 0L
        val lastError = service.socket?.lastError ?: ""
        val serverLabel = service.socket?.serverLabel ?: ""
        val outgoingTarget = if (service.outgoing) service.outgoingTarget else null
        val callConnected = service.call?.state == 4
        // This reads true when there is no media or no local track. It is false only when the
        // track exists and is disabled.
        val micOn = service.media?.localAudioTrack?.enabled() != false
        // 이 기기로 울리고 있는 호출만 고른다
        val ringing = service.incoming?.takeIf {
            // A ringing call counts only when its target matches the deviceId stored in the
            // "myhome-phone" preferences.
            it.status == "ringing" && it.targetDeviceId == (service.applicationContext
                .getSharedPreferences("myhome-phone", Context.MODE_PRIVATE).getString("deviceId", "") ?: "")
        }
        // This holds the call id while a call rings on this device. It is an empty string when a
        // peer exists on a call that is not outgoing, and null otherwise.
        val ringingCallId = if (ringing != null) ringing.callId else if (service.peerName != null && !service.outgoing) "" else null
        val peerName = service.peerName ?: service.incoming?.callerName ?: ""
        val hasPendingAnswer = service.pendingAnswer != null
        // The notice is shown only until noticeUntil passes, and after that it is an empty string.
        val notice = if (System.currentTimeMillis() < service.noticeUntil) service.notice else ""
        return CallSnapshot(
            connected, connectedSince, retryCount, failureCount, lastSuccessAt, lastError, serverLabel,
            service.callStartedAt, service.activeCallId, outgoingTarget, service.callPeerId, service.lastCallAt,
            callConnected, micOn, ringingCallId, peerName, hasPendingAnswer, notice,
        )
    }

    // === updateActiveCount ===
    // 활성 수를 세고, 0이 되면 2초 뒤 대기 서비스에 알린다.
    @Synchronized
    fun updateActiveCount(active: Boolean) {
        // The count is clamped at zero, so an extra inactive call cannot push it negative.
        // Example: count 1 with active=false gives 0, keepAlive becomes false, and onInactive runs
        // 2000 ms later.
        val next = (StandbyService.restartCount + if (active) 1 else -1).coerceAtLeast(0)
        StandbyService.restartCount = next
        StandbyService.keepAlive = next > 0
        if (StandbyService.keepAlive) return
        val service = StandbyService.instance
        // With no service instance running, dropping to zero only resets the static count and
        // flag.
        if (service != null) {
            service.mainHandler.postDelayed({ service.onInactive() }, 2000L)
        }
    }
}
