/*
 * Shows an incoming call over the lock screen and sends the user's answer or decline to
 * StandbyService as a foreground-service intent that carries the callId. Both onCreate and
 * onNewIntent go through handleIntent, so a newer call intent reuses this screen and overwrites
 * callId, the views and the shared currentCallId. While the activity is started, ringEndCheck
 * stays posted on mainHandler, and onStop removes it. Answering also brings HomeActivity forward
 * with the same callId and closes this screen.
 */
package com.elvevex.myhomephone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import app.call.CallHelper
import app.call.EventLog
import app.call.FaceImageCache
import app.call.IconRenderer
import app.dispatch.ActivityRefreshTask

import com.ksides.mandulonglong.R


/**
 * Full-screen incoming-call view shown over the lock screen.
 */
class IncomingCallActivity : Activity() {

    @JvmField
    var callId = ""
    private var callerName = ""
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ringEndCheck = ActivityRefreshTask(this, 10)

    /** Posts the close check again on this screen's handler, so onPause still removes it. */
    fun postAgain(task: Runnable, delayMs: Long) = mainHandler.postDelayed(task, delayMs)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContentView(R.layout.activity_incoming_call)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Removing before posting leaves at most one pending check when onStart runs again.
        mainHandler.removeCallbacks(ringEndCheck)
        mainHandler.post(ringEndCheck)
    }

    override fun onStop() {
        mainHandler.removeCallbacks(ringEndCheck)
        super.onStop()
    }

    fun answerCall() {
        EventLog.log(this, "받기 탭: $callId")
        // The service gets the answer first, then HomeActivity is opened with CLEAR_TOP and
        // NEW_TASK and receives the same callId.
        val answerIntent = Intent(this, StandbyService::class.java).apply {
            action = "com.elvevex.myhomephone.ANSWER"
            putExtra("callId", callId)
        }
        startForegroundService(answerIntent)

        val homeIntent = Intent(this, HomeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("callId", callId)
        }
        startActivity(homeIntent)
        finish()
    }

    private fun handleIntent(intent: Intent) {
        // A missing extra gives an empty callId, which is still logged and forwarded.
        callId = intent.getStringExtra("callId") ?: ""
        // A missing extra falls back to a fixed placeholder label, which is then used for the
        // roster lookup.
        callerName = intent.getStringExtra("fromDisplayName") ?: "알 수 없음"

        findViewById<TextView>(R.id.caller).text = callerName

        val density = resources.displayMetrics.density
        // 128 dp in pixels, for example 256 px at density 2.0.
        val facePx = (128 * density).toInt()
        // 로스터에서 발신자 회원 찾기 → 실제 프로필 사진으로 얼굴 표시
        val roster = CallHelper.loadRoster(this)
        // The first roster entry whose name or display name matches wins, and a null roster or no
        // match leaves caller null.
        val caller = roster?.firstOrNull { it.name == callerName || it.displayName() == callerName }
        // ring grid icons
        val iconPx = (28 * density).toInt()
        val acceptView = findViewById<ImageView>(R.id.accept)
        acceptView.setImageBitmap(IconRenderer.renderGrid(IconRenderer.headGridVariants, iconPx,
            emptyMap()))
        val declineView = findViewById<ImageView>(R.id.decline)
        // The decline icon is six sevenths of the accept icon, for example 48 px when iconPx is
        // 56.
        declineView.setImageBitmap(IconRenderer.renderGrid(IconRenderer.bowGrid, iconPx * 6 / 7,
            emptyMap()))

        // 발신자 얼굴 — 실제 프로필 사진 (있으면).
        val avatar = findViewById<ImageView>(R.id.callerFace)
        avatar.setImageDrawable(FaceImageCache.getAvatarDrawable(
            this, callerName, caller?.photoKey ?: "", facePx, caller?.memberId ?: ""
        ))

        // bobbing animation on the face
        val card = avatar
        // Checked so a repeat handleIntent from onNewIntent does not restart the animation.
        if (card.animation == null) {
            // Moves the face up 10 dp and back again, taking 320 ms each way, with no end.
            val anim = TranslateAnimation(0f, 0f, 0f, -10 * card.resources.displayMetrics.density).apply {
                duration = 320; repeatMode = Animation.REVERSE; repeatCount = Animation.INFINITE
            }
            card.startAnimation(anim)
        }

        findViewById<ImageView>(R.id.accept).setOnClickListener { _ ->
            answerCall()
        }

        findViewById<ImageView>(R.id.decline).setOnClickListener { _ ->
            EventLog.log(this, "거절 탭: $callId")
            val declineIntent = Intent(this, StandbyService::class.java).apply {
                action = StandbyService.ACTION_REJECT
                putExtra("callId", callId)
            }
            startForegroundService(declineIntent)
            // Declining closes the screen without opening HomeActivity.
            finish()
        }

        currentCallId = callId
        callStartTime = System.currentTimeMillis()
        EventLog.log(this, "수신 화면 표시: $callId")

        // autoAnswerTap 으로 실행됐으면 즉시 자동 수신
        if (intent.getBooleanExtra("autoAnswerTap", false)) {
            answerCall()
        }
    }

    companion object {
        // 현재 표시 중인 수신 화면의 callId
        @JvmField
        @Volatile var currentCallId: String? = null
    }

    private var callStartTime = 0L
}
