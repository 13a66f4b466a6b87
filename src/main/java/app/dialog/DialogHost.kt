package app.dialog

import android.content.Context
import app.call.MainLog

/** Stops a ringback that has played for too long (see [app.audio.ToneRunnable]). */
class DialogHost(val context: Context) : Runnable {
    override fun run() {
        MainLog.stopTone(context, "1분 지남")
    }
}
