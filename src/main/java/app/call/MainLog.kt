package app.call

import android.content.Context
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import app.dialog.DialogHost
import app.dispatch.TaskRunnable

/** 톤 생성기와 메인 스레드 핸들러를 담는 정적 홀더. */
object MainLog {
    @JvmField
    var tone: ToneGenerator? = null
    var toneTask: ToneRunnable? = null
    var timeoutTask: DialogHost? = null
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** 앱 컨텍스트와 사유를 담은 작업을 메인 스레드에 올린다. */
    fun stopTone(context: Context, reason: String) {
        // Only the application context is queued, so an activity is not kept alive.
        val appContext = context.applicationContext
        val task = TaskRunnable(13, appContext, reason)
        mainHandler.post(task)
    }
}
