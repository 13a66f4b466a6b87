/*
 * Builds small view pieces in code: cards, chips, button rows, section titles and body text. It
 * also provides a one-line input dialog, a short tone player, a decline intent for the standby
 * service and a reader for whether this device was the head. Every size is given in dp and turned
 * into pixels by dpToPx using the screen density. Builders share matchWidthParams for full-width
 * layout, and showInputDialog reuses createBodyText for its message.
 */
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

    /**
     * Vertical container stretched to full width, with 16dp padding on all sides and a 10dp gap
     * above. The caller adds its own children.
     */
    fun createCard(context: Context): LinearLayout = with(context) { LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_input)
        setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        layoutParams = matchWidthParams().apply { topMargin = dpToPx(10) }
    }
    }

    /**
     * The danger flag picks the red text color instead of the accent color. A click runs action
     * and ignores its return value. The 8dp end margin spaces chips placed side by side in a
     * button row.
     */
    fun createChip(context: Context, label: String, danger: Boolean, action: () -> Any?): TextView = with(context) { TextView(this).apply {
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
    }

    /**
     * Horizontal row meant to hold chips, set 12dp below the content before it.
     */
    fun createButtonRow(context: Context): LinearLayout = with(context) { LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = matchWidthParams().apply { topMargin = dpToPx(12) }
    }
    }

    // 걸려 온 통화를 거절하도록 대기 서비스에 보낼 인텐트다.
    @JvmStatic
    fun Context.declineIntent(callId: String): Intent =
        Intent(this, StandbyService::class.java).setAction("com.elvevex.myhomephone.DECLINE").putExtra("callId", callId)

    // === dpToPx ===
    fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Returns a new params object on each call, so callers can set margins on it without changing
     * any other view's layout.
     */
    fun matchWidthParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    // === createSectionTitle ===
    // 굵은 제목 글자다.
    fun createSectionTitle(context: Context, text: String): TextView = with(context) { TextView(this).apply {
        // Inside apply, plain text would mean the parameter, so this.text is needed to set the
        // TextView's property.
        this.text = text
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(R.color.ink))
        layoutParams = matchWidthParams().apply { topMargin = dpToPx(28) }
    }
    }

    // === readWasHead ===
    // 서비스의 연결이 역할을 알면 그 값을 따르고, 아니면 SharedPreferences에 저장된 값을 읽는다.
    fun HomeActivity.readWasHead(): Boolean {
        // Instance is null when the standby service is not running, and then the stored value is
        // used.
        val socket = StandbyService.instance?.socket
        // Once the socket knows the role, its isHead flag takes precedence over the stored
        // "wasHead" value.
        if (socket != null && socket.roleKnown) return socket.isHead
        // Returns false when no value has ever been stored.
        return applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE).getBoolean("wasHead", false)
    }

    fun createBodyText(context: Context, text: String): TextView = with(context) { TextView(this).apply {
        this.text = text
        textSize = 14f
        setLineSpacing(0f, 1.3f)
        setTextColor(getColor(R.color.ink_sub))
        layoutParams = matchWidthParams()
    }
    }

    // === playTone ===
    // 짧은 효과음을 울리고 그 사실을 기록한다. 재생이 끝난 뒤 생성기를 놓아 준다.
    fun playTone(context: Context, toneType: Int, durationMs: Int, tag: String, stream: Int): Unit = with(context) playTone@{
        // Any exception from creating or starting the generator is caught and logged with the tag
        // rather than thrown to the caller.
        runCatching {
            // Volume 70 on ToneGenerator's 0 to 100 scale.
            val generator = ToneGenerator(stream, 70)
            generator.startTone(toneType, durationMs)
            EventLog.log(this@playTone, "통화음: $tag")
            // Release waits 300 ms past the tone length, so a 200 ms tone is released after 500
            // ms. The delay is posted to the main looper whichever thread calls playTone.
            Handler(Looper.getMainLooper()).postDelayed({ generator.release() }, durationMs + 300L)
        }.exceptionOrNull()?.let { e ->
            EventLog.log(this@playTone, "통화음 실패 ($tag): ${e.message}")
        }
    }

    // 한 줄 입력을 받는 대화 상자다. 확인을 누르면 입력값을 onDone에 넘긴다.
    @JvmStatic
    fun showInputDialog(activity: Activity,
        title: String, message: String = "", hint: String = "", initial: String = "",
        allowEmpty: Boolean = false, positiveLabel: String = "확인", onDone: (String) -> Any?,
    ): Unit = with(activity) {
        // setSelection(initial.length) puts the cursor after any prefilled text.
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            this.hint = hint
            textSize = 17f
            setTextColor(getColor(R.color.ink))
            setHintTextColor(getColor(R.color.ink_faint))
            setBackgroundResource(R.drawable.bg_field)
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
            setText(initial)
            setSelection(initial.length)
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(24), dpToPx(8), dpToPx(24), 0)
            // The message row is added only when it is non-empty, and its 12dp bottom padding
            // separates it from the field.
            if (message.isNotEmpty()) addView(createBodyText(context, message).apply { setPadding(0, 0, 0, dpToPx(12)) })
            addView(input, matchWidthParams())
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(wrap)
            .setPositiveButton(positiveLabel) { _, _ ->
                val value = input.text.toString().trim()
                // Input is trimmed first, so whitespace-only text such as "  " becomes "". The
                // dialog then closes without calling onDone unless allowEmpty is set.
                if (value.isNotEmpty() || allowEmpty) onDone(value)
            }
            .setNegativeButton("취소", null)
            .show()
        // Focus is requested after show(), once the field is part of the displayed dialog.
        input.requestFocus()
    }
}
