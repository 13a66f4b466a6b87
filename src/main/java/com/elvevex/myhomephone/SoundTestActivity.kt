package com.elvevex.myhomephone

import android.app.Activity
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.call.AudioStateUtil
import app.call.CallLabelMapper
import app.call.EventLog
import app.call.MainLog
import app.call.SoundTestClickListener
import app.call.TestEvent
import app.call.ViewClickListener
import app.dispatch.ActivityRefreshTask
import com.ksides.mandulonglong.R

/**
 * Test screen for the ringback, connected and ended sounds used on real calls.
 *
 * Results are written to the event log.
 */
class SoundTestActivity : Activity() {

    companion object {
        /** Stream selected when the screen opens: 0 = STREAM_VOICE_CALL. */
        const val INITIAL_STREAM = 0
    }

    /** The currently selected stream. */
    var selectedStream = INITIAL_STREAM

    /** Whether the ringback is currently playing for this test page. */
    var ringbackPlaying = false

    /** Row holding the stream choice buttons at the top of the page. */
    lateinit var streamRow: LinearLayout

    /** Volume alarm text view in the screen. */
    lateinit var volumeAlarm: TextView

    /** Ringback tone ("play repeatedly") button in the screen. */
    lateinit var ringback: Button

    /** "Currently playing" text view in the screen. */
    lateinit var played: TextView

    /** "This condition" text view in the screen. */
    lateinit var conditions: TextView

    /** Text view telling whether the result here carries over to a real call. */
    lateinit var transfer: TextView

    /** Live view of the current conditions. */
    lateinit var live: TextView

    /** Handler for the refresh task below. */
    val handler = Handler(Looper.getMainLooper())

    /** Refresh task posted while the screen is in the foreground. */
    val refreshTask = ActivityRefreshTask(this, 12)

    /** This is when the stream is selected by clicking on the button in the screen. */
    /* package-private */ fun selectStream(stream: Int) {
        /* Switching streams silences any repeating ringback, the stream
         * just changed from under it. */
        stopRingback("스트림을 바꿔서")
        // The ringback stops before the new stream is stored, so the toast fires while the old
        // stream is still recorded.
        selectedStream = stream

        /* Right here we update the stream choice buttons at the top of the screen. */
        for (i in 0 until streamRow.childCount) {
            // Child i is read as the button for streamTypes[i]. This holds only while streamRow
            // holds exactly the buttons added in onCreate, in the same order.
            val button = streamRow.getChildAt(i) as Button

            val selected = AudioStateUtil.streamTypes[i] == stream  /* is this the selected stream? */
            button.text =
                (if (selected) "● " else "") + AudioStateUtil.streamLabel(
                    AudioStateUtil.streamTypes[i]
                )
            button.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }

        refreshViews()
    }

    /** Refreshes the volume warning and the live conditions. */
    fun refreshViews() {
        val info = AudioStateUtil.readAudioState(this, selectedStream)

        /* Do this here since it changes every now and then. */
        val warning = when {
            // This combined case must come before the muted and zero-volume cases, or one of them
            // would match first.
            info.muted && info.volume == 0 ->
                "이 스트림은 음량 0이고 음소거입니다 — 무엇을 재생해도 안 들립니다"

            info.muted ->
                "이 스트림은 음소거입니다 — 무엇을 재생해도 안 들립니다"

            info.volume == 0 ->
                "이 스트림은 음량이 0입니다 — 무엇을 재생해도 안 들립니다"

            else -> null
        }

        /* Show "volume is off" warning if volume button is off for whatever reason. */
        volumeAlarm.isVisible = warning != null
        if (warning != null) {
            // Text is set only when a warning exists. When there is none, the view is hidden, so
            // any stale text stays unseen.
            volumeAlarm.text = "$warning\n옆면 볼륨 버튼을 이 화면에서 눌러 올린 뒤 다시 시도하세요 " +
                    "(${AudioStateUtil.streamLabel(selectedStream)} 볼륨이 올라갑니다)."
            volumeAlarm.gravity = Gravity.START
        }

        /* A real call that is ringing or active stops the test ringback. */
        val inCall = run {
            // A null snapshot counts as no call.
            val status = StandbyService.currentCallSnapshot()
            status?.ringingCallId != null || status?.activeCallId != null
        }
        // Runs on every refresh. stopRingback returns at once when nothing is playing, so the
        // toast appears only once per stop.
        if (inCall) stopRingback("통화가 시작됨")

        live.text =
            "지금 조건\n${info.toDisplayRows().joinToString("\n", transform = CallLabelMapper(3))}" +
                    if (inCall) "\n\n통화 중이라 시험 소리를 멈췄습니다. 통화가 우선입니다." else ""
    }

    /** Shows what was played and under which conditions. */
    /* package-private */ fun showResult(sound: TestEvent) {
        val info = AudioStateUtil.readAudioState(this, selectedStream)

        played.text = "재생함: ${sound.sound}"
        conditions.text = info.toDisplayRows().joinToString("\n", transform = CallLabelMapper(4))

        // True in MODE_IN_CALL (2) or MODE_IN_COMMUNICATION (3). If it equals sound.playsInCallMode, this
        // test ran in the same mode class as the real sound. Otherwise the message names which
        // side is in call mode.
        val inCallMode = (info.audioMode == AudioManager.MODE_IN_CALL) || (info.audioMode == AudioManager.MODE_IN_COMMUNICATION);
        transfer.text = if(inCallMode == sound.playsInCallMode) {
            "실제 통화의 ${sound.sound}도 이 조건입니다. 여기서 들은 결과가 그대로 갑니다."
        } else if(sound.playsInCallMode) {
            "⚠ 실제 통화의 ${sound.sound}은 통화 모드(2/3)에서 납니다. 여기서 잘 들려도 통화에서 들린다는 뜻은 아닙니다."
        } else {
            "⚠ 지금 통화 모드입니다. 실제 ${sound.sound}은 통화 모드 밖에서 나므로 이 결과는 실제와 다릅니다."
        }

        // Only the connected and ended sounds are logged here. The ringback is not.
        if(sound != TestEvent.RINGBACK) {
            EventLog.log(
                this, "소리 시험: ${sound.sound} — ${info.describe()}"
            )
        }

        refreshViews()
    }

    // -------------------------------------------------------------------
    // Sounds. The ringback sound has a repeating variant. Bite me.
    // -------------------------------------------------------------------

    /** Ends the repeating ringback state, if it is on, and shows why. */
    fun stopRingback(why: String) {
        // Guard makes repeated calls harmless: state, label and toast change only on a real
        // transition.
        if (!ringbackPlaying) return
        ringbackPlaying = false
        ringback.text = "발신음 재생 (반복)"

        MainLog.stopTone(this, "소리 시험: " + why)
    }

    // -------------------------------------------------------------------
    // Lifecycle. These three create the screen, put it in the background, put it on foreground.
    // -------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The views must be bound before selectStream runs, because lateinit fields throw if read
        // unset.
        setContentView(R.layout.activity_sound_test)

        streamRow = findViewById(R.id.streams)
        volumeAlarm = findViewById(R.id.volumeAlarm)
        ringback = findViewById(R.id.ringback)
        played = findViewById(R.id.played)
        conditions = findViewById(R.id.conditions)
        transfer = findViewById(R.id.transfer)
        live = findViewById(R.id.live)

        /* Build the stream choice buttons at the top of the screen, which are added to the current stream row. */
        for (stream in AudioStateUtil.streamTypes) {
            val button = Button(this).apply {
                text = AudioStateUtil.streamLabel(stream)
                textSize = 15f
                // Zero width with weight 1 gives every stream button an equal share of the row.
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )

                /* Clicking on a stream button selects that stream. */
                setOnClickListener { selectStream(stream) }
            }

            // Added in streamTypes order, which selectStream depends on.
            streamRow.addView(button)
        }

        /* Wire up events for sound sample play buttons. */
        ringback.setOnClickListener(SoundTestClickListener(this, 0))
        findViewById<Button>(R.id.connected).setOnClickListener(SoundTestClickListener(this, 1))
        findViewById<Button>(R.id.ended).setOnClickListener(SoundTestClickListener(this, 2))
        // Sets the initial labels and the first refresh. No toast appears, because ringbackPlaying
        // is still false.
        selectStream(selectedStream)

        EventLog.log(this, "소리 시험 화면 열림")
    }

    override fun onPause() {
        super.onPause()
        // A null token clears everything this handler has queued, including refreshTask, so
        // nothing refreshes while paused. onResume posts it again.
        handler.removeCallbacksAndMessages(null)
        stopRingback("화면을 벗어남")
    }

    override fun onResume() {
        super.onResume()
        handler.post(refreshTask)
    }

} // class SoundTestActivity
