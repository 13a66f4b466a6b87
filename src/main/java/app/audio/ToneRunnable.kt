package app.audio

import android.content.Context
import android.media.ToneGenerator
import app.call.EventLog
import app.call.MainLog
import app.dialog.DialogHost
import app.dispatch.TaskRunnable

/**
 * Starts the ringback on [stream]: a ringback already playing is stopped first, then the tone
 * repeats ([app.call.ToneRunnable]) until [MainLog.stopTone] stops it, or [DialogHost] does after a
 * minute. Posted on [MainLog.mainHandler].
 */
class ToneRunnable(
    val stream: Int,
    val context: Context,
    val reason: String,
) : Runnable {
    override fun run() {
        TaskRunnable(13, context, "다시 시작").run()
        val tone = runCatching { ToneGenerator(stream, 70) }.getOrElse {
            EventLog.log(context, "!! 발신음 실패 ($reason): ${it.message}")
            return
        }
        MainLog.tone = tone
        val repeat = app.call.ToneRunnable()
        MainLog.toneTask = repeat
        MainLog.mainHandler.post(repeat)
        val timeout = DialogHost(context)
        MainLog.timeoutTask = timeout
        MainLog.mainHandler.postDelayed(timeout, 60_000L)
        EventLog.log(context, "발신음 시작 ($reason)")
    }
}
